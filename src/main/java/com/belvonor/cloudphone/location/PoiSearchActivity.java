/*
 * Finds the user's position, offers nearby places, and returns the chosen one to the caller as a
 * PLocationData. onCreate grants privacy consent to the AMap location and search services, then
 * requests a single high-accuracy fix. onLocationChanged stores the city and searches for POIs
 * within 1000 m of the fix. updateListview shows those POIs below a placeholder row. Row taps
 * update mCurrentPoiItem, latitude, longitude and title, and the send button builds the result
 * from those fields. The search button opens LocationSearchActivity with the city, and a place
 * picked there is sent at once.
 */
package com.belvonor.cloudphone.location;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.utils.ToastUtils;
import com.blankj.utilcode.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class PoiSearchActivity extends AppCompatActivity implements PoiSearch.OnPoiSearchListener,
        AMapLocationListener {
    private static final String TAG = "PoiSearchActivity";
    /**
     * LocationSearchActivity returns its pick under this key and result code.
     */
    public static final String KEY_SELECTED_LOCATION_FROM_SEARCH = "key_selected_location_from_search";
    /**
     * LocationSearchActivity returns a pick under this result code; onActivityResult accepts
     * nothing else.
     */
    public static final int TAG_RESULT_CODE = 2;
    private static final int TAG_REQUEST_CODE = 1;
    private static final int TAG_REQUEST_CHECK_PERMISSION = 2;
    private static final int STROKE_COLOR = Color.argb(180, 3, 145, 255);
    private static final int FILL_COLOR = Color.argb(0, 0, 0, 180);
    private PoiSearch.Query query;
    private List<PoiItem> poiItems;// poi数据
    private String[] items = {"住宅区", "学校", "楼宇", "商场"};
    private ProgressDialog progDialog = null;// 进度框
    private int currentPage = 0;// 当前页面，从0开始计数
    private String searchKey = "";
    /**
     * Starts as a placeholder with an empty id and null point, so sending before any tap uses
     * latitude and longitude of -1 and a null title.
     */
    private PoiItem mCurrentPoiItem = new PoiItem("", null, "不显示地点", "");
    /**
     * -1 stands for "no coordinates" and is set again whenever the picked item has no LatLonPoint.
     */
    private double latitude = -1;
    private double longitude = -1;
    private String title;
    private String mCity = "";
    private ListView listView;
    private SearchResultAdapter searchResultAdapter;
    private List<PoiItem> resultData;
    private AMapLocationClient mlocationClient;// 定位SDK核心类
    private AMapLocationClientOption mLocationOption;// 定位参数类

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi_search);
        // These consent calls come before any location client or PoiSearch is created in this
        // class.
        AMapLocationClient.updatePrivacyShow(this, true, true);
        AMapLocationClient.updatePrivacyAgree(this, true);
        ServiceSettings.updatePrivacyShow(this, true, true);
        ServiceSettings.updatePrivacyAgree(this, true);
        initView();
        resultData = new ArrayList<>();
        Utils.openCheckPermission(PoiSearchActivity.this, TAG_REQUEST_CHECK_PERMISSION);//检查权限
        // A missing network only shows a warning; the location request below still starts.
        if (!Utils.isNetworkConnected(PoiSearchActivity.this)) {//网络是否可用
            Toast.makeText(PoiSearchActivity.this, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
        }
        if (mlocationClient == null) {
            try {
                // 初始化定位
                mlocationClient = new AMapLocationClient(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mLocationOption = new AMapLocationClientOption();
            //设置定位回调监听
            mlocationClient.setLocationListener(this);
            //设置为单次定位、高精度定位模式
            mLocationOption.setOnceLocation(true);
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            mlocationClient.startLocation();//启动定位
        }
    }

    private void initView() {
        findViewById(R.id.action_bar_send).setVisibility(View.VISIBLE);
        TextView title = (TextView) findViewById(R.id.action_bar_title);
        title.setText("所在位置");

        listView = (ListView) this.findViewById(R.id.lv_poi_search);
        searchResultAdapter = new SearchResultAdapter(PoiSearchActivity.this);
        listView.setAdapter(searchResultAdapter);
        listView.setOnItemClickListener(onItemClickListener);

        progDialog = new ProgressDialog(this);
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Tapping the row that is already selected does nothing. After updateListview that is
            // row 0, the placeholder.
            if (position == searchResultAdapter.getSelectedPosition()) {
                return;// 避免重复点击
            }
            PoiItem item = (PoiItem) searchResultAdapter.getItem(position);
            mCurrentPoiItem = item;
            // Picking the placeholder (null point) sets both coordinates back to -1.
            latitude = item.getLatLonPoint() == null ? -1 : item.getLatLonPoint().getLatitude();
            longitude = item.getLatLonPoint() == null ? -1 : item.getLatLonPoint().getLongitude();
            title = item.getTitle() == null ? "" : item.getTitle();
            searchResultAdapter.setSelectedPosition(position);
            searchResultAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mlocationClient) {
            mlocationClient.stopLocation();
            // The client is stopped before it is destroyed, then dropped so the null check in
            // onCreate would build a new one.
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int errCode) {

    }

    @Override
    public void onPoiSearched(PoiResult result, int rcode) {
        LogUtils.iTag(TAG, "搜索结果回调");
        if (rcode == AMapException.CODE_AMAP_SUCCESS) {// 返回成功
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                // Only replies to the query built by the latest location callback are shown.
                if (result.getQuery().equals(query)) {
                    poiItems = result.getPois();
                    if (poiItems != null && poiItems.size() > 0) {
                        updateListview(poiItems);
                    } else {
                        // Unlike the search screen, an empty reply keeps the old rows and only
                        // shows a toast.
                        Toast.makeText(PoiSearchActivity.this, getString(R.string.no_search_result),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(PoiSearchActivity.this, getString(R.string.no_search_result), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }


    private void updateListview(List<PoiItem> poiItems) {
        resultData.clear();
        searchResultAdapter.setSelectedPosition(0);
        // A fresh placeholder takes index 0, so the first POI sits at adapter position 1.
        PoiItem item = new PoiItem("", null, "不显示地点", "");
        resultData.add(item);
        resultData.addAll(poiItems);
        searchResultAdapter.setData(resultData);
        searchResultAdapter.notifyDataSetChanged();
    }

    /**
     * 显示进度框
     */
    public void showDialog() {
        Log.d(TAG, "dev->showDialog()");
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(true);
        progDialog.setMessage(getString(R.string.loading));
        progDialog.show();
    }

    /**
     * 隐藏进度框
     */
    public void dismissDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }

    /**
     * Dispatches on the clicked view's id. The search case passes mCity, which is still "" if no
     * location fix has arrived.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_bar_send:
                send();
                break;
            case R.id.action_bar_back:
                finish();
                break;
            case R.id.search_location:
                Intent intent = new Intent(this, LocationSearchActivity.class);
                intent.putExtra("key_current_city", mCity);
                startActivityForResult(intent, TAG_REQUEST_CODE);
                break;

            default:
                break;
        }
    }

    /**
     * 搜索页选中的地点直接作为结果发送。
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three conditions must hold. Leaving the search screen through its cancel view sets
        // no result, so nothing is sent.
        if (requestCode == TAG_REQUEST_CODE && resultCode == TAG_RESULT_CODE && data != null) {
            mCurrentPoiItem = data.getParcelableExtra(KEY_SELECTED_LOCATION_FROM_SEARCH);
            latitude = mCurrentPoiItem.getLatLonPoint().getLatitude();
            longitude = mCurrentPoiItem.getLatLonPoint().getLongitude();
            title = mCurrentPoiItem.getTitle();
            // A pick from the search screen is sent right away, bypassing the list selection here.
            send();
        }
    }

    /**
     * 发送位置(获取到的)
     */
    private void send() {
        // The dialog is dismissed as the first step of sendLocationData on the same thread, so it
        // is only briefly shown.
        showDialog();
        sendLocationData();
    }

    private void sendLocationData() {
        dismissDialog();
        if (mCurrentPoiItem != null) {
            PLocationData locationData = new PLocationData(latitude, longitude, title);
            // Items whose id is "regeo" use only the snippet as the address. Others join city
            // name, adName and snippet with no separator, so "A", "B" and "C" give "ABC".
            if (mCurrentPoiItem.getPoiId().equals("regeo")) {
                locationData.setAddress(mCurrentPoiItem.getSnippet());
            } else {
                locationData.setAddress(
                        mCurrentPoiItem.getCityName() + mCurrentPoiItem.getAdName() + mCurrentPoiItem.getSnippet());
            }

            locationData.setProvince(mCurrentPoiItem.getProvinceName());
            locationData.setCityCode(mCurrentPoiItem.getCityCode());
            locationData.setCityName(mCurrentPoiItem.getCityName());
            Intent intent = new Intent();
            intent.putExtra("key_get_location", locationData);
            // The result goes back under result code 1 and key "key_get_location". If
            // mCurrentPoiItem is null, the activity finishes without setting a result.
            setResult(1, intent);
        }
        finish();
    }


    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        LogUtils.iTag(TAG, "定位回调");
        if (aMapLocation == null) {
            LogUtils.iTag(TAG, "定位结果为空");
            return;
        }
        // Any non-zero error code counts as a failed fix: a toast is shown and no nearby search is
        // made.
        if (aMapLocation.getErrorCode() != 0) {
            LogUtils.iTag(TAG, "定位失败" + aMapLocation.getErrorCode() + aMapLocation.getErrorInfo());
            ToastUtils.showToast(R.string.no_search_result);
            return;
        }
        // This city is what the search button later hands to LocationSearchActivity.
        mCity = aMapLocation.getCity();
        currentPage = 0;
        // 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
        query = new PoiSearch.Query(searchKey, "", "");
        //设置为true返回的结果限制在设置的城市，false返回结果包含所有城市，并按结果与设置的城市的匹配程度排序。
        query.setCityLimit(true);
        // 设置每页最多返回多少条poiitem
        query.setPageSize(20);
        // 设置查询页码
        query.setPageNum(currentPage);
        try {
            PoiSearch poiSearch = new PoiSearch(this, query);
            // 设置搜索界面的中心点以及区域
            LatLonPoint lp = new LatLonPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            // A circle of 1000 metres around the fix limits the nearby search.
            poiSearch.setBound(new PoiSearch.SearchBound(lp, 1000));
            poiSearch.setOnPoiSearchListener(this);
            // 调用POI搜索的异步处理方法，poi搜索结果回调poiSearch.OnPoiSearchListener接口
            poiSearch.searchPOIAsyn();
        } catch (AMapException e) {
            // A failure to create the search is only printed, and the list stays empty.
            e.printStackTrace();
        }
    }
}
