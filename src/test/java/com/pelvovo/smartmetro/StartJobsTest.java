/*
 * Robolectric tests of the app's start against a back end started once per class. They cover the
 * splash leading to the main screen, the welcome ad and its skip button, the notice dialog the
 * back end sends, the update dialog at each level, and the start tab from the saved setting or a
 * deep link. Each test's screens are closed afterwards through AppRunner.finishAll. closeNotice
 * waits for a new BannerDialog, closes it and returns whatever dialog shows next, which the update
 * tests use to see whether an update prompt followed.
 */
package com.pelvovo.smartmetro;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import backend.Backend;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.pelvovo.smartmetro.activity.MainActivity;
import com.pelvovo.smartmetro.customview.BannerDialog;
import com.pelvovo.smartmetro.fragment.MainFragment;
import org.afinal.simplecache.ACache;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the splash, the main screen, its welcome ad, notice and update dialogs (J36). */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    @After
    public void finishScreens() {
        // Closes every screen that AppRunner.run kept, so their timers don't run into the next
        // test.
        AppRunner.finishAll();
    }

    @Before
    public void services() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static int tab(Activity main) {
        // The bottom tab index is read from the pager with id container.
        return ((ViewPager) main.findViewById(R.id.container)).getCurrentItem();
    }

    /** Waits for the notice from the back end, closes it and returns the dialog that follows, if any. */
    private static Dialog closeNotice(Dialog before) {
        // Polls up to 50 times at 100 ms, about 5 s, for a BannerDialog other than the one passed
        // in, because the notice arrives asynchronously.
        for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof BannerDialog && ShadowDialog.getLatestDialog() != before); i++) {
            AppRunner.idle(100);
        }
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof BannerDialog && notice != before);
        AppRunner.press(notice.findViewById(R.id.main_close));
        AppRunner.idle(200);
        // If no other dialog appeared after closing, the latest one is still the notice and null
        // is returned.
        return ShadowDialog.getLatestDialog() == notice ? null : ShadowDialog.getLatestDialog();
    }

    @Test
    public void launcherOpensMainScreenWithHomeContent() throws Exception {
        // Location permissions are granted before the run, and a cached location is asserted
        // below.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Activity main = AppRunner.run(new Intent(app(), WelcomeAppActivity.class), 3000);

        assertTrue(main instanceof MainActivity);
        // With no saved tab setting, the main screen is expected to open on tab 2.
        assertEquals(2, tab(main));
        assertNotNull(ACache.get(app()).getAsObject("location"));
        AppRunner.press(main.findViewById(R.id.menu_index));
        AppRunner.idle(500);
        assertEquals(0, tab(main));
        for (Fragment f : ((MainActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment) {
                // The home list is expected to hold one item, with the ad image showing.
                assertEquals(1, ((RecyclerView) f.getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
                assertEquals(View.VISIBLE, f.getView().findViewById(R.id.iv_ad).getVisibility());
            }
        }
        // The notice is expected with no dialog after it.
        assertNull(closeNotice(null));
    }

    /**
     * Starts MainActivity with update extras at the given Level, and returns the dialog shown
     * after the notice, or null.
     */
    private static Dialog startWithUpdate(int level) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        AppRunner.run(new Intent(app(), MainActivity.class).putExtra("InsideVersion", 2).putExtra("Level", level)
                .putExtra("Version", "2.0").putExtra("Memo", "新版本").putExtra("DownloadUrl", "https://app.transit.example/download/smartmetro-2.0.apk"), 500);
        return closeNotice(before);
    }

    @Test
    public void updateDialogAsksOncePerVersionEveryStartOrForces() throws Exception {
        // Level 0 shows the update with a 忽略 button; after pressing it, the next level-0 start
        // shows no dialog, level 1 shows one again, and level 9 shows 退出 with version 2.0.
        Dialog dialog = startWithUpdate(0);
        assertEquals("忽略", ((TextView) dialog.findViewById(R.id.tv_update_cancel)).getText().toString());
        AppRunner.press(dialog.findViewById(R.id.tv_update_cancel));
        assertTrue(!dialog.isShowing());
        assertNull(startWithUpdate(0));
        assertNotNull(startWithUpdate(1));
        dialog = startWithUpdate(9);
        assertEquals("退出", ((TextView) dialog.findViewById(R.id.tv_update_cancel)).getText().toString());
        assertEquals("2.0", ((TextView) dialog.findViewById(R.id.tv_update_version)).getText().toString());
    }

    @Test
    public void backOnTheNoticeClosesItAndAsksForTheUpdateOnce() throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        AppRunner.run(new Intent(app(), MainActivity.class).putExtra("InsideVersion", 2).putExtra("Level", 1)
                .putExtra("Version", "2.0").putExtra("Memo", "新版本").putExtra("DownloadUrl", "https://app.transit.example/download/smartmetro-2.0.apk"), 500);
        for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof BannerDialog && ShadowDialog.getLatestDialog() != before); i++) {
            AppRunner.idle(100);
        }
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof BannerDialog && notice != before);
        // Dialogs shown so far are counted before Back, so the assertion can require exactly one
        // more.
        int shown = ShadowDialog.getShownDialogs().size();
        // Both down and up are sent, as a real Back press does.
        notice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        notice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppRunner.idle(200);
        assertTrue(!notice.isShowing());
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size()); // one update dialog
    }

    @Test
    public void welcomeAdCountsDownAndSkips() throws Exception {
        // A first run through the splash comes before MainActivity is started directly, and the
        // dialog seen then is kept so closeNotice waits for a newer one.
        AppRunner.run(new Intent(app(), WelcomeAppActivity.class), 3000);
        Dialog before = ShadowDialog.getLatestDialog();
        Activity main = AppRunner.run(new Intent(app(), MainActivity.class), 300);

        TextView skip = main.findViewById(R.id.count_down);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_ad).getVisibility());
        // The countdown is expected to still read 3 s after 300 ms of idling.
        assertEquals("跳过 3s", skip.getText().toString());
        AppRunner.press(skip);
        AppRunner.idle(600);
        assertEquals(View.GONE, main.findViewById(R.id.ll_ad).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_page).getVisibility());
        assertNull(closeNotice(before));
    }

    @Test
    public void startTabFromSettingOrDeepLink() throws Exception {
        // Saved setting 4 with isFirst false opens tab 4; the deep link's index=3 then goes
        // through the splash and gives tab 3 while that setting is still stored.
        app().getSharedPreferences("userInfo", 0).edit().putBoolean("isFirst", false).putInt("settingChooseTabIndex", 4).commit();
        Activity main = AppRunner.run(new Intent(app(), MainActivity.class), 300);
        assertEquals(4, tab(main));
        assertEquals(R.id.menu_mine, ((BottomNavigationViewEx) main.findViewById(R.id.bnve)).getSelectedItemId());

        main = AppRunner.run(new Intent(Intent.ACTION_VIEW, Uri.parse("smartmetro://main?index=3")).setClass(app(), WelcomeAppActivity.class), 1500);
        assertEquals(3, tab(main));
        assertEquals(R.id.menu_life, ((BottomNavigationViewEx) main.findViewById(R.id.bnve)).getSelectedItemId());
        // Pressing qr_code is expected to switch to tab 2.
        AppRunner.press(main.findViewById(R.id.qr_code));
        assertEquals(2, tab(main));
    }
}
