/*
 * Lists media FileInfo entries with Glide thumbnails, choosing how to draw each one from the text
 * after the last dot of its name, upper-cased. Image extensions and MP4 or MPG4 videos are loaded
 * from the file; FLV and every other extension get a fixed placeholder icon. A tick on each row
 * follows that FileInfo's isSelected flag. setFileInfos replaces the list and resets
 * mCurrentSelectItem to -1, an index that is only stored and returned here, not used when binding.
 * Taps go to the listener with the position held in the row's tag.
 */
package com.belvonor.cloudphone.ui.file;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvonor.cloudphone.R;
import com.blankj.utilcode.util.LogUtils;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageAndVideoAdapter extends RecyclerView.Adapter<FileListViewHolder> implements FileInfoAdapterInterface {
    private static final String TAG = "ImageAndVideoAdapter";
    private List<FileInfo> mFileInfos = null;
    /**
     * -1 means no item is chosen; setFileInfos sets it back to -1 on every new list.
     */
    int mCurrentSelectItem = -1;
    OnItemClickListener mListener;
    /**
     * Compared against the upper-cased extension, so entries in both arrays must be upper case.
     */
    String VIDEO_TYPE[] = {"MP4", "MPG4", "FLV"};
    String IMAGE_TYPE[] = {"JPEG", "JPG", "PNG", "GIF", "TIF", "TIFF", "BMP", "ICO"}; //存储我们定义的文件类型后缀名
    private Context mContext;

    public ImageAndVideoAdapter(Context context) {
        this.mContext = context;
    }

    public int getCurrentSelectItem() {
        return mCurrentSelectItem;
    }

    public void setCurrentSelectItem(int mCurrentSelectItem) {
        this.mCurrentSelectItem = mCurrentSelectItem;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public void setFileInfos(List<FileInfo> fileInfos) {
        // A null or empty list becomes a new empty list, so getItemCount gives 0; a non-empty list
        // is kept as the same reference the caller passed.
        mFileInfos = fileInfos == null || fileInfos.size() == 0 ? new ArrayList<>() : fileInfos;
        mCurrentSelectItem = -1;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public FileListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_and_video_item, parent, false);
        return new FileListViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(@NonNull FileListViewHolder holder, int position) {

        if (mFileInfos != null) {
            FileInfo fileInfo = mFileInfos.get(position);
            // A null entry is logged and the row is left unbound.
            if (fileInfo == null) {
                LogUtils.eTag(TAG, "fileInfo == null");
                return;
            }
            ImageView imageThumbIv = holder.itemView.findViewById(R.id.image_thumb_iv);
            ImageView selectMediaFileIv = holder.itemView.findViewById(R.id.select_media_file_iv);
            selectMediaFileIv.setVisibility(fileInfo.isSelected ? View.VISIBLE : View.GONE);

            //glide 加载缩略图
            Glide.with(mContext).clear(imageThumbIv);
            String name = fileInfo.name;
            // "clip.final.mp4" gives "mp4", matched as "MP4"; a name with no dot has lastIndexOf
            // -1, so "README" gives the whole name, which matches neither list and gets the
            // placeholder.
            String fileType = name.substring(name.lastIndexOf(".") + 1, name.length());
            //判断是否为图片
            if (Arrays.asList(IMAGE_TYPE).contains(fileType.toUpperCase())) { //转为大写后判断数组IMAGE_TYPE里面是否有该文件类型
                Glide.with(mContext).load(Uri.fromFile(new File(fileInfo.filePath)))
                        .error(R.mipmap.file_list_un_thumb_icon)
                        .into(imageThumbIv);
            } else {
                //是否为视频
                if (Arrays.asList(VIDEO_TYPE).contains(fileType.toUpperCase())) {
                    // FLV is in VIDEO_TYPE but is given the placeholder instead of a Glide load.
                    if ("FLV".equals(fileType.toUpperCase())) {
                        imageThumbIv.setImageResource(R.mipmap.file_list_un_thumb_icon);
                    } else {
                        // Glide can decode a frame from a local video file, which serves as the
                        // thumbnail for MP4 and MPG4.
                        Glide.with(mContext).load(Uri.fromFile(new File(fileInfo.filePath)))
                                .error(R.mipmap.file_list_un_thumb_icon)
                                .into(imageThumbIv);
                    }
                } else {
                    imageThumbIv.setImageResource(R.mipmap.file_list_un_thumb_icon);
                }
            }

            // Item点击事件
            holder.itemView.setTag(position);
            // The listener is read at tap time and the position comes from the tag, so both
            // reflect the latest bind of this row.
            holder.itemView.setOnClickListener(view -> {
                LogUtils.dTag(TAG, "onBindViewHolder: " + view.getTag());
                if (mListener != null) {
                    mListener.onItemClick(view, (Integer) view.getTag());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mFileInfos == null ? 0 : mFileInfos.size();
    }

    interface OnItemClickListener {
        void onItemClick(View view, int position);
    }


}
