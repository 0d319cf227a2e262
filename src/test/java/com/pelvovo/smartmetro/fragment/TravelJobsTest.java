/*
 * Robolectric tests that drive the Travel tab of the main screen against the local back end
 * started once for the class. They cover the map markers, station search, the station sheet, and
 * the bus and bike lists. Each test calls openTravelTab first, because it sets main and travel,
 * which later steps use to find child fragments and to hand back activity results. The helpers
 * tapMarker, openGuideTab and child work on the view or fragment tree that call produced. After
 * every test the started screens are finished.
 */
package com.pelvovo.smartmetro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import backend.Backend;
import com.ls.widgets.map.MapWidget;
import com.pelvovo.smartmetro.AppRunner;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activity.BusStationInformationActivity;
import com.pelvovo.smartmetro.activity.MainActivity;
import com.pelvovo.smartmetro.activity.SearchStationActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.map.Station;
import com.pelvovo.smartmetro.model.StationInfo;
import com.pelvovo.smartmetro.Util.Util;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The Travel tab's jobs (J5-J9): map, station search, trip estimate, station sheet, buses, bikes. */
@RunWith(RobolectricTestRunner.class)
public class TravelJobsTest {
    /**
     * Set by openTravelTab; the search test hands the picked station back through it.
     */
    private MainActivity main;
    /**
     * The TravelFragment found among main's fragments; stays null if the tab was never built, so
     * child lookups need openTravelTab to have run.
     */
    private TravelFragment travel;

    @BeforeClass
    public static void backend() {
        // Starts the local back end once for every test in the class.
        Backend.start();
    }

    @After
    public void finishScreens() {
        // Finishes the screens opened by the test so they do not leak into the next one.
        AppRunner.finishAll();
    }

    /** The Travel tab open, with location allowed (nearest station: 鼓楼) and the map's stations loaded. */
    private View openTravelTab() {
        // Granting both location permissions lets the tab work out the nearest station instead of
        // asking.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Stored before the activity is built so the saved tab index, 1, is in place when
        // MainActivity starts.
        app.getSharedPreferences("userInfo", 0).edit().putInt("settingChooseTabIndex", 1).commit();
        // Waits up to 100 rounds of 100 ms, about 10 s, for the shared station list to fill, and
        // stops at the first non-empty length.
        for (int i = 0; i < 100 && MyApplication.stationList.length() == 0; i++) AppRunner.idle(100);
        main = AppRunner.keep(Robolectric.buildActivity(MainActivity.class).setup()).get();
        // Three seconds of idling lets the tab finish its background loads before views are read.
        AppRunner.idle(3000);
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof TravelFragment) travel = (TravelFragment) f;
        // Null if no TravelFragment was found, and then callers fail on their first view lookup.
        return travel.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Joins the texts of the view tree into one string; the bike test shows them separated by
     * newlines.
     */
    private static String texts(View view) {
        return AppRunner.texts(view, new StringBuilder()).toString();
    }

    /** Taps a station's marker on the map, then "set as start" (left) or "set as end" (right) in its popup. */
    private static void tapMarker(View root, int stationId, int button) {
        // The map widget is the only child of the map layout.
        MapWidget map = (MapWidget) ((ViewGroup) root.findViewById(R.id.layout_map)).getChildAt(0);
        Station s = MyApplication.stationDatabase.getStationById(stationId);
        // Turns the station's map position into view pixels: scale it by the zoom, then subtract
        // the scroll.
        float x = s.getMapX() * map.getScale() - map.getScrollX(), y = s.getMapY() * map.getScale() - map.getScrollY();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppRunner.idle(600);
        // The popup must name the tapped station before a button is pressed, so a missed tap fails
        // here.
        assertEquals(s.getName(), text(root, R.id.tv_station_name));
        AppRunner.press(root.findViewById(button));
        AppRunner.idle(1500);
    }

