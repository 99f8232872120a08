/*
 * Previews one picture: the top ImageView loads the path kept in the arguments through Glide, and
 * a MyViewPager below it is backed by an ImagePagerAdapter over the list, starting at the item
 * whose filePath equals that path. Each page change replaces the top image with the selected
 * item's file through setImageURI. Only the three-argument constructor supplies the list, so an
 * instance made with the no-arg constructor has an empty list and a pager with no pages.
 */
package com.belvonor.cloudphone.ui.file;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.belvonor.cloudphone.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePreviewFragment extends Fragment {
    private static final String TAG = "PreviewFragment";
    private ImageView image_pre;
    private MyViewPager preview_viewpager;
    private View mView;
    private String path;
    private Context context;
    /**
     * Starts as an empty list so an instance built without the list still gives the pager adapter
     * a list to show.
     */
    List<FileInfo> imageFileInfos = new ArrayList<FileInfo>();

    public ImagePreviewFragment() {

    }

    /**
     * Only this constructor sets context, path and the list. The path is also kept in the
     * arguments, so a fragment the system recreates through the no-arg one shows the same photo
     * (with an empty list).
     */
    public ImagePreviewFragment(Context context, String path, List<FileInfo> imageFileInfos) {
        this.context = context;
        this.path = path;
        this.imageFileInfos = imageFileInfos;
        Bundle arguments = new Bundle();
        arguments.putString("path", path);
        setArguments(arguments);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated with no parent, so the root's layout_ attributes are not resolved against the
        // container.
        mView = inflater.inflate(R.layout.preview_picture, null);
        initView();
        return mView;

    }

    private void initView() {

        image_pre = mView.findViewById(R.id.image_pre);
        preview_viewpager = mView.findViewById(R.id.preview_Viewpager);

        //glide 加载预览图
        path = requireArguments().getString("path");
        // requireArguments throws IllegalStateException if no arguments were set, so the path must
        // come through the arguments.
        Glide.with(this).load(Uri.fromFile(new File(path)))
                .error(R.mipmap.file_list_un_thumb_icon)
                .into(image_pre);

        ImagePagerAdapter adapter = new ImagePagerAdapter(getContext(), imageFileInfos);
        preview_viewpager.setAdapter(adapter);
        // selectPath falls back to 0 when no item's filePath matches.
        preview_viewpager.setCurrentItem(selectPath(path));
        preview_viewpager.setCanScroll(false);
        preview_viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Unlike the first load, this goes through ImageView.setImageURI, so the Glide
                // error icon is not applied.
                image_pre.setImageURI(Uri.parse(imageFileInfos.get(position).filePath));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


    }


    /**
     * The last match wins: with filePaths [a, b, a] and path a the result is 2, and with no match
     * it stays 0.
     */
    private int selectPath(String path) {
        int cur = 0;
        for (int i = 0; i < imageFileInfos.size(); i++) {
            if (TextUtils.equals(path, imageFileInfos.get(i).filePath)) {
                cur = i;
            }
        }
        return cur;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Drops the inflated view reference when the fragment is destroyed.
        mView = null;
        super.onDestroy();
    }


}
