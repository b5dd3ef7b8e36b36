/*
 * Covers three smaller tools: the location tool, which shows a toast and sends a fixed `geo fix`
 * to the device; the shortcut settings, which save dynamic shortcuts only within the
 * ShortcutManager's per-activity limit and show the saved ones again when reopened; and the screen
 * rotation tool, which starts ChangeOrientationService so that it adds an overlay window asking
 * for the chosen orientation. The location and rotation tools are opened through the main screen's
 * tool list, while the shortcut screen is built directly.
 */
package com.valroto.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmallToolsTest extends DeviceTest {

    @Test
    public void locationRunsGeoFix() {
        LocationActivity activity = openTool(LocationActivity.class, "虚拟定位").get();
        activity.findViewById(R.id.button).performClick();
        // The toast is checked at once after the click, while the command itself is awaited, since
        // it reaches the device log later.
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(() -> calls().contains("geo fix 116.813752 39.820015\n")));
    }

    @Test
    public void shortcutsSaveWithinLimitAndRestore() {
        ShortcutManager manager = context().getSystemService(ShortcutManager.class);
        // The limit is set to 3, so four switches exceed it and three fit exactly.
        shadowOf(manager).setMaxShortcutCountPerActivity(3);
        ShortcutActivity activity = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
        ((Switch) activity.findViewById(R.id.sw_build)).setChecked(true);
        ((Switch) activity.findViewById(R.id.sw_dpi)).setChecked(true);
        ((Switch) activity.findViewById(R.id.sw_cpu)).setChecked(true);
        ((Switch) activity.findViewById(R.id.sw_wifi)).setChecked(true);
        activity.findViewById(R.id.bt_save).performClick();
        // Going over the limit shows the limit in a toast.
        assertEquals("最多允许添加3个", ShadowToast.getTextOfLatestToast());
        // Nothing is saved when the choice is too large, not even the first three.
        assertTrue(manager.getDynamicShortcuts().isEmpty());
        ((Switch) activity.findViewById(R.id.sw_wifi)).setChecked(false);
        activity.findViewById(R.id.bt_save).performClick();
        // A save within the limit closes the screen.
        assertTrue(activity.isFinishing());
        Map<String, ShortcutInfo> saved = new HashMap<>();
        // Shortcuts are keyed by id so that each can be checked whatever order the manager returns
        // them in.
        for (ShortcutInfo info : manager.getDynamicShortcuts()) saved.put(info.getId(), info);
        assertEquals(3, saved.size());
        assertEquals(Build.class.getName(), saved.get("build").getIntent().getComponent().getClassName());
        assertTrue(saved.containsKey("dpi"));
        assertEquals(Cpu.class.getName(), saved.get("cpu").getIntent().getComponent().getClassName());
        assertEquals("CPU", saved.get("cpu").getShortLabel());

        ShortcutActivity again = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
        // A new instance shows the three saved shortcuts switched on and wifi switched off.
        assertTrue(((Switch) again.findViewById(R.id.sw_build)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.sw_dpi)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.sw_cpu)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.sw_wifi)).isChecked());
        again.findViewById(R.id.iv_help).performClick();
        // The help button shows the shortcut_explain text in a dialog.
        assertNotNull(dialogWith(again.getString(R.string.shortcut_explain)));
    }

    @Test
    public void screenOrientationServiceAddsOverlay() {
        ScreenActivity activity = openTool(ScreenActivity.class, "屏幕旋转").get();
        clickText(activity.getWindow().getDecorView(), "横屏");
        // Robolectric only records startService, so the test builds and starts the service itself
        // from the recorded intent.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(ChangeOrientationService.class.getName(), started.getComponent().getClassName());
        ChangeOrientationService service = Robolectric.buildService(ChangeOrientationService.class, started).create().startCommand(0, 1).get();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(android.content.Context.WINDOW_SERVICE))).getViews();
        // The newest view added to the window manager is taken as the service's overlay.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) views.get(views.size() - 1).getLayoutParams();
        // 0 is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, matching the "横屏" choice.
        assertEquals(0, params.screenOrientation);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
    }
}
