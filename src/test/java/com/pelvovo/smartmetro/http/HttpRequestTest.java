/*
 * Tests how HttpRequest reports back-end answers to its callback. The answer may be data on
 * success, the HTTP status on failure, or code 4123, which also clears the stored token. Each
 * request is waited on by polling until its callback fires.
 */
package com.pelvovo.smartmetro.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.Backend;
import com.pelvovo.smartmetro.AppRunner;
import com.pelvovo.smartmetro.application.MyApplication;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the one HTTP helper hands on the back end's answers: Data on Code 200, errors and the forced log out. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    /**
     * Filled by the callbacks; a new list per test, since JUnit builds a new instance for each
     * test.
     */
    private final List<Object> results = new ArrayList<>();

    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    private Object send(HttpRequest request) {
        // Success adds the data and failure adds the code, so one list holds either kind.
        request.send(new HttpRequest.ResponseCallback() {
            public void onSuccess(Object data) {
                results.add(data);
            }

            public void onFailure(int code, String msg) {
                results.add(code);
            }
        });
        // Up to 100 waits of 100 ms, about 10 s, until the callback has added something.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            AppRunner.idle(100);
        }
        // Throws IndexOutOfBoundsException if no callback came in time.
        return results.remove(0);
    }

    @Test
    public void code200HandsOnData() {
        Object data = send(new HttpRequest(RuntimeEnvironment.getApplication()).url("https://api.service.example/Api/Stations/Dict").get());
        assertTrue(data.toString().length() > 2);
    }

    @Test
    public void code4123LogsOut() {
        // The stale token is put in both the static field and the preferences, so withAuth sends
        // it and both can be checked after.
        MyApplication.token = "stale";
        MyApplication.editor.putString("token", "stale").commit();
        Object code = send(new HttpRequest(RuntimeEnvironment.getApplication()).url("https://userapi.transit.example/app/user/person/profile").withAuth().get());
        assertEquals(4123, code);
        assertEquals("", MyApplication.token);
        assertEquals("", MyApplication.preferences.getString("token", ""));
    }

    @Test
    public void httpErrorGivesItsStatus() {
        // A missing file comes through onFailure with its HTTP status.
        assertEquals(404, send(new HttpRequest(RuntimeEnvironment.getApplication()).url("https://app.transit.example/json/none.json").get()));
    }
}
