/*
 * A single-choice list of checkbox rows, each showing a name. A map from row position to checked
 * flag sets each checkbox at bind time. The adapter is the click listener for every row layout: a
 * click reads the position stored in the row's tag and hands it to the registered
 * OnItemClickListener, which is expected to call notifyCheckStatus. The one-argument constructor
 * fills in 50 sample names.
 */
package com.belvonor.cloudphone.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvonor.cloudphone.R;
import com.blankj.utilcode.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectPhoneAdapter extends RecyclerView.Adapter<SelectPhoneAdapter.MyViewHolder> implements View.OnClickListener {
    private static final String TAG = SelectPhoneAdapter.class.getName();
    private List<String> list = new ArrayList<>();

    private Context mContext;

    /**
     * Keyed by positions 0 to size-1. onBindViewHolder unboxes the entry for each bound position,
     * so every position must have one.
     */
    private Map<Integer, Boolean> checkStatus = new HashMap<>();

    private OnItemClickListener listener;

    public SelectPhoneAdapter(Context context) {
        this.mContext = context;
        initData();
    }

    /**
     * Keeps the given list by reference and starts with every position unchecked.
     */
    public SelectPhoneAdapter(Context context, List<String> dataList) {
        this.mContext = context;
        this.list = dataList;
        initCheck(false);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            //注意这里使用getTag方法获取数据
            listener.onItemClick((Integer) v.getTag());
        }
    }

    protected void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Writes one entry per current list position, so it has to run after the list changes size and
     * before rows are bound.
     */
    public void initCheck(boolean isCheck){
        for (int i = 0; i < list.size(); i++)
            checkStatus.put(i, isCheck);
    }

    public void notifyCheckStatus(int position) {
        LogUtils.iTag(TAG, "notifyCheckStatus: " + position);
        // Tapping the checked row unchecks it and redraws only that row. Tapping another row
        // clears all rows, checks this one and redraws everything, so the old row is redrawn too.
        // For example, with row 2 checked, a tap on row 5 leaves only row 5 checked.
        if (checkStatus.get(position)) {
            checkStatus.put(position, false);
            notifyItemChanged(position);
        } else {
            initCheck(false);
            checkStatus.put(position, true);
            notifyDataSetChanged();
        }
    }

    private void initData() {
        for (int i = 0; i < 50; i++) {
            list.add("CheckBox" + i);
        }
        initCheck(false);
    }


    @NonNull
    @Override
    public SelectPhoneAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.select_phone_layout, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectPhoneAdapter.MyViewHolder holder, int position) {
        // Stores the bind-time position for onClick; it is refreshed whenever the row is rebound.
        holder.phoneItem.setTag(position);
        // One listener, this adapter, serves every row.
        holder.phoneItem.setOnClickListener(this);
        holder.phoneName.setText(list.get(position));
        holder.checkBox.setChecked(checkStatus.get(position));
    }



    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        private CheckBox checkBox;
        private TextView phoneName;

        private LinearLayout phoneItem;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.check_phone_cb);
            phoneName = (TextView) itemView.findViewById(R.id.phone_name_tv);
            phoneItem = (LinearLayout) itemView.findViewById(R.id.phone_item_ll);
        }
    }
}
