/*
 * Shows a list of AppInfo transfer entries as rows of R.layout.tran_info_item. onBindViewHolder
 * looks up each row's views and passes the item to setInfo, which picks the progress panel or the
 * result panel from the item's status. Close and result-panel taps go to the optional listener
 * with the bound position and item. showResult and updateView edit only rows that are laid out,
 * changing their views without touching the AppInfo, so a later rebind redraws from the item's own
 * fields.
 */
package com.belvonor.cloudphone.ui.file.tree;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.db.entity.AppInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class TransferInfoListAdapter extends RecyclerView.Adapter<TransferInfoListAdapter.AppInfoHolder> {
    private static final String TAG = "TransferInfoListAdapter";
    AppInfoHolder holder;
    /**
     * Kept by reference, not copied; outside edits to the caller's list show only after a notify
     * call.
     */
    private List<AppInfo> list = new ArrayList<>();
    /**
     * May stay null, in which case taps are ignored.
     */
    OnCloseButtonClickListener listener;

    public TransferInfoListAdapter(List<AppInfo> list) {
        this.list = list;
    }

    public interface OnCloseButtonClickListener {
        void onClickClose(int position, AppInfo appInfo);

        void onClickReUpload(int position, AppInfo appInfo);
    }

    public void setListener(OnCloseButtonClickListener listener) {
        this.listener = listener;
    }

    public void setList(List<AppInfo> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AppInfoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tran_info_item, parent, false);
        holder = new AppInfoHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull TransferInfoListAdapter.AppInfoHolder holder, int position) {
        final AppInfo dInfo = list.get(position);
        // These lookups must run before setInfo, which writes into these fields.
        holder.appname = holder.itemView.findViewById(R.id.tran_app_name);
        holder.appnode = holder.itemView.findViewById(R.id.tran_app_node);
        holder.appsize = holder.itemView.findViewById(R.id.tran_app_size);

        holder.progressLl = holder.itemView.findViewById(R.id.progress_ll);
        holder.progressBar = holder.itemView.findViewById(R.id.tran_progress);
        holder.progressText = holder.itemView.findViewById(R.id.progress_text);

        holder.transferFailLl = holder.itemView.findViewById(R.id.transfer_fail_ll);
        holder.resetUploadIv = holder.itemView.findViewById(R.id.reset_upload_iv);
        holder.text_transfer = holder.itemView.findViewById(R.id.text_transfer);


        holder.image_icon = holder.itemView.findViewById(R.id.tran_image_icon);
        holder.clear = holder.itemView.findViewById(R.id.clear_item);
        holder.setInfo(dInfo);

        // Each bind replaces the listener; the captured position is the bind-time one and can go
        // stale if items move without a rebind.
        holder.clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickClose(position, dInfo);
                }
            }
        });

        // The result panel calls onClickReUpload for any status, whether or not the retry icon is
        // showing.
        holder.transferFailLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickReUpload(position, dInfo);
                }
            }
        });
    }

    /**
     * Applies one result to every visible row: 1 gives the success text, any other value the
     * failure text. Rows off screen are skipped, and the retry icon's visibility is left as it
     * was.
     */
    public void showResult(int result, RecyclerView recyclerView) {
        for (int i = 0; i < list.size(); i++) {
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
            //如果这一个item还在上面（没有被关闭）
            if (viewHolder != null && viewHolder instanceof AppInfoHolder) {
                AppInfoHolder hd = (AppInfoHolder) viewHolder;
                hd.progressLl.setVisibility(View.GONE);
                hd.transferFailLl.setVisibility(View.VISIBLE);
                if (result == 1) {
                    hd.text_transfer.setText("传输成功");
                    hd.text_transfer.setTextColor(Color.parseColor("#38D538"));
                } else {
                    hd.text_transfer.setText("传输失败");
                    hd.text_transfer.setTextColor(Color.RED);
                }
            }
        }
    }

    /**
     * Writes progress into one visible row without truncation: 12.345 sets the bar to 12 and the
     * text to 12.345%, where setInfo would show 12.34%.
     */
    public void updateView(int position, RecyclerView recyclerView, final double progress) {

        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
        //如果这一个item还在上面（没有被关闭）
        if (viewHolder != null && viewHolder instanceof AppInfoHolder) {
            AppInfoHolder hd = (AppInfoHolder) viewHolder;
            hd.progressBar.setProgress((int) progress);
            hd.progressText.setText(progress + "%");
        }
    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public long getItemId(int position) {
        // IDs are positions, so an ID follows the slot rather than the entry.
        return position;
    }

    public class AppInfoHolder extends RecyclerView.ViewHolder {
        TextView appname, appnode, appsize;

        LinearLayout progressLl;
        ProgressBar progressBar;
        TextView progressText;

        LinearLayout transferFailLl;
        ImageView resetUploadIv;
        TextView text_transfer;

        View view;
        ImageView image_icon, clear;


        public AppInfoHolder(View itemView) {
            super(itemView);
            view = itemView;
        }

        /**
         * appSize gets an MB suffix as given, with no unit conversion.
         */
        public void setInfo(AppInfo info) {

            appname.setText(info.appName);
            appnode.setText(info.appVersion);
            appsize.setText(info.appSize + "MB");

            image_icon.setImageDrawable(info.image);

            // Statuses 0 and 1 share the progress panel.
            if (info.status == 1 || info.status == 0) {
                progressLl.setVisibility(View.VISIBLE);
                transferFailLl.setVisibility(View.GONE);
                // Truncated, not rounded, to two decimals: 33.339 shows 33.33% while the bar gets
                // 33; doubleValue drops trailing zeros, so 50 shows 50.0%.
                BigDecimal progress = new BigDecimal(info.progress);
                BigDecimal truncatedProgress = progress.setScale(2, BigDecimal.ROUND_DOWN);
                progressBar.setProgress((int) info.progress);
                progressText.setText(truncatedProgress.doubleValue() + "%");
            } else if (info.status == 2) {
                progressLl.setVisibility(View.GONE);
                transferFailLl.setVisibility(View.VISIBLE);
                resetUploadIv.setVisibility(View.VISIBLE);
                text_transfer.setText("传输失败");
                text_transfer.setTextColor(Color.RED);
            } else if (info.status == 3) {
                progressLl.setVisibility(View.GONE);
                transferFailLl.setVisibility(View.VISIBLE);
                resetUploadIv.setVisibility(View.GONE);
                text_transfer.setText("传输成功");
                text_transfer.setTextColor(Color.parseColor("#38D538"));
                //异常情况：
            } else {
                Log.e(TAG, "setInfo: 未知状态：" + info.status);
            }
        }
    }
}
