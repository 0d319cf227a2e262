/*
 * Checks what the application loads at start while no user is logged in: it waits for the static
 * station dictionary to fill from the back end and expects an empty token.
 */
package com.pelvovo.smartmetro.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import backend.Backend;
import com.pelvovo.smartmetro.AppRunner;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Application's start: prefs, token and the station dictionary from the back end. */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    @Test
    public void startLoadsTheStationDictionary() {
        // Polls at most 100 times every 100 ms, 10 s in all, and stops as soon as the dictionary
        // has entries.
        for (int i = 0; i < 100 && MyApplication.stationDict.isEmpty(); i++) {
            AppRunner.idle(100);
        }
        assertFalse(MyApplication.stationDict.isEmpty());
        assertEquals("", MyApplication.token);
    }
}