    /**
     * Returns the first child fragment of the given type, or null if there is none.
     */
    private static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    @Test
    public void mapMarkersSetStartAndEndAndTheTripIsEstimatedAndSwapped() {
        View root = openTravelTab();
        MapWidget map = (MapWidget) ((ViewGroup) root.findViewById(R.id.layout_map)).getChildAt(0);
        Set<Object> marked = new HashSet<>();
        // Ids go into a set, so a marker id that appears twice counts once.
        for (com.ls.widgets.map.f.d marker : map.b(0L).objects) marked.add(marker.id);
        assertEquals(15, marked.size());

        tapMarker(root, 11, R.id.rl_left);  // 望江路, line 1
        tapMarker(root, 26, R.id.rl_right); // 北站, line 3
        assertEquals("望江路", text(root, R.id.tv_station_name_start));
        assertEquals("北站", text(root, R.id.tv_station_name_end));
        String price = text(root, R.id.tv_tips_coast), minutes = text(root, R.id.tv_tips_time);
        assertTrue(price.matches("\\d+") && minutes.matches("\\d+"));
        assertEquals("2", text(root, R.id.tv_tips_change)); // lines 1, 2, 3
        assertEquals("鼓楼、大通桥", text(root, R.id.tv_tips_change_transfer));
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_tip_need_transform).getVisibility());

        AppRunner.press(root.findViewById(R.id.station_transform));
        AppRunner.idle(1500);
        assertEquals("北站", text(root, R.id.tv_station_name_start));
        assertEquals("望江路", text(root, R.id.tv_station_name_end));
        // Swapping the ends keeps the same price.
        assertEquals(price, text(root, R.id.tv_tips_coast));
    }

    @Test
    public void searchFindsStationsByNameLandmarkLineAndLetterWithTheNearestFirst() {
        View root = openTravelTab();
        AppRunner.press(root.findViewById(R.id.search_bar));
        // The intent is kept so the search screen's result can be delivered back to main later.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // Robolectric only records started activities, so the search screen is built from the
        // recorded intent.
        SearchStationActivity search = Robolectric.buildActivity(SearchStationActivity.class, started).setup().get();
        AppRunner.idle(2000);
        ListView list = search.findViewById(R.id.lv_search_station);
        assertEquals("鼓楼", ((StationInfo) list.getAdapter().getItem(0)).getName());
        // With no query, the nearest station comes first, marked with a star.
        assertEquals("★", ((StationInfo) list.getAdapter().getItem(0)).getLetter());

        EditText input = search.findViewById(R.id.et_search);
        input.setText("天一商场"); // a landmark at 鼓楼's exit B
        AppRunner.idle(300);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("鼓楼", ((StationInfo) list.getAdapter().getItem(0)).getName());
        input.setText("不存在");
        AppRunner.idle(300);
        assertEquals(0, list.getAdapter().getCount());
        // The query is cleared first, since the last one matched nothing.
        input.setText("");
        AppRunner.press(search.findViewById(R.id.tv_line_03));
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            assertTrue(((StationInfo) list.getAdapter().getItem(i)).getLine().contains("03"));
        AppRunner.press(search.findViewById(R.id.tv_all));

        View index = search.findViewById(R.id.letter_index_view); // "C" has no station: the list goes to "D"
        // Integer division sizes each row; with a 540 px view, 540/27 = 20, so rows are 15 px and
        // y = 15 × 3.5 + 54 = 106.5, the middle of the fourth row.
        float y = (index.getHeight() / 27 - 5) * 3.5f + 27 * 2; // amid "C" as drawn: rows of height/27 - 5 px below a 54 px top
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        AppRunner.idle(300);
        // The list jumps to the first station under the next letter that has any.
        assertEquals("D", ((StationInfo) list.getAdapter().getItem(list.getFirstVisiblePosition())).getLetter());

        input.setText("樱花");
        AppRunner.idle(300);
        // Picks the first station that matches the query as the end.
        list.performItemClick(null, 0, 0);
        // Hands the search screen's result code and intent to main, as the system would on return.
        shadowOf(main).receiveResult(started, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        AppRunner.idle(2000);
        assertEquals("鼓楼", text(root, R.id.tv_station_name_start));
        assertEquals("樱花公园", text(root, R.id.tv_station_name_end));
        // "0" changes, so the tip for a trip without transfers is shown instead.
        assertEquals("0", text(root, R.id.tv_tips_change));
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_tip_no_transform).getVisibility());
    }

    @Test
    public void stationSheetShowsTrainsDirectionsExitsAndFacilities() {
        View root = openTravelTab();
        String sheet = texts(root);
        // (?s) lets . cross newlines, so two HH:MM times may sit anywhere; no airport direction is
        // shown before one is chosen.
        assertTrue(sheet, sheet.contains("鼓楼") && sheet.matches("(?s).*\\d\\d:\\d\\d.*\\d\\d:\\d\\d.*") && !sheet.contains("机场"));
        String countdown = text(root, R.id.tv_station_time);
        // The three forms that convertSecondMinute produces, as countdownText checks.
        assertTrue(countdown, countdown.matches("\\d\\d:\\d\\d|正在进站|列车停运"));

        AppRunner.press(root.findViewById(R.id.ll_choose_line)); // lines 1 and 2, two directions each
        ListView directions = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Stays -1 if no direction is titled 开往机场.
        int toAirport = -1;
        for (int i = 0; i < directions.getAdapter().getCount(); i++)
            if (((Map) directions.getAdapter().getItem(i)).get("title").equals("开往机场")) toAirport = i;
        assertEquals(4, directions.getAdapter().getCount());
        directions.performItemClick(null, toAirport, toAirport);
        AppRunner.idle(1000);
        assertTrue(texts(root).contains("机场"));

        // The exit guide and the information sheet are child fragments of the travel fragment.
        StationExportGuideFragment guide = child(travel, StationExportGuideFragment.class);
        String exits = texts(guide.getView());
        assertTrue(exits, exits.contains("A出口") && exits.contains("天一商场"));
        assertTrue(texts(child(travel, StationInformationFragment.class).getView()).contains("卫生间"));
    }

    /** Raises the station sheet by its header and opens a tab of the exit guide (0 exits, 1 buses, 2 bikes). */
    private void openGuideTab(View root, int tab) {
        // Tapping the header raises the sheet before a guide tab can be chosen.
        AppRunner.press(root.findViewById(R.id.ll_station_area1));
        AppRunner.idle(600);
        View guide = child(travel, StationExportGuideFragment.class).getView();
        // Tab views are the children of the strip's first child, in order, so tab picks by index.
        AppRunner.press(((ViewGroup) ((ViewGroup) guide.findViewById(R.id.station_export_guide_tabs)).getChildAt(0)).getChildAt(tab));
        // Twelve steps of 50 ms; computeScroll advances the page slide only when it is called.
        for (int t = 0; t < 600; t += 50) { // the pages slide as frames are drawn
            AppRunner.idle(50);
            guide.findViewById(R.id.station_guide_container).computeScroll();
        }
    }

    @Test
    public void busLineAroundTheStationOpensItsStopsAndVehicles() {
        openGuideTab(openTravelTab(), 1);
        StationExportGuideBusAroundFragment buses = child(child(travel, StationExportGuideFragment.class), StationExportGuideBusAroundFragment.class);
        RecyclerView rows = buses.getView().findViewById(R.id.lv_station_items_bus_list);
        ViewGroup chips = rows.getChildAt(0).findViewById(R.id.flexBox);
        // The first chip in the first row.
        AppRunner.press(((ViewGroup) chips.getChildAt(0)).getChildAt(0)); // line "1" at 鼓楼站
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BusStationInformationActivity.class.getName(), started.getComponent().getClassName());

        Activity bus = Robolectric.buildActivity(BusStationInformationActivity.class, started).setup().get();
        AppRunner.idle(2000);
        RecyclerView stops = bus.findViewById(R.id.rv_bus_station_list);
        // Five stops on this line, starting at 鼓楼站 in this direction.
        assertEquals(5, stops.getAdapter().getItemCount());
        assertTrue(texts(bus.getWindow().getDecorView()).contains("新河路站"));
        assertEquals("鼓楼站", text(stops.getChildAt(0), R.id.station_name));
        AppRunner.press(bus.findViewById(R.id.switchStation)); // the other direction
        AppRunner.idle(2000);
        // The other direction starts from the line's other end.
        assertEquals("新河路站", text(stops.getChildAt(0), R.id.station_name));
    }

    @Test
    public void bikePointsShowFreeDocksAndBikesAndRefreshEvery30Seconds() {
        openGuideTab(openTravelTab(), 2);
        Fragment bikes = child(child(travel, StationExportGuideFragment.class), StationExportGuideBicycleFragment.class);
        assertTrue(texts(bikes.getView()).contains("鼓楼A口自行车点\n18\n12"));
        // Changes the back end's bike counts for this point; the screen only sees this after a
        // refresh.
        Backend.takeBike("B1601");
        // Moving the main looper clock on 30 s fires the periodic refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AppRunner.idle(1500);
        // Each count moved by one: 18 becomes 19 and 12 becomes 11.
        assertTrue(texts(bikes.getView()).contains("鼓楼A口自行车点\n19\n11"));
    }

    @Test
    public void countdownText() {
        // 75 seconds is 1 minute 15 seconds, shown as 01:15; 0 gives the arrival text, and -1
        // gives the stopped text.
        assertEquals("01:15", Util.convertSecondMinute("75", "1"));
        assertEquals("正在进站", Util.convertSecondMinute("0", "1"));
        assertEquals("列车停运", Util.convertSecondMinute("-1", "2"));
        // 06:00:00 to 06:01:30 is 90 seconds.
        assertEquals(90, Util.getDateDiff(Util.parseTimeDate("2024-01-01 06:00:00"), Util.parseTimeDate("2024-01-01 06:01:30")));
    }
}
