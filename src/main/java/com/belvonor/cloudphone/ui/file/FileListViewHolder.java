/*
 * Bare RecyclerView holder with no cached views; FileAndDirAdapter finds child views from itemView
 * on each bind.
 */
package com.belvonor.cloudphone.ui.file;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class FileListViewHolder extends RecyclerView.ViewHolder{


    public FileListViewHolder(View itemView)  {
        super(itemView);
    }
}
