package com.pelvovo.smartmetro;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import backend.Backend;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run (README: start command): the back end, then a screen under Robolectric.
 * -Dscreen=class name (default the launcher, followed through the splash), -Dextras=k=v,k=v,
 * -Duri=smartmetro://..., -Dtab=0..4, -Dseconds=how long to idle, -Dshot=PNG path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    /** Lets the main looper and the back end's worker threads run for the given time. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The screens a test started; finishAll closes them at its end, so their timers stop with them. */
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /** Keeps a started screen to close at the test's end. */
    public static <T extends Activity> ActivityController<T> keep(ActivityController<T> screen) {
        started.add(screen);
        return screen;
    }

    /** Closes the kept screens, newest first, as the system would: each stops its timers in onDestroy. */
    public static void finishAll() {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // one that can't close here stays as it is
            }
        }
        started.clear();
    }

    /** Starts an activity and follows every activity it starts, as the system would; returns the top one. */
    public static Activity run(Intent intent, long millis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity top = null;
        for (int hops = 0; intent != null && hops < 5; hops++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            top = keep(Robolectric.buildActivity(type, intent).setup()).get();
            // The back end is near: its answers come in before the screen's clock moves on.
            for (int t = 0; t < 1500; t += 50) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            idle(millis);
            intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() == null) {
                System.out.println("started outside the app: " + intent);
                intent = null;
            }
        }
        return top;
    }

    /** Presses a view as a finger would: it must show on the screen, scrolled to where a scroll view holds it. */
    public static boolean press(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        Rect shown = new Rect();
        if (!view.isShown() || !view.getGlobalVisibleRect(shown) || shown.width() < 8 || shown.height() < 8) {
            throw new AssertionError("not on the screen: " + view + " " + shown);
        }
        return view.performClick();
    }

    public static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent().setClassName(app, System.getProperty("screen", "com.pelvovo.smartmetro.WelcomeAppActivity"));
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.contains("=")) {
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        if (System.getProperty("uri") != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("uri")));
        }
        String tab = System.getProperty("tab");
        if (tab != null) { // the start-tab setting holds 0 or 2, as the app stores it; another tab is then pressed on the bottom bar
            app.getSharedPreferences("userInfo", 0).edit().putBoolean("isFirst", false).putInt("settingChooseTabIndex", tab.equals("2") ? 2 : 0).commit();
        }
        Activity top = run(intent, Long.parseLong(System.getProperty("seconds", "4")) * 1000);
        if (tab != null && !tab.matches("[02]")) {
            press(top.findViewById(new int[] {0, R.id.menu_travel, 0, R.id.menu_life, R.id.menu_mine}[Integer.parseInt(tab)]));
            idle(Long.parseLong(System.getProperty("seconds", "4")) * 1000);
        }
        View decor = top.getWindow().getDecorView();
        System.out.println("== " + top.getClass().getName() + "\n" + texts(decor, new StringBuilder()));
        Bitmap bmp = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        String shot = System.getProperty("shot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + shot);
    }
}
