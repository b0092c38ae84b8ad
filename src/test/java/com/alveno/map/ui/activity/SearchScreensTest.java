/*
 * Drives the map's search screen and footprint screen through Robolectric with Android's real
 * lifecycle, checking the results they return and what they store. Each test relies on two regions
 * seeded into the DataHolder singleton before it runs and cleared after it. The search tests start
 * XJSearchActivity with an "id" and a "type" extra and act on its views. They then wait for the
 * activity to finish and read its result intent. The footprint test switches ANDROID_ID to pick
 * which visits the screen loads, lays the list out to trigger paging, and then reads the date
 * rows.
 */
package com.alveno.map.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.alveno.location.xunjimap.model.bean.DataHolder;
import com.alveno.location.xunjimap.model.bean.LocationRegionData;
import com.alveno.location.xunjimap.utils.SpUtils;
import com.alveno.map.R;
import com.alveno.map.ui.widget.WrapContentViewPager;
import com.alveno.map.TestMapApplication;
import com.parse.ParseTesting;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The search and footprint screens as Android starts them, on the Parse seed. */
@RunWith(RobolectricTestRunner.class)
public class SearchScreensTest {
    /**
     * The Robolectric application, used to build intents and to read and write the search history
     * through SpUtils.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void initSdk() {
        // Waits on TestMapApplication.awaitSdk before storing any region, so the seed is never
        // written before the SDK is ready.
        TestMapApplication.awaitSdk();
        // the map screen holds the regions of the open map
        ArrayList<LocationRegionData> regions = new ArrayList<>();
        // The "Coffee" region lets a typed keyword match a map region as well as a POI; the car
        // park carries the "parking" type.
        regions.add(new LocationRegionData("Coffee", "1", 121.4702, 31.2306));
        LocationRegionData carPark = new LocationRegionData("Car Park P1", "1", 121.4705, 31.2302);
        carPark.setType("parking");
        regions.add(carPark);
        DataHolder.getInstance().setLocationRegions(regions);
    }

    @After
    public void reset() {
        // DataHolder is a singleton, so without this clear one test's regions would carry over
        // into the next.
        DataHolder.getInstance().clearLocationRegions();
    }

    /**
     * Calling setup() runs create, start and resume, so the returned activity already has its
     * views and fragments.
     */
    private XJSearchActivity startSearch(String type) {
        Intent intent = new Intent(context, XJSearchActivity.class).putExtra("id", "SampleMall").putExtra("type", type);
        return Robolectric.buildActivity(XJSearchActivity.class, intent).setup().get();
    }

