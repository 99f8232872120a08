/*
 * Lets the user type a place name, run a POI search on it and return one picked result to the
 * calling screen. Each text change trims the input and passes it to doSearch. doSearch builds a
 * 20-item query limited to the city the caller passed in and starts an async search. onPoiSearched
 * fills the list only when the reply's query equals the latest mQuery, so replies for earlier
 * keystrokes are dropped. Empty input, failures and empty results all go through clearListview. A
 * row tap returns the chosen PoiItem, while the cancel view finishes with no result.
 */
package com.belvonor.cloudphone.location;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.belvonor.cloudphone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * mPoiItemList: 搜索结果所有PoiItem 集合
 * mResultData:显示在界面上list中的数据
 */
public class LocationSearchActivity extends AppCompatActivity implements Inputtips.InputtipsListener,
        PoiSearch.OnPoiSearchListener, AdapterView.OnItemClickListener {

    private static final String TAG = "LocationSearchActivity";

    private PoiSearch mPoiSearch; // POI搜索

    private PoiSearch.Query mQuery;// Poi查询条件类

    private String mCurrentCity = ""; //用户当前位置城市
    private View mCancelSearchParent;// 取消搜索监听的父view
    /**
     * This single list is handed to the adapter and is cleared and refilled in place on every
     * update, never replaced.
     */
    private List<PoiItem> mResultData;// list中显示的数据
    private List<PoiItem> mPoiItemList;//搜索结果PoiItem集合
    private ListView mListView;// 地点list
    private LocationSearchAdapter mAdapter;// 地点数据适配器
    private View mNoResultTextView;// 未搜索到地点显示的textView
    private List<Tip> mTipList;// 输入提示返回的集合
    AppCompatEditText mEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_location);
        // A missing extra becomes "", so the query below always gets a non-null city.
        mCurrentCity = getIntent().getStringExtra("key_current_city");
        if (mCurrentCity == null) {
            mCurrentCity = "";
        }
        Log.d(TAG, "dev->onCreate(): mCurrentCity= " + mCurrentCity);
        mEditText = (AppCompatEditText) findViewById(R.id.search_edit);
        mEditText.requestFocus();
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Trimming makes whitespace-only input count as empty, so it clears the list
                // instead of starting a search.
                String text = charSequence.toString().trim();
                Log.d(TAG, "dev->onTextChanged(): " + text + " count= " + i2);
                doSearch(text);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        mResultData = new ArrayList<>();
        mListView = (ListView) findViewById(R.id.location_search_listview);
        mAdapter = new LocationSearchAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mNoResultTextView = findViewById(R.id.no_result_textview);

        mCancelSearchParent = findViewById(R.id.cancel_search_parent);
        mCancelSearchParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mEditText != null) {
                    hideSoftKey(mEditText);
                }
                finish();
            }
        });
    }

    /**
     * 开始进行poi搜索
     */
    private void doSearch(String key) {
        // 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
        if (key != null && key.length() > 0) {
            // mQuery is replaced before the async call so onPoiSearched can compare the reply's
            // query with it. For example, if "ab" then "abc" are typed and the "ab" reply arrives
            // last, equals fails and the "abc" list stays shown.
            mQuery = new PoiSearch.Query(key, "", mCurrentCity);
            // 设置每页最多返回多少条poiitem
            mQuery.setPageSize(20);
            // Only page 0 is requested; no later pages are fetched anywhere in this class.
            mQuery.setPageNum(0);
            try {
                mPoiSearch = new PoiSearch(this, mQuery);
            } catch (AMapException e) {
                e.printStackTrace();
                // No search for this text: shown as a failed one, not left to an older search.
                clearListview();
                Toast.makeText(LocationSearchActivity.this, getString(R.string.search_fail), Toast.LENGTH_SHORT).show();
                return;
            }
            // The listener is registered before the request starts, so the reply goes to
            // onPoiSearched.
            mPoiSearch.setOnPoiSearchListener(this);
            Log.d(TAG, "dev->start doSearch()");
            mPoiSearch.searchPOIAsyn();
        } else {
            clearListview();
        }
    }

    /**
     * Requests input tips for the key with no city restriction; the reply arrives in
     * onGetInputtips.
     */
    private void testTips(String key) {
        InputtipsQuery inputquery = new InputtipsQuery(key, "");
        Inputtips inputTips = new Inputtips(LocationSearchActivity.this, inputquery);
        inputTips.setInputtipsListener(LocationSearchActivity.this);
        inputTips.requestInputtipsAsyn();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 搜索结果返回
     */
    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // Any code other than success clears the list and shows the failure toast.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            Log.d(TAG, "dev->onPoiSearched()");
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                // A reply whose query is not the latest one is ignored without touching the list.
                if (result.getQuery().equals(mQuery)) {
                    mPoiItemList = result.getPois();
                    if (mPoiItemList != null && mPoiItemList.size() > 0) {
                        updateListview(mPoiItemList);
                    } else {
                        clearListview();
                        Toast.makeText(LocationSearchActivity.this, getString(R.string.no_search_result),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // Success code but no result or query: treated like an empty result.
                clearListview();
                Toast.makeText(LocationSearchActivity.this, getString(R.string.no_search_result),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            clearListview();
            Toast.makeText(LocationSearchActivity.this, getString(R.string.search_fail), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int errCode) {
    }

    private void updateListview(List<PoiItem> poiItems) {
        Log.d(TAG, "dev->updateListview(): poiItems size= " + poiItems.size());
        mNoResultTextView.setVisibility(View.INVISIBLE);

        mResultData.clear();
        // Each new result set starts with the first row selected.
        mAdapter.setSelectedPosition(0);
        mResultData.addAll(poiItems);
        mAdapter.setData(mResultData);
        mAdapter.notifyDataSetChanged();
    }

    private void clearListview() {
        Log.d(TAG, "dev->clearListview()");
        mNoResultTextView.setVisibility(View.VISIBLE);

        mResultData.clear();
        mAdapter.setData(mResultData);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 输入提示结果回调
     */
    @Override
    public void onGetInputtips(List<Tip> tipList, int rCode) {
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {// 返回成功
            // The tips are kept in mTipList; only their count is logged.
            mTipList = tipList;
            Log.d(TAG, "dev->onGetInputtips(): mTipList= " + (mTipList != null ? mTipList.size() : 0));

        } else {
            Toast.makeText(LocationSearchActivity.this, "erroCode " + rCode, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 选中某项返回
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Positions map straight onto mResultData, since this list has no extra placeholder row
        // ahead of the results.
        PoiItem poiItem = (PoiItem) mAdapter.getItem(i);
        Intent intent = new Intent();
        intent.putExtra(PoiSearchActivity.KEY_SELECTED_LOCATION_FROM_SEARCH, poiItem);
        // The key and result code TAG_RESULT_CODE must match what
        // PoiSearchActivity.onActivityResult checks, or the pick is ignored there.
        setResult(PoiSearchActivity.TAG_RESULT_CODE, intent);
        if (mEditText != null) {
            hideSoftKey(mEditText);
        }
        finish();
    }

    /**
     * 隐藏输入法
     */
    private void hideSoftKey(View view) {
        // Uses the edit text's window token; it is called on both exit paths just before finish.
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
