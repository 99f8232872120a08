/*
 * Drives PoiSearchActivity and LocationSearchActivity under Robolectric by calling their location
 * and POI callbacks directly with results built here, then checks what the screen finishes with.
 * setUp grants both location permissions before the activity is built. Each test first delivers a
 * location (or a failed one), then search results, then taps or sends. sent() checks the finished
 * result. The place, found and locate helpers are public and static so other tests can build the
 * same data.
 */
package com.belvonor.cloudphone.location;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.belvonor.cloudphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The phone screen starts PoiSearchActivity for msg 57 and reads result code 1 with
 * "key_get_location". Without network the AMap search SDK answers with an error code, so the
 * places it would find are handed to the screen's own listeners, as the SDK would.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiSearchActivityTest {

    private PoiSearchActivity activity;

    @Before
    public void setUp() {
        // Granted before buildActivity, so the permissions are already in place when the
        // activity's setup runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = Robolectric.buildActivity(PoiSearchActivity.class).setup().get();
    }

    /**
     * The snippet is built from the id, and the city and district names are fixed; the first test
     * expects the address to be city + district + snippet, so id "2" gives "上海市黄浦区南京东路2号".
     */
    public static PoiItem place(String id, String title, double lat, double lon) {
        PoiItem item = new PoiItem(id, new LatLonPoint(lat, lon), title, "南京东路" + id + "号");
        item.setCityName("上海市");
        item.setAdName("黄浦区");
        return item;
    }

    /**
     * Sets the query to page 0 with page size 20 before wrapping it. The items are copied into a
     * new ArrayList, so any number of items, even none, gives a mutable list.
     */
    public static PoiResult found(PoiSearch.Query query, PoiItem... items) {
        query.setPageSize(20);
        query.setPageNum(0);
        return PoiResult.createPagedResult(query, null, null, null, 20, 1, new ArrayList<>(Arrays.asList(items)));
    }

    /** The screen's one-shot location arrives; the phone-screen tests use these helpers too. */
    public static void locate(PoiSearchActivity activity) {
        // A successful gps location at a fixed point with its city set; the typed-search test
        // expects this city back as "key_current_city".
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(31.2397);
        fix.setLongitude(121.4998);
        fix.setCity("上海市");
        // Calls the listener method directly instead of going through a location client.
        activity.onLocationChanged(fix);
    }

    /**
     * Call only after the screen has been made to finish. It asserts finishing and result code 1,
     * then returns the PLocationData under "key_get_location", or null if that extra is absent.
     */
    private PLocationData sent() {
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
        return (PLocationData) shadowOf(activity).getResultIntent().getSerializableExtra("key_get_location");
    }

    @Test
    public void nearbyPlaceIsPickedAndSentWithResultCode1() {
        // The location is delivered before the results, so the screen has a position when the
        // places arrive.
        locate(activity);
        PoiSearch.Query query = new PoiSearch.Query("", "", "");
        query.setCityLimit(true);
        activity.onPoiSearched(found(query, place("1", "外滩", 31.2400, 121.4900), place("2", "和平饭店", 31.2410, 121.4880)), 1000);

        ListView list = activity.findViewById(R.id.lv_poi_search);
        // Makes the ListView create its child views, so getChildAt(0) returns a row instead of
        // null.
        shadowOf(list).populateItems();
        // Three rows: the fixed first row plus the two places. Position 2 is therefore the second
        // place, "和平饭店".
        assertEquals(3, list.getCount());
        assertEquals("不显示地点", ((TextView) list.getChildAt(0).findViewById(R.id.tv_poi_title)).getText().toString());
        shadowOf(list).performItemClick(2);
        // Sending the picked row finishes the screen; sent() then reads the row's title,
        // coordinates and address.
        activity.findViewById(R.id.action_bar_send).performClick();

        PLocationData place = sent();
        assertEquals("和平饭店", place.getTitle());
        assertEquals(31.2410, place.getLatitude(), 0);
        assertEquals(121.4880, place.getLongitude(), 0);
        assertEquals("上海市黄浦区南京东路2号", place.getAddress());
    }

    @Test
    public void typedSearchPicksAPlaceThatIsSentAtOnce() throws Exception {
        locate(activity);
        // Starts LocationSearchActivity for a result; the intent carries the city taken from the
        // location delivered above.
        activity.findViewById(R.id.search_location).performClick();
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("上海市", search.intent.getStringExtra("key_current_city"));

        // The search screen is built from the very intent the first screen started, so it gets the
        // same city extra.
        LocationSearchActivity typing = Robolectric.buildActivity(LocationSearchActivity.class, search.intent).setup().get();
        ((TextView) typing.findViewById(R.id.search_edit)).setText("外滩");
        // Offline, the SDK's own search fails and the screen says so.
        waitFor(() -> typing.getString(R.string.search_fail).equals(ShadowToast.getTextOfLatestToast()));
        // Once the search has failed, the no-result text is shown.
        assertEquals(View.VISIBLE, typing.findViewById(R.id.no_result_textview).getVisibility());

        // The results are then handed over directly, as the SDK would on success.
        typing.onPoiSearched(found(new PoiSearch.Query("外滩", "", "上海市"), place("1", "外滩", 31.2400, 121.4900)), 1000);
        ListView list = typing.findViewById(R.id.location_search_listview);
        // Picking the only row finishes the search screen with result code 2.
        shadowOf(list).performItemClick(0);
        assertEquals(2, shadowOf(typing).getResultCode());
        // Feeds that result back to the first screen. It then finishes with code 1 at once,
        // without a separate send tap.
        shadowOf(activity).receiveResult(search.intent, 2, shadowOf(typing).getResultIntent());

        PLocationData place = sent();
        assertEquals("外滩", place.getTitle());
        assertEquals(31.2400, place.getLatitude(), 0);
    }

    @Test
    public void searchTheSdkWontMakeIsShownAsFailed() {
        // Without the privacy consent the search SDK refuses to make a search.
        ServiceSettings.updatePrivacyAgree(activity, false);
        // The finally restores consent even when an assertion fails, so the refusal does not carry
        // into later tests.
        try {
            LocationSearchActivity typing = Robolectric.buildActivity(LocationSearchActivity.class).setup().get();
            ((TextView) typing.findViewById(R.id.search_edit)).setText("外滩");
            // Unlike the typed-search test, there is no waitFor: the test expects the failure
            // toast right after the text changes.
            assertEquals(typing.getString(R.string.search_fail), ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, typing.findViewById(R.id.no_result_textview).getVisibility());
        } finally {
            ServiceSettings.updatePrivacyAgree(activity, true);
        }
    }

    @Test
    public void failedFixLeavesOnlyNoPlaceToSend() {
        AMapLocation failed = new AMapLocation("");
        // A location carrying a connection-failure error code instead of coordinates.
        failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_CONNECTION);
        activity.onLocationChanged(failed);
        // Runs the main looper's pending work so the toast is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The toast's text is read from the message TextView inside its view.
        assertEquals(activity.getString(R.string.no_search_result), ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(android.R.id.message)).getText().toString());
        // Zero rows, not even the fixed first row that a successful location gives.
        assertEquals(0, ((ListView) activity.findViewById(R.id.lv_poi_search)).getCount());

        activity.findViewById(R.id.action_bar_send).performClick();
        PLocationData place = sent();
        // Sending with no place picked still finishes, with -1 as both latitude and longitude.
        assertEquals(-1, place.getLatitude(), 0);
        assertEquals(-1, place.getLongitude(), 0);
    }
}
