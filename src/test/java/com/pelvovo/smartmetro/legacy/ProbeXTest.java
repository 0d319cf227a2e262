package com.pelvovo.smartmetro.legacy;

import android.app.Activity;
import android.content.Intent;
import com.pelvovo.smartmetro.AppRunner;
import backend.Backend;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProbeXTest {
    @BeforeClass
    public static void b() { Backend.start(); }

    @Test
    public void probe() throws Exception {
        for (String c : System.getProperty("screens").split(",")) {
            try {
                Intent i = new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.pelvovo.smartmetro." + c);
                Activity a = AppRunner.run(i, 1500);
                System.out.println("PROBE OK " + c + " -> " + a.getClass().getSimpleName() + "\n" + AppRunner.texts(a.getWindow().getDecorView(), new StringBuilder()));
            } catch (Throwable t) {
                System.out.println("PROBE FAIL " + c + ": " + t);
                Throwable x = t; while (x.getCause() != null) x = x.getCause();
                for (StackTraceElement e : x.getStackTrace()) if (e.getClassName().contains("smartmetro")) System.out.println("   at " + e);
                System.out.println("   root " + x);
            }
        }
    }
}
