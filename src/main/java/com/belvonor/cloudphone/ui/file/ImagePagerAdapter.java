/*
 * Backs a ViewPager with one ImageView per FileInfo. Each local file is loaded by path with Glide,
 * and a fallback icon is shown when loading fails. The page view itself is the key object returned
 * from instantiateItem, which is why isViewFromObject compares by identity.
 */
package com.belvonor.cloudphone.ui.file;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.belvonor.cloudphone.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

/**
 * 图片预览的 ViewPager 适配器，每页一张图片（FileInfo.filePath）。
 */
public class ImagePagerAdapter extends PagerAdapter {
    private final Context mContext;
    private final List<FileInfo> mFileInfos;

    public ImagePagerAdapter(Context context, List<FileInfo> fileInfos) {
        mContext = context;
        mFileInfos = fileInfos;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, giving zero pages.
        return mFileInfos == null ? 0 : mFileInfos.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The path becomes a file Uri; a file that fails to load shows the error icon.
        Glide.with(mContext).load(Uri.fromFile(new File(mFileInfos.get(position).filePath)))
                .error(R.mipmap.file_list_un_thumb_icon)
                .into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the same view that instantiateItem added, so pages leaving the offscreen window
        // release their views.
        container.removeView((View) object);
    }
}
