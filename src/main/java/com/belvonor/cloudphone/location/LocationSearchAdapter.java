/*
 * Reuses the parent's rows and data handling and only clears mShowSelected, so no row shows the
 * check mark.
 */
package com.belvonor.cloudphone.location;

import android.content.Context;

/**
 * 关键字搜索到的地点列表，行的样子与附近地点相同，只是不打勾。
 */
public class LocationSearchAdapter extends SearchResultAdapter {

    public LocationSearchAdapter(Context context) {
        super(context);
        mShowSelected = false;
    }
}
