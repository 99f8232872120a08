/*
 * Feeds the upload screen's ListView from its own copy of the AppInfo rows. Each row view holds an
 * AppInfoHolder as its tag, which getView reuses when a view is recycled. refreshData swaps in a
 * new row list. setInfo binds every field and shows the selection marker only for status -1.
 * refreshContent is what the activity calls after a tap, and it changes the marker image but not
 * its visibility.
 */
package com.belvonor.cloudphone.ui.upload;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.db.entity.AppInfo;

import java.util.ArrayList;

public class AppInfoListAdapter extends BaseAdapter {
	private static final String TAG = "AppInfoListAdapter";
	private ArrayList<AppInfo> mInfos = new ArrayList<AppInfo>();

	/**
	 * Copies the references from infos rather than keeping the caller's list, so a later clear()
	 * of that list leaves the adapter's rows intact; null or empty input leaves the adapter empty.
	 */
	public void refreshData(ArrayList<AppInfo> infos) {
		if (mInfos == null) {
			mInfos = new ArrayList<AppInfo>();
		}
		mInfos.clear();
		if (infos != null && !infos.isEmpty()) {
			mInfos.addAll(infos);
		}
        notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		// The field is initialised on creation and never set to null here, so the null check only
		// guards against that.
		return (mInfos != null ? mInfos.size() : 0);
	}

	@Override
	public Object getItem(int position) {

		return (mInfos != null ? mInfos.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, matching the activity's use of position as an index into its own
		// list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppInfo appinfo = (AppInfo) getItem(position);
		AppInfoHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.list_appinfo_item, null);
			holder = new AppInfoHolder(convertView);
			holder.apkSelectBg = convertView.findViewById(R.id.select_item);
			holder.appNode = convertView.findViewById(R.id.app_node);
			holder.appSize = convertView.findViewById(R.id.app_size);
			convertView.setTag(holder);
		} else {
			// A recycled view already carries its holder, so its child views are not looked up
			// again.
			holder = (AppInfoHolder) convertView.getTag();
		}
		if (appinfo != null) {
			holder.setInfo(appinfo);
		}
		return convertView;
	}

	public class AppInfoHolder {
		View convertView;
		TextView appName;
		ImageView image_icon;
		TextView appNode;
		TextView appSize;
		View apkSelectBg;

		public AppInfoHolder(View v) {
			convertView = v;
			appName = convertView.findViewById(R.id.app_name);
			appNode = convertView.findViewById(R.id.app_node);
			appSize = convertView.findViewById(R.id.app_size);
			apkSelectBg = convertView.findViewById(R.id.select_item);
			image_icon = convertView.findViewById(R.id.image_icon);
		}

		public void setInfo(AppInfo info) {
			appName.setText(info.appName);
			appNode.setText("V" + info.appVersion);
			// Concatenates the double directly, e.g. 4.76 shows as "4.76MB".
			appSize.setText(info.appSize + "MB");
			image_icon.setImageDrawable(info.image);
			if (info.status == -1){
				apkSelectBg.setVisibility(View.VISIBLE);
				apkSelectBg.setBackgroundResource(info.isSelected ? R.mipmap.apk_selected_icon : R.drawable.shape_apk_unselected);
			}else {
				// Rows with an upload record keep their layout space but hide the marker.
				apkSelectBg.setVisibility(View.INVISIBLE);
			}
		}

		public void refreshContent(AppInfo info) {
			appName.setText(info.appName);
			appNode.setText("V" + info.appVersion);
			appSize.setText(info.appSize + "MB");
			image_icon.setImageDrawable(info.image);
			// Leaves visibility as setInfo set it, which is visible because only status -1 rows
			// reach here from the tap handler.
			apkSelectBg.setBackgroundResource(info.isSelected ? R.mipmap.apk_selected_icon : R.drawable.shape_apk_unselected);
			Log.e(TAG, "refreshContent：" + info.appName+","+info.appVersion+","+info.appSize+","+info.appDir+","+info.appUrl);

		}
	}

}
