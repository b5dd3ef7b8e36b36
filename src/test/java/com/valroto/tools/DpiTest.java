/*
 * Drives the DPI tool as a user reaches it, through the "DPI修改" row of the main screen, and checks
 * which `wm density` commands reach the device log read by calls(). Setting a value starts a
 * countdown, during which the static RepeatTimer.running is true; confirming in the countdown
 * dialog keeps the density, and letting it run out sends `wm density reset`. Most checks record
 * calls().length() before an action and search only the text after it, so commands from earlier
 * steps are not matched. The quick-value list is checked both on screen and through the "dpi"
 * entry of the "updata" preferences.
 */
package com.valroto.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.valroto.tools.utils.RepeatTimer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DpiTest extends DeviceTest {
    ActivityController<Dpi> controller;
    View screen;

    @Before
    public void open() {
        // RepeatTimer.running is static and outlives a test, so it is cleared first; otherwise a
        // countdown left over from an earlier test would make the first waitFor on it pass at
        // once.
        RepeatTimer.running = false;
        controller = openTool(Dpi.class, "DPI修改");
        screen = controller.get().getWindow().getDecorView();
    }

    /** Types the value, taps 确定, and waits for the device to get `wm density value`. */
    boolean set(String value) {
        ((EditText) screen.findViewById(R.id.dpiEditText1)).setText(value);
        // Only commands logged after this offset count, so setting a value already set earlier
        // still needs a new `wm density` line.
        int before = calls().length();
        clickText(screen, "确定");
        // The trailing newline keeps, for example, "wm density 32" from matching a logged "wm
        // density 320".
        return waitFor(() -> calls().substring(before).contains("wm density " + value + "\n"));
    }

    @Test
    public void setInRangeAndConfirm() {
        // The screen starts by showing the device's current density, 160.
        assertEquals("当前值:160", text(screen, R.id.dpinow));
        assertTrue(set("320"));
        // Applying a density must leave the app's own package file without write access for
        // others.
        assertFalse(codeWritableByOthers());
        assertTrue(waitFor(() -> RepeatTimer.running));
        // Leaving and returning to the screen during the countdown must not lose the countdown
        // dialog looked up below.
        controller.pause().resume();
        // back again during the countdown: confirming still keeps the density
        controller.pause().resume();
        clickText(dialogWith("10秒后将恢复成默认值"), "确定修改");
        // Confirming stops the countdown at once, before any reset could be sent.
        assertFalse(RepeatTimer.running);
        int confirmed = calls().length();
        // This waitFor runs its full 15 seconds and must return false: no reset may follow a
        // confirmed density.
        assertFalse(waitFor(() -> calls().substring(confirmed).contains("wm density reset")));

        // The whole log is kept so that plain equality proves an empty value sends no command at
        // all.
        String before = calls();
        ((EditText) screen.findViewById(R.id.dpiEditText1)).setText("");
        clickText(screen, "确定");
        assertEquals(before, calls());

        clickText(screen, "重置");
        // 重置 sends the reset right away, without the countdown.
        assertTrue(waitFor(() -> calls().substring(before.length()).contains("wm density reset\n")));
    }

    @Test
    public void outOfRangeAsksFirstAndTimeoutReverts() {
        ((EditText) screen.findViewById(R.id.dpiEditText1)).setText("800");
        clickText(screen, "确定");
        // Checked without waiting: an out-of-range value sends nothing until the warning dialog is
        // answered.
        assertFalse(calls().contains("wm density 800"));
        int before = calls().length();
        clickText(dialogWith("你输入的dpi值过大或者过小"), "继续");
        assertTrue(waitFor(() -> calls().substring(before).contains("wm density 800\n")));
        assertTrue(waitFor(() -> RepeatTimer.running));
        controller.pause().resume();
        // The countdown dialog is still there after the screen is paused and resumed.
        assertTrue(dialogWith("10秒后将恢复成默认值") != null);
        // Without a confirmation the countdown ends by itself, and the reset checked next follows
        // it.
        assertTrue(waitFor(() -> !RepeatTimer.running));
        assertTrue(waitFor(() -> calls().substring(before).contains("wm density reset\n")));
    }

    @Test
    public void quickListAddDeleteApplyKept() {
        clickText(screen, "快捷设置");
        View list = dialogWith("快捷设置");
        ListView values = list.findViewById(R.id.rv_dialog);
        // The list starts with six preset values.
        assertEquals(6, values.getAdapter().getCount());
        list.findViewById(R.id.iv_add_item).performClick();
        View input = dialogWith("取消");
        ((EditText) input.findViewById(R.id.et_input)).setText("500");
        input.findViewById(R.id.bt_ok).performClick();
        String saved = context().getSharedPreferences("updata", Context.MODE_PRIVATE).getString("dpi", "");
        // After adding 500 the stored string is the six presets plus 500, joined by bare commas.
        assertEquals("280,320,360,400,440,480,500", saved);
        values.getAdapter().getView(0, null, values).findViewById(R.id.tv_delete).performClick();
        saved = context().getSharedPreferences("updata", Context.MODE_PRIVATE).getString("dpi", "");
        // After deleting row 0 (280) the stored string uses ", " between values, as this assertion
        // pins down.
        assertEquals("320, 360, 400, 440, 480, 500", saved);
        int before = calls().length();
        // With 280 gone, row 1 holds 360, so tapping its value must send `wm density 360`.
        values.getAdapter().getView(1, null, values).findViewById(R.id.tv_value).performClick();
        assertTrue(waitFor(() -> calls().substring(before).contains("wm density 360\n")));

        // Destroying and reopening the tool shows what the list kept in preferences.
        controller.destroy();
        open();
        clickText(screen, "快捷设置");
        values = dialogWith("快捷设置").findViewById(R.id.rv_dialog);
        assertEquals(6, values.getAdapter().getCount());
        // Item 5 comes back as " 500", with the space that follows each comma in the stored
        // string.
        assertEquals(" 500", values.getAdapter().getItem(5));
        int now = calls().length();
        values.getAdapter().getView(5, null, values).findViewById(R.id.tv_value).performClick();
        assertTrue(waitFor(() -> calls().substring(now).contains("wm density 500\n")));

        // a blank entry added by mistake is refused when tapped
        list = dialogWith("快捷设置");
        list.findViewById(R.id.iv_add_item).performClick();
        dialogWith("取消").findViewById(R.id.bt_ok).performClick();
        // The blank entry just added sits after the six others, at index 6; tapping it sends
        // nothing and only shows the failure toast.
        values.getAdapter().getView(6, null, values).findViewById(R.id.tv_value).performClick();
        assertEquals("操作失败", ShadowToast.getTextOfLatestToast());

        // every entry deleted stays an empty list
        while (values.getAdapter().getCount() > 0) values.getAdapter().getView(0, null, values).findViewById(R.id.tv_delete).performClick();
        // A fully emptied list must reopen with zero rows rather than falling back to the six
        // presets.
        controller.destroy();
        open();
        clickText(screen, "快捷设置");
        assertEquals(0, ((ListView) dialogWith("快捷设置").findViewById(R.id.rv_dialog)).getAdapter().getCount());
    }
}
