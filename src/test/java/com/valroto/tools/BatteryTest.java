/*
 * Robolectric tests of the battery manager's three pager pages. Before each test, the hardware
 * property is set to qcom and a sticky battery broadcast reports level 40 of 100 with status 2,
 * the framework's charging status. The tests cover the monitor text, setting and resetting the
 * level through root shell calls, and the step-by-step fake charge. They also check that closing
 * the activity unregisters both receivers and stops the charge ticks.
 */
package com.valroto.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class BatteryTest extends DeviceTest {
    ActivityController<BatteryManagerActivity> controller;

    @Before
    public void open() {
        ShadowSystemProperties.override("ro.hardware", "qcom");
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra("level", 40).putExtra("scale", 100).putExtra("status", 2);
        // A sticky broadcast is delivered at once to any receiver registered later, so the pages
        // see this state as soon as they listen.
        context().sendStickyBroadcast(battery);
        controller = openTool(BatteryManagerActivity.class, "电池管理");
    }

    @After
    public void close() {
        // Some tests destroy the activity themselves, and destroying it a second time is avoided
        // here.
        if (!controller.get().isDestroyed()) controller.destroy();
    }

    View page(int position) {
        // FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>, which lets
        // the test reach page 0 (monitor), page 1 (level setter) and page 2 (fast charge).
        return controller.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_content + ":" + position).getView();
    }

    /**
     * Polls until the call, with its trailing newline, shows in the log after from, then returns
     * the log's new length so the next check starts past it. A failed wait fails the test with the
     * call as its message.
     */
    int newCalls(int from, String call) {
        assertTrue(call, waitFor(() -> calls().substring(from).contains(call + "\n")));
        return calls().length();
    }

    @Test
    public void monitorShowsCharging() {
        assertTrue(waitFor(() -> text(page(0), R.id.tv_info).contains("状态：充电中")));
        String info = text(page(0), R.id.tv_info);
        assertTrue(info, info.contains("充电电流：1500mA\n充电电压：4200mV\n"));
        assertTrue(info, info.contains("当前电量：40%\n预计"));
        assertTrue(info, info.endsWith("后充满（仅供参考）"));
        assertEquals("+1500mA", text(page(0), R.id.tv_A));
    }

    @Test
    public void levelSetRefusedAndReset() {
        View change = page(1);
        assertEquals("当前电量：40%", text(change, R.id.batterynow));
        int from = calls().length();
        ((EditText) change.findViewById(R.id.batteryEditText1)).setText("55");
        change.findViewById(R.id.bt_ok).performClick();
        assertEquals("已设置", ShadowToast.getTextOfLatestToast());
        from = newCalls(from, "dumpsys battery set level 55");
        ((EditText) change.findViewById(R.id.batteryEditText1)).setText("0");
        // 0 here, and an empty field next, are both refused with the same toast.
        change.findViewById(R.id.bt_ok).performClick();
        assertEquals("骚年，不要轻易作死啊。", ShadowToast.getTextOfLatestToast());
        // Clearing the toast first makes the next assertion prove that the empty field raised the
        // toast again.
        ShadowToast.reset();
        ((EditText) change.findViewById(R.id.batteryEditText1)).setText("");
        change.findViewById(R.id.bt_ok).performClick();
        assertEquals("骚年，不要轻易作死啊。", ShadowToast.getTextOfLatestToast());
        change.findViewById(R.id.iv_reset).performClick();
        assertEquals("已恢复", ShadowToast.getTextOfLatestToast());
        newCalls(from, "dumpsys battery reset");
        // Without root, reset shows the missing-root toast instead of 已恢复.
        setRooted(false);
        change.findViewById(R.id.iv_reset).performClick();
        assertEquals("缺少root权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uiFastChargeRaisesLevelUntilOff() {
        View fast = page(2);
        int from = calls().length();
        // each tick waits for su off the UI thread
        setAsking(true);
        fast.findViewById(R.id.tv_state).performClick();
        assertEquals("ON", text(fast, R.id.tv_state));
        // While su is still asking, the state already reads ON but the first step must not have
        // run.
        assertFalse(calls().substring(from).contains("dumpsys battery set level 41"));
        setAsking(false);
        from = newCalls(from, "dumpsys battery set level 41");
        // Advancing the main looper by one second lets the next tick run, which raises the level
        // from 41 to 42.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        from = newCalls(from, "dumpsys battery set level 42");
        fast.findViewById(R.id.tv_state).performClick();
        assertEquals("OFF", text(fast, R.id.tv_state));
        newCalls(from, "dumpsys battery reset");
    }

    @Test
    public void leavingReleasesReceiversAndSimulation() {
        page(2).findViewById(R.id.tv_state).performClick();
        UiChargeFragment fast = (UiChargeFragment) controller.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_content + ":2");
        // After destroy, no receiver for ACTION_BATTERY_CHANGED may be of either fragment's
        // receiver type.
        controller.destroy();
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED))) {
            Class<?> type = receiver.getClass();
            assertTrue(type.getName(), type != BatteryChangeFragment.BatteryReceiver.class && type != UiChargeFragment.ChargeReceiver.class);
        }
        // The level is read after destroy, and three seconds of looper time must leave it
        // unchanged, showing that no tick still runs.
        int level = fast.batteryLevel;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(level, fast.batteryLevel);
    }
}
