/*
 * Shows PoiItem rows, each with a title, an address line and a check mark on the row at
 * mSelectedPosition. setData and setSelectedPosition only change fields, so the caller has to call
 * notifyDataSetChanged for the list to redraw. Rows are recycled through convertView.
 */
package com.belvonor.cloudphone.location;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.belvonor.cloudphone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 附近地点列表：每行地点名和地址，选中的一行打勾。
 */
public class SearchResultAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Must stay non-null, because getCount reads its size on every layout.
     */
    private List<PoiItem> mData = new ArrayList<>();
    /**
     * Starts at 0, so the first row is checked until another position is set.
     */
    private int mSelectedPosition;
    /** 关键字搜索的列表点一下就返回，不打勾。 */
    boolean mShowSelected = true;

    public SearchResultAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<PoiItem> data) {
        mData = data;
    }

    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_poi_search, parent, false);
        }
        PoiItem item = mData.get(position);
        TextView address = convertView.findViewById(R.id.tv_poi_address);
        ((TextView) convertView.findViewById(R.id.tv_poi_title)).setText(item.getTitle());
        address.setText(item.getSnippet());
        // An empty snippet removes the address line from the layout, so title-only rows are
        // shorter.
        address.setVisibility(TextUtils.isEmpty(item.getSnippet()) ? View.GONE : View.VISIBLE);
        // Set in both branches because a recycled row may still show the mark from its earlier
        // position; INVISIBLE keeps the space so the text does not shift.
        convertView.findViewById(R.id.tv_poi_selected)
                .setVisibility(mShowSelected && position == mSelectedPosition ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
