/*
 * Attaches a scroll listener that, once scrolling settles, snaps the RecyclerView to the nearest
 * whole page along its scroll axis.
 */
package com.belvonor.cloudphone.ui.file;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView 分页滚动：滑动停止后对齐到最近的一页（一页为 RecyclerView 的宽或高），已到末尾时不动。
 */
public class PagingScrollHelper {

    public void setUpRecycleView(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                // A missing layout manager is treated as vertical.
                boolean horizontal = rv.getLayoutManager() != null && rv.getLayoutManager().canScrollHorizontally();
                int page = horizontal ? rv.getWidth() : rv.getHeight();
                int offset = horizontal ? rv.computeHorizontalScrollOffset() : rv.computeVerticalScrollOffset();
                int max = horizontal ? rv.computeHorizontalScrollRange() - rv.computeHorizontalScrollExtent()
                        : rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
                // Skips when the view has no size yet or is already at or past the end, so the
                // last partial page is not pulled back.
                if (page <= 0 || offset >= max) {
                    return;
                }
                // Rounds to the nearest page and caps the result at the end. Example: with page
                // 1080 and offset 1700, round(1.57) = 2 gives a target of 2160; if max is 2000,
                // the target becomes 2000.
                int target = Math.min(Math.round((float) offset / page) * page, max);
                // When the smooth scroll settles, the listener runs again; target then equals
                // offset and nothing moves, which ends the loop.
                if (target != offset) {
                    rv.smoothScrollBy(horizontal ? target - offset : 0, horizontal ? 0 : target - offset);
                }
            }
        });
    }
}
