/*
 * Holds one navigation row and forwards taps on the whole row to the adapter's listener, passing
 * the tapped view and the position the adapter stored in the row's tag.
 */
package com.belvonor.cloudphone.ui.file;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 本地文件传输---左侧导航栏的RecyclerView的ViewHolder
 */


public class FileTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    FileTypeAdapter.OnItemClickListener listener;
    //利用itemView来保存填充的Item布局（比如file_list_type_item.xml）
    View itemView;

    public FileTypeViewHolder(@NonNull View itemView, FileTypeAdapter.OnItemClickListener listener) {
        super(itemView); // 一定要调用父类的构造函数，否者会报错
        this.listener = listener;
        this.itemView = itemView;
        this.itemView.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The tag must be the Integer set in onBindViewHolder; a missing tag unboxes null and
            // throws NullPointerException.
            listener.onItemClick(v, (Integer) itemView.getTag());
        }

    }
}
