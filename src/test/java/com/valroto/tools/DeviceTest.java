package com.valroto.tools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.Map;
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
        setAsking(false);
    }

    static void setRooted(boolean rooted) {
        File file = new File(DEVICE, "unrooted");
        if (rooted) file.delete(); else assertTrue(writeFile(file.getPath(), ""));
    }

    /** While asking, su waits up to 5 s before it runs, as while a root manager asks the user. */
    static void setAsking(boolean asking) {
        File file = new File(DEVICE, "asking");
        if (asking) assertTrue(writeFile(file.getPath(), "")); else file.delete();
    }

    /** Whether other apps could write the app's own package file. */
    static boolean codeWritableByOthers() {
        try {
            return Files.getPosixFilePermissions(Paths.get(context().getPackageCodePath())).contains(PosixFilePermission.OTHERS_WRITE);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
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

    static String text(View root, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent launcher() {
        return context().getPackageManager().getLaunchIntentForPackage("com.valroto.tools");
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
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

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
    }

    /** The tool list of a main-screen tab: 0 "收藏", 1 "全部". */
    static ListView toolList(MainActivity main, int tab) {
        return (ListView) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_content + ":" + tab).getView();
    }

    /** Taps the tool with this label in "全部"; returns the intent that the tap starts. */
    static Intent tapTool(MainActivity main, String label) {
        ListView list = toolList(main, 1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("name"))) {
                list.performItemClick(null, i, i);
                return shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError("no tool " + label);
    }

    /** Opens the tool as a user does: the launcher, then a tap on the tool in "全部". */
    static <T extends Activity> ActivityController<T> openTool(Class<T> tool, String label) {
        return Robolectric.buildActivity(tool, tapTool(startMain(), label)).setup();
    }

    /** Clicks the view under root whose text is the given one. */
    static void clickText(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no view shows " + text);
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The root view of the newest showing dialog that shows this text, or null. */
    static View dialogWith(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) return dialog.getWindow().getDecorView();
        }
        return null;
    }

    /** The name shown in each row of a tool list. */
    static String names(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(((Map<?, ?>) list.getAdapter().getItem(i)).get("name")).append(' ');
        return sb.toString().trim();
    }
}
