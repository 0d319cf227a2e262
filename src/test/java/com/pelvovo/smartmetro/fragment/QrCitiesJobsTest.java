package com.pelvovo.smartmetro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import backend.Backend;
import com.pelvovo.smartmetro.AppRunner;
import com.pelvovo.smartmetro.activity.MainActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.http.HttpRequest;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ride-QR tab's jobs for the other cities (J15-J17, ZenvoNo, Alipay) against the back end. */
@RunWith(RobolectricTestRunner.class)
public class QrCitiesJobsTest {
    private static int phones = 0;

    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    private static String login() throws Exception {
        String phone = "1391000" + String.format("%04d", (int) (System.nanoTime() % 10000) + phones++);
        Application app = RuntimeEnvironment.getApplication();
        new HttpRequest(app).setUrl("https://user.transit-app.example/app/push/passcode/mobilephone").addParam("Mobilephone", phone).execute();
        JSONObject data = (JSONObject) new HttpRequest(app).setUrl("https://user.transit-app.example/app/user/open/login")
                .addParam("LoginName", phone).addParam("Passcode", Backend.lastSmsCode(phone)).execute().getData();
        MyApplication.token = data.getString("Token");
        MyApplication.prefsEditor.putString("token", MyApplication.token).commit();
        return phone;
    }

    private static Activity qrTab(String city) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("userInfo", 0).edit().putInt("settingChooseTabIndex", 2).commit();
        MyApplication.prefsEditor.putString("metro_area_defaults", city).commit();
        MyApplication.metroArea = city; // the city kept from an earlier run, as the application reads it at start
        return AppRunner.run(new Intent(app, MainActivity.class), 3000);
    }

    private static Fragment qrFragment(Activity main) {
        for (Fragment f : ((AppCompatActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof WenZhouQrCodePayFragment || f instanceof HeFeiQrCodePayFragment || f instanceof InterflowFragment
                    || f instanceof ZenvoNoFragment || f instanceof AlipayFragment) return f;
        }
        return null;
    }

    private static String texts(Activity main) {
        return AppRunner.texts(qrFragment(main).getView(), new StringBuilder()).toString();
    }

    @Test
    public void explore() throws Exception {
        String phone = login();
        for (String c : new String[] {"wenzhou_metro", "hefei_metro", "shaoxing_metro"}) {
            Activity main = qrTab(c);
            System.out.println("EXPLORE " + c + " " + texts(main));
        }
        Backend.bindCard(phone);
        for (String c : new String[] {"wenzhou_metro", "hefei_metro", "shaoxing_metro"}) {
            Activity main = qrTab(c);
            System.out.println("EXPLORE2 " + c + " " + texts(main));
        }
    }
}
