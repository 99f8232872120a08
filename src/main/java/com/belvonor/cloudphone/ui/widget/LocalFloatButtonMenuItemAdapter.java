/*
 * Fills a grid of menu cells from a list of FloatMenuItemData, each cell being an image loaded
 * through Glide plus a text label. A tap on a cell's image passes that item's id, not its
 * position, to the single registered listener. setData replaces the whole list and redraws every
 * cell.
 */
package com.belvonor.cloudphone.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvonor.cloudphone.R;
import com.bumptech.glide.Glide;
import com.example.floatingball.FloatMenuItemData;

import java.util.List;

public class LocalFloatButtonMenuItemAdapter extends RecyclerView.Adapter<LocalFloatButtonMenuItemAdapter.ViewHolder> {

    private List<FloatMenuItemData> floatMenuItemList;
    private OnMenuItemClickListener onMenuItemClickListener;
    private Context context;

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    public LocalFloatButtonMenuItemAdapter(Context context, List<FloatMenuItemData> floatMenuItemList) {
        this.context = context;
        this.floatMenuItemList = floatMenuItemList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.local_float_button_menu_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Glide loads the image asynchronously, so it may appear after bind returns.
        Glide.with(context).load(floatMenuItemList.get(position).getMenuItemImage()).into(holder.ivLocalFloatButtonMenuItem);
        holder.tvLocalFloatButtonMenuItem.setText(floatMenuItemList.get(position).getMenuItemText());
        // The lambda captures the bind-time position. The listener field is read on each tap, so a
        // listener set after binding still takes effect.
        holder.ivLocalFloatButtonMenuItem.setOnClickListener(v -> {
            if (onMenuItemClickListener != null) {
                onMenuItemClickListener.onMenuItemClick(floatMenuItemList.get(position).getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can exist before its data does.
        return floatMenuItemList == null ? 0 : floatMenuItemList.size();
    }

    public void setData(List<FloatMenuItemData> dataList) {
        this.floatMenuItemList = dataList;
        // Every visible cell is rebound, since no per-item difference is worked out.
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivLocalFloatButtonMenuItem;

        private TextView tvLocalFloatButtonMenuItem;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivLocalFloatButtonMenuItem = (ImageView) itemView.findViewById(R.id.iv_local_float_button_menu_item);
            tvLocalFloatButtonMenuItem = (TextView) itemView.findViewById(R.id.tv_local_float_button_menu_item);
        }
    }

    public interface OnMenuItemClickListener {
        /**
         * Receives the id from the tapped item's data, not the adapter position.
         */
        void onMenuItemClick(int id);
    }

}
