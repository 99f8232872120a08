/*
 * Feeds a RecyclerView with child menu items, each showing an image loaded through Glide and a
 * text label from a FloatMenuItemData entry. Tapping an item's image reports that entry's id to an
 * optional click listener. setData swaps the list reference and redraws all rows.
 */
package com.belvonor.cloudphone.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvonor.cloudphone.R;
import com.bumptech.glide.Glide;
import com.example.floatingball.FloatMenuItemData;

import java.util.List;

public class LocalFloatButtonChildMenuItemAdapter extends RecyclerView.Adapter<LocalFloatButtonChildMenuItemAdapter.ViewHolder> {
    private Context context;
    private List<FloatMenuItemData> floatChildMenuItemList;
    private OnMenuChildItemClickListener onMenuChildItemClickListener;

    public interface OnMenuChildItemClickListener {
        /**
         * Receives the id of the tapped entry, not its position.
         */
        public void onChildMenuItemClick(int id);
    }

    public void setOnChildMenuItemClickListener(OnMenuChildItemClickListener onMenuChildItemClickListener) {
        this.onMenuChildItemClickListener = onMenuChildItemClickListener;
    }

    public LocalFloatButtonChildMenuItemAdapter(Context context, List<FloatMenuItemData> floatChildMenuItemList) {
        this.context = context;
        this.floatChildMenuItemList = floatChildMenuItemList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.local_float_child_button_menu_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Glide loads the image asynchronously and ties the request to this context.
        Glide.with(context).load(floatChildMenuItemList.get(position).getMenuItemImage()).into(holder.ivLocalFloatButtonMenuItem);
        holder.tvLocalFloatButtonMenuItem.setText(floatChildMenuItemList.get(position).getMenuItemText());
        // The listener sits on the image only, so taps on the text do not report. The position is
        // captured at bind time, so the id is read from that index when tapped.
        holder.ivLocalFloatButtonMenuItem.setOnClickListener(view -> {
            if (onMenuChildItemClickListener != null) {
                onMenuChildItemClickListener.onChildMenuItemClick(floatChildMenuItemList.get(position).getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty menu rather than failing.
        return floatChildMenuItemList == null ? 0 : floatChildMenuItemList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivLocalFloatButtonMenuItem;
        private TextView tvLocalFloatButtonMenuItem;

        public ViewHolder(View itemView) {
            super(itemView);
            ivLocalFloatButtonMenuItem = itemView.findViewById(R.id.iv_local_child_button_menu_item);
            tvLocalFloatButtonMenuItem = itemView.findViewById(R.id.tv_local_child_button_menu_item);
        }
    }

    /**
     * Stores the given list itself and refreshes every row, which drops item-level animations.
     */
    public void setData(List<FloatMenuItemData> floatChildMenuItemList) {
        this.floatChildMenuItemList = floatChildMenuItemList;
        notifyDataSetChanged();
    }
}
