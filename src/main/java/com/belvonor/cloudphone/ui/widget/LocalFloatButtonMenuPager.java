/*
 * Builds one page of the floating-button menu: it inflates a layout that holds a RecyclerView and
 * chooses an adapter by the size of the item list. LocalFloatButtonChildMenuItemAdapter fills two
 * columns, and LocalFloatButtonMenuItemAdapter fills three. Taps from whichever adapter is used
 * are forwarded to the listener set on the pager. getRootView hands the inflated view to the
 * ViewPager adapter, which attaches it.
 */
package com.belvonor.cloudphone.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvonor.cloudphone.R;
import com.blankj.utilcode.util.LogUtils;
import com.example.floatingball.FloatMenuItemData;

import java.util.List;

public class LocalFloatButtonMenuPager {

    private static final String TAG = "LocalFloatButtonMenuPager";

    private Context context;

    private View rootView;

    private RecyclerView rvLocalFloatButtonMenu;

    private LocalFloatButtonMenuItemAdapter localFloatButtonMenuItemAdapter;

    private LocalFloatButtonChildMenuItemAdapter localFloatButtonChildMenuItemAdapter;

    private List<FloatMenuItemData> floatMenuItemList;

    /**
     * Holds the same list reference as floatMenuItemList; the constructor assigns both from one
     * argument.
     */
    private List<FloatMenuItemData> floatChildMenuItemList;

    private LocalFloatButtonMenuItemAdapter.OnMenuItemClickListener onMenuItemClickListener;

    private LocalFloatButtonChildMenuItemAdapter.OnMenuChildItemClickListener onMenuChildItemClickListener;

    /**
     * Replaces the list and redraws through the three-column adapter, which initView creates only
     * for lists whose size is neither 2 nor 4.
     */
    public void setMenuItemData(List<FloatMenuItemData> dataList) {
        this.floatMenuItemList = dataList;
        localFloatButtonMenuItemAdapter.setData(dataList);
    }

    public void setOnMenuItemClickListener(LocalFloatButtonMenuItemAdapter.OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    public void setOnChildMenuItemClickListener(LocalFloatButtonChildMenuItemAdapter.OnMenuChildItemClickListener onMenuChildItemClickListener) {
        this.onMenuChildItemClickListener = onMenuChildItemClickListener;
    }

    public View getRootView() {
        return rootView;
    }

    public LocalFloatButtonMenuPager(Context context, List<FloatMenuItemData> floatMenuItemList) {
        this.floatMenuItemList = floatMenuItemList;
        this.floatChildMenuItemList = floatMenuItemList;
        this.context = context;
        // initView runs last because it reads the list and the context assigned above.
        initView();
    }

    private void initView() {
        LogUtils.iTag(TAG, "initView");
        // Inflated with no parent; the ViewPager adapter adds this view to its container later.
        rootView = LayoutInflater.from(this.context).inflate(R.layout.pager_local_float_button_menu, null);
        rvLocalFloatButtonMenu = (RecyclerView) rootView.findViewById(R.id.rv_local_float_button_menu);
        // A list of exactly 2 or 4 items gets a two-column grid (2 items fill one row, 4 fill two
        // rows). Any other size, e.g. 3 or 6, takes the three-column branch.
        if (floatChildMenuItemList.size() == 4 || floatChildMenuItemList.size() == 2) {
            localFloatButtonChildMenuItemAdapter = new LocalFloatButtonChildMenuItemAdapter(context, floatMenuItemList);
            // The wrapping lambda reads the pager's listener field on each tap, so a listener set
            // after construction is still reached.
            localFloatButtonChildMenuItemAdapter.setOnChildMenuItemClickListener(childMenuItemId -> {
                if (onMenuChildItemClickListener != null) {
                    onMenuChildItemClickListener.onChildMenuItemClick(childMenuItemId);
                }
            });
            rvLocalFloatButtonMenu.setAdapter(localFloatButtonChildMenuItemAdapter);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
            rvLocalFloatButtonMenu.setLayoutManager(gridLayoutManager);
        } else {
            localFloatButtonMenuItemAdapter = new LocalFloatButtonMenuItemAdapter(context, floatMenuItemList);
            localFloatButtonMenuItemAdapter.setOnMenuItemClickListener(menuItemId -> {
                if (onMenuItemClickListener != null) {
                    onMenuItemClickListener.onMenuItemClick(menuItemId);
                }
            });
            rvLocalFloatButtonMenu.setAdapter(localFloatButtonMenuItemAdapter);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
            rvLocalFloatButtonMenu.setLayoutManager(gridLayoutManager);
        }
    }

}
