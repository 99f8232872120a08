/*
 * Supplies the seven fixed entries of a category navigation list, each an icon and a string
 * resource taken from two parallel arrays; entry 0 starts selected and entries from index 4 on are
 * flagged hasDir. Selection is one index: setCurrentType clears every flag but the chosen one and
 * redraws the list, and getCurrentFileTypeInfo reads the entry at that index. Clicks are not
 * handled here: the listener is handed to each holder when it is created, and the holder reads the
 * position from the tag set during binding.
 */
package com.belvonor.cloudphone.ui.file;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvonor.cloudphone.R;
import com.blankj.utilcode.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地文件传输---左侧导航栏的RecyclerView的适配器
 */


public class FileTypeAdapter extends RecyclerView.Adapter<FileTypeViewHolder> {

    private static final String TAG = "FileTypeAdapter";
    //Item类型图片
    private int[] typeImageIds = {
            R.mipmap.upload_file_lately_icon,
            R.mipmap.upload_file_photo_icon,
            R.mipmap.upload_file_audio_icon,
            R.mipmap.upload_file_video_icon,
            R.mipmap.upload_file_wx_icon,
            R.mipmap.upload_file_qq_icon,
            R.mipmap.upload_file_phone_icon

    };
    //Item类型名称
    private int[] typeNameIds = {
            R.string.upload_file_lately,
            R.string.upload_file_photo,
            R.string.upload_file_audio,
            R.string.upload_file_video,
            R.string.upload_file_wx,
            R.string.upload_file_qq,
            R.string.upload_file_phone

    };
    //保存所有文件类型的数据
    List<FileTypeInfo> mFileTypeInfos = null;
    /**
     * Kept in step with the isCurrentType flags by setCurrentType; starts at 0 to match the
     * constructor marking entry 0.
     */
    private int mCurrentSelectType = 0; // 默认选择第一个
    OnItemClickListener mListener;

    public FileTypeAdapter() {
        mFileTypeInfos = new ArrayList<>();
        //初始化所有文件类型数据
        for (int i = 0; i < typeImageIds.length; i++) {
            // Both arrays must have the same length and order; the loop is bounded by
            // typeImageIds, so a shorter typeNameIds throws ArrayIndexOutOfBoundsException.
            FileTypeInfo fileTypeInfo = new FileTypeInfo(typeImageIds[i], typeNameIds[i], i == 0);
            // Marks the last three entries, indices 4, 5 and 6.
            if (i >= 4) {
                fileTypeInfo.hasDir = true;
            }
            mFileTypeInfos.add(fileTypeInfo);
        }
    }

    /**
     * Must be called before holders are created; holders already made keep the listener they were
     * given, possibly null.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    @NonNull
    @Override
    public FileTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // 把Item布局填充进来，parent为父布局，false表示填充进来的布局不依附在parent上，这个Item布局itemView将会作为参数传入到ViewHolder的构造函数中
        View itemView = inflater.inflate(R.layout.file_list_type_item, parent, false);
        return new FileTypeViewHolder(itemView, mListener);

    }

    @Override
    public void onBindViewHolder(@NonNull FileTypeViewHolder holder, int position) {
        // 为ImageView设置图片资源，为TextView设置文本内容
        if (mFileTypeInfos != null) {
            FileTypeInfo fileTypeInfo = mFileTypeInfos.get(position);
            // The position is stored as an Integer tag, which FileTypeViewHolder.onClick casts
            // back when the row is tapped.
            holder.itemView.setTag(position);
            LogUtils.dTag(TAG, fileTypeInfo.toString());
            ImageView fileTypeIv = holder.itemView.findViewById(R.id.file_type_iv);
            fileTypeIv.setImageResource(fileTypeInfo.typeImageId);
            ImageView currentFileTypeIv = holder.itemView.findViewById(R.id.current_file_type_iv);
            currentFileTypeIv.setVisibility(fileTypeInfo.isCurrentType ? View.VISIBLE : View.GONE);
            TextView fileTypeNameTv = holder.itemView.findViewById(R.id.file_type_name_tv);
            // setText with an int resolves the string resource id rather than printing the number.
            fileTypeNameTv.setText(fileTypeInfo.typeNameId);
        }
    }

    @Override
    public int getItemCount() {
        return mFileTypeInfos != null ? mFileTypeInfos.size() : 0;
    }

    /**
     * The position is not checked; a value outside 0 to 6 leaves every flag false, and
     * getCurrentFileTypeInfo then throws IndexOutOfBoundsException.
     */
    public void setCurrentType(int position) {
        if (mFileTypeInfos == null) return;
        mCurrentSelectType = position;
        for (int i = 0; i < mFileTypeInfos.size(); i++) {
            FileTypeInfo fileTypeInfo = mFileTypeInfos.get(i);
            // 将所有变量重置为false，只将position位置的置为true，
            fileTypeInfo.isCurrentType = i == position;
        }
        // The whole list is refreshed because both the old and the new selected rows change.
        notifyDataSetChanged();
    }

    public int getCurrentSelectType() {
        return mCurrentSelectType;
    }

    public FileTypeInfo getCurrentFileTypeInfo() {
        // Returns the stored entry object itself, so changes to its fields show on the next bind.
        return mFileTypeInfos.get(mCurrentSelectType);
    }

    // 定义接口
    interface OnItemClickListener {
        void onItemClick(View view, int position);
    }


}
