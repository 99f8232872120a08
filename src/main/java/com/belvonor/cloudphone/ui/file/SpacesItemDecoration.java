/*
 * Adds horizontal gaps to RecyclerView items: headSpace before the first item, space before every
 * other item and endSpace after the last.
 */
package com.belvonor.cloudphone.ui.file;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private int space;
    private int headSpace;
    private int endSpace;

    public SpacesItemDecoration(int space, int headSpace, int endSpace) {
        this.space = space;
        this.headSpace = headSpace;
        this.endSpace = endSpace;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // A single item gets both headSpace and endSpace; the adapter must be set, since its item
        // count is read.
        if (parent.getChildPosition(view) != 0) {
            outRect.left = space;
        }
        //设置起始间距
        if (parent.getChildPosition(view) == 0) {
            outRect.left = headSpace;
        }
        if (parent.getChildPosition(view) == parent.getAdapter().getItemCount() - 1) {
            outRect.right = endSpace;
        }
    }
}
