package com.valroto.tools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** Runs a test class on the device stand-in (stubs/jvm/bin/java) and gives it the device's state. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTest {
    static final String DEVICE = System.getenv("DEVICE");

    @BeforeClass
    public static void onTheDevice() throws Exception {
        assertTrue("not inside the device stand-in: run through Surefire",
                new String(Files.readAllBytes(Paths.get("/proc/self/mountinfo"))).contains(" /sys/devices/system/cpu "));
    }

    @Before
    public void rooted() {
        setRooted(true);
    }

    static void setRooted(boolean rooted) {
        File file = new File(DEVICE, "unrooted");
        if (rooted) file.delete(); else assertTrue(writeFile(file.getPath(), ""));
    }

    static boolean writeFile(String path, String text) {
        try {
            Files.write(Paths.get(path), text.getBytes());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static String readFile(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)));
        } catch (Exception e) {
            return "";
        }
    }

    /** The device commands run so far, a line each. */
    static String calls() {
        return readFile(DEVICE + "/calls");
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent launcher() {
        return context().getPackageManager().getLaunchIntentForPackage("com.valroto.tools");
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Every text shown under the view, one a line. */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView && view.isShown()) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }
}