    /**
     * Polls until the activity finishes and fails unless it finished with RESULT_OK; every result
     * assertion in this class passes through here.
     */
    private static Intent resultOf(Activity activity) {
        ParseTesting.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    /**
     * Keeps the order of the "result_search_result" list, so assertions can check which region
     * comes first.
     */
    private static ArrayList<String> names(Intent result) {
        ArrayList<String> names = new ArrayList<>();
        for (Object region : result.getParcelableArrayListExtra("result_search_result")) {
            names.add(((LocationRegionData) region).getName());
        }
        return names;
    }

    /**
     * Sets the text and fires IME_ACTION_SEARCH, as the keyboard's search key would.
     */
    private static void submit(Activity activity, String text) {
        EditText search = activity.findViewById(R.id.et_search);
        search.setText(text);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Uses an exact 480 px width and the given height; a taller height brings more rows of a
     * RecyclerView into view.
     */
    private static void layOut(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, height);
    }

    /**
     * Finds the list again and lays it out at 800 px on each call, so view holders reflect the
     * adapter's current data, for example after a row is deleted.
     */
    private static RecyclerView listOf(Fragment fragment) {
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        layOut(list, 800);
        return list;
    }

    @Test
    public void typedKeywordReturnsTheMatchingRegionsAndIsRemembered() {
        XJSearchActivity activity = startSearch("target");
        submit(activity, "Coffee");
        Intent result = resultOf(activity);
        assertEquals("Coffee", result.getStringExtra("result_search_content"));
        assertEquals("target", result.getStringExtra("type"));
        assertEquals("[Coffee, Coffee]", names(result).toString()); // the POI, then the map's region
        // The keyword is saved as a one-entry JSON array.
        assertEquals("[\"Coffee\"]", SpUtils.getSearchHistoryJson(context));
    }

    @Test
    public void emptyKeywordOnlyShowsItsMessage() {
        XJSearchActivity activity = startSearch("target");
        // A keyword of only spaces counts as empty: a toast is shown and no result is returned.
        submit(activity, "   ");
        assertEquals(context.getString(R.string.ipsmap_empty_search_content), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void tappingAGenreIconReturnsThatGenresPlaces() {
        XJSearchActivity activity = startSearch("target");
        WrapContentViewPager pager = activity.findViewById(R.id.viewPager);
        // The genre pages load asynchronously, so the test waits until the adapter has pages and
        // the pager has a page view attached.
        ParseTesting.await(() -> pager.getAdapter().getCount() > 0 && pager.getChildCount() > 0);
        RecyclerView page = (RecyclerView) pager.getChildAt(0);
        layOut(page, 400);
        page.findViewHolderForAdapterPosition(0).itemView.performClick(); // the first icon genre: food
        Intent result = resultOf(activity);
        assertEquals("美食", result.getStringExtra("result_search_content"));
        assertEquals("[Bakery, Coffee]", names(result).toString());
    }

    @Test
    public void myLocationReturnsItsType() {
        XJSearchActivity activity = startSearch("start");
        activity.findViewById(R.id.ll_my_loc).performClick();
        assertEquals("result_select_my_location", resultOf(activity).getStringExtra("type"));
    }

    @Test
    public void historyEntriesSearchAgainDeleteAndClear() {
        // The comma sits inside a JSON string, so "Bakery, fresh" is a single entry and the list
        // holds 2 rows.
        SpUtils.setSearchHistory(context, "[\"Bakery, fresh\",\"Cafe\"]");
        XJSearchActivity activity = startSearch("target");
        Fragment history = activity.getSupportFragmentManager().findFragmentByTag("history");
        RecyclerView list = listOf(history);
        assertEquals(2, list.getAdapter().getItemCount());

        // Deleting row 0 removes "Bakery, fresh" from the stored JSON and leaves only "Cafe".
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_delete).performClick();
        assertEquals("[\"Cafe\"]", SpUtils.getSearchHistoryJson(context));

        listOf(history).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent result = resultOf(activity);
        assertEquals("Coffee", result.getStringExtra("result_search_content")); // Cafe is a synonym of Coffee
        assertTrue(names(result).contains("Coffee"));

        // A second search screen reads the stored history again; "clear" must empty both its list
        // and the stored value.
        XJSearchActivity again = startSearch("target");
        Fragment history2 = again.getSupportFragmentManager().findFragmentByTag("history");
        history2.getView().findViewById(R.id.tv_clear).performClick();
        assertEquals(0, listOf(history2).getAdapter().getItemCount());
        assertEquals("", SpUtils.getSearchHistoryJson(context));
    }

    @Test
    public void footprintsAreGroupedByDateAndTheNextPageLoads() {
        // Footprints are looked up by ANDROID_ID, so this device id selects the visits that are
        // loaded.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "alveno-device-1");
        Intent intent = new Intent(context, XJFootprintActivity.class).putExtra("map_id", "SampleMall");
        XJFootprintActivity activity = Robolectric.buildActivity(XJFootprintActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        ParseTesting.await(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(1 + 30 + 1, list.getAdapter().getItemCount()); // a date, 30 visits, the load-more row

        layOut(list, 40000); // every row on screen: the load-more row asks for the next page
        // After the second page there are 3 date rows, 33 visits and the footer (37 rows). The new
        // page adds 3 visits and two new dates.
        ParseTesting.await(() -> list.getAdapter().getItemCount() == 3 + 33 + 1);
        // The list is laid out again so the rows just added get views before their dates are read.
        layOut(list, 40000);
        ArrayList<String> dates = new ArrayList<>();
        // Only date rows have a tv_date; visit rows return null and are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView date = list.getChildAt(i).findViewById(R.id.tv_date);
            if (date != null) {
                dates.add(date.getText().toString());
            }
        }
        assertEquals("[2026-12-01, 2026-12-02, 2026-12-03]", dates.toString());

        // Index 36 is the last row, the footer. Its view type is kept so it can be compared after
        // the refresh.
        int footerType = list.getAdapter().getItemViewType(3 + 33);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_layout);
        activity.onRefresh(); // pull to refresh: the same footer loads the next page again
        ParseTesting.await(() -> !refresh.isRefreshing());
        layOut(list, 40000);
        ParseTesting.await(() -> list.getAdapter().getItemCount() == 3 + 33 + 1);
        assertEquals(footerType, list.getAdapter().getItemViewType(3 + 33));

        // A device id with no visits, so refreshing leaves only the footer row.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "no-visits");
        activity.onRefresh();
        ParseTesting.await(() -> list.getAdapter().getItemCount() == 1); // the footer alone
    }
}
