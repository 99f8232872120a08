/*
 * Adapts a list of FileInfo entries to RecyclerView rows, each showing an icon, the name, and
 * either a checkbox (files) or an arrow (directories). onBindViewHolder takes the extension from
 * the name and asks getBitmapId for a fixed icon for folders, audio, office and PDF types.
 * Otherwise it loads image and most video thumbnails from the file path through Glide, falling
 * back to a generic icon. Each row view carries its position as a tag, and a click hands that
 * position to the registered OnItemClickListener. setFileInfos replaces the list, resets the
 * selection index to -1 and redraws every row.
 */
package com.belvonor.cloudphone.ui.file;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvonor.cloudphone.R;
import com.blankj.utilcode.util.LogUtils;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileAndDirAdapter extends RecyclerView.Adapter<FileListViewHolder> implements FileInfoAdapterInterface {
    private final static String TAG = "FileAndDirAdapter";
    /**
     * May be null until a list is supplied. getItemCount and onBindViewHolder treat null as empty,
     * and setFileInfos never stores null.
     */
    List<FileInfo> mFileInfos = null;
    /**
     * Item的点击事件接口
     */
    interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * May be null, in which case row clicks are only logged.
     */
    OnItemClickListener mListener;
    /**
     * 当前选中item
     */
    int mCurrentSelectItem = -1;
    /**
     * 数据源的类型，根据不同的类型对应相应的图标
     */
    String[] VIDEO_TYPE = {"MP4", "MPG4", "FLV"};
    String[] IMAGE_TYPE = {"JPEG","JPG", "PNG", "GIF", "TIF", "TIFF", "BMP", "ICO"};
    String[] AUDIO_TYPE = {"AAC", "MP3", "MPGA", "WAV", "M4A"};
    private Context mContext;

    /**
     * 构造方法
     *
     * @param fileInfos 文件列表
     * @param context   上下文
     */
    public FileAndDirAdapter(List<FileInfo> fileInfos, Context context) {
        mContext = context;
        mFileInfos = fileInfos;
    }


    /**
     * getter方法
     *
     * @return 当前选中的位置的item
     */
    public int getCurrentSelectItem() {
        return mCurrentSelectItem;
    }

    public void setCurrentSelectItem(int item) {
        mCurrentSelectItem = item;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public void setFileInfos(List<FileInfo> fileInfos) {
        // A null or empty input is replaced with a new empty list, so later get and size calls
        // never hit null.
        mFileInfos = (fileInfos == null || fileInfos.size() == 0) ? new ArrayList<>() : fileInfos;

        //清空了原先选中的项目
        mCurrentSelectItem = -1;
        notifyDataSetChanged();
    }


    @Override
    public FileListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_and_dir_item, parent, false);

        return new FileListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FileListViewHolder holder, int position) {
        if (mFileInfos != null) {
            // RecyclerView passes a position below getItemCount, which is the list size.
            FileInfo fileInfo = mFileInfos.get(position);
            if (fileInfo == null) {
                LogUtils.eTag(TAG, "fileInfo == null");
                return;
            }
            ImageView iconView = holder.itemView.findViewById(R.id.file_or_dir_iv);
            ImageView moreIconView = holder.itemView.findViewById(R.id.dir_more_iv);
            // 文件名
            String fileName = fileInfo.name;
            // 文件类型
            String fileType = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
            // Holders are recycled, so the scale type is reset here; an earlier bind may have left
            // FIT_CENTER.
            iconView.setScaleType(ImageView.ScaleType.CENTER);
            // A thumbnail still loading for the row's previous item must not land on this one.
            Glide.with(mContext).clear(iconView);
            // -1 means no fixed icon, so the thumbnail branches below decide the image.
            int bitmapId = getBitmapId(fileInfo, fileName, fileType);
            if (bitmapId != -1) {
                iconView.setImageResource(bitmapId);
            } else if(Arrays.asList(IMAGE_TYPE).contains(fileType.toUpperCase())) {
                Glide.with(mContext)
                        .load(Uri.fromFile(new File(fileInfo.filePath)))
                        .error(R.mipmap.file_list_un_thumb_icon)
                        .into(iconView);
            } else if(Arrays.asList(VIDEO_TYPE).contains(fileType.toUpperCase())) {
                // FLV files get the placeholder icon instead of a Glide load.
                if ("FLV".equals(fileType.toUpperCase())) {
                    iconView.setImageResource(R.mipmap.file_list_un_thumb_icon);
                } else {
                    Glide.with(mContext)
                            .load(Uri.fromFile(new File(fileInfo.filePath)))
                            .error(R.mipmap.file_list_un_thumb_icon)
                            .into(iconView);
                }
            } else {
                iconView.setImageResource(R.mipmap.file_list_unknown_icon);
                iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            // Only these fixed icons, plus the unknown-type fallback above, switch to FIT_CENTER.
            // The folder icon and the thumbnails stay CENTER.
            if (bitmapId == R.mipmap.file_list_ppt_icon ||
                    bitmapId == R.mipmap.file_list_pdf_icon ||
                    bitmapId == R.mipmap.file_list_excel_icon ||
                    bitmapId == R.mipmap.file_list_word_icon ||
                    bitmapId == R.mipmap.file_list_audio_icon) {
                Log.i(TAG, "进来啦");
                iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // item的Tag是自己的位置index
            holder.itemView.setTag(position);

            ((TextView) holder.itemView.findViewById(R.id.file_and_dir_name_tv)).setText(fileName);
            CheckBox checkBox = holder.itemView.findViewById(R.id.file_checkbox);
            // The checked state is taken from the model on every bind, so a recycled row never
            // keeps the previous item's check.
            checkBox.setChecked(fileInfo.isSelected);

            // Uses INVISIBLE rather than GONE, which keeps the hidden view's space so the row
            // layout does not shift between folders and files.
            if (fileInfo.isDir) {
                moreIconView.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.INVISIBLE);
            } else {
                moreIconView.setVisibility(View.INVISIBLE);
                checkBox.setVisibility(View.VISIBLE);
            }

            // Replaced on every bind, so each recycled view reports its current position.
            holder.itemView.setOnClickListener((v) -> {
                LogUtils.dTag(TAG, "onBindViewHolder: " + v.getTag());

                LogUtils.dTag(TAG, "onBindViewHolder: " + v.getTag());
                if (mListener != null) {
                    mListener.onItemClick(v, (int) v.getTag());
                }
            });
        }
    }

    /**
     * The checks run in order, and each match overwrites bitmapId, so the last matching check
     * wins. For example, a directory named "notes.pdf" first gets the folder icon and then the PDF
     * icon. The method returns -1 when nothing matches. An empty name gets the unknown icon unless
     * it is a directory.
     */
    private int getBitmapId(FileInfo fileInfo, String fileName, String fileType) {
        // 是否是未知文件
        int bitmapId = -1;
        if (TextUtils.isEmpty(fileName)) {
            bitmapId = R.mipmap.file_list_unknown_icon;
        }
        // 是否是文件夹
        if (fileInfo.isDir) {
            bitmapId = R.mipmap.file_list_dir_icon;
        }
         // 是否是音频
        if (Arrays.asList(AUDIO_TYPE).contains(fileType.toUpperCase())) {
            bitmapId = R.mipmap.file_list_audio_icon;
        }
        // 是否是word文件
        if ("DOC".equals(fileType.toUpperCase()) || "DOCX".equals(fileType.toUpperCase()) || "WPS".equals(fileType.toUpperCase())) {
            bitmapId = R.mipmap.file_list_word_icon;
        }
        // 是否是Excel文件
        if ("XLS".equals(fileType.toUpperCase()) || "XLSX".equals(fileType.toUpperCase())) {
            bitmapId = R.mipmap.file_list_excel_icon;
        }
        // 是否是PPT文件
        if ("PPT".equals(fileType.toUpperCase()) || "PPTX".equals(fileType.toUpperCase())) {
            bitmapId = R.mipmap.file_list_ppt_icon;
        }
        // 是否是pdf文件
        if ("PDF".equals(fileType.toUpperCase())) {
            bitmapId = R.mipmap.file_list_pdf_icon;
        }
        return bitmapId;
    }

    @Override
    public int getItemCount() {
        if (mFileInfos == null) {
            return 0;
        }
        return mFileInfos.size();
    }
}
