/*
 * Robolectric test of the build.prop editor against a fake device file system. The first visit
 * must back up /system/build.prop to build.prop.fox and show its text. Saving must go through
 * /sdcard/build.prop into /system and offer a reboot. A second visit must leave the backup alone,
 * and restore must bring it back. A failed /sdcard write, or missing root, must leave /system
 * unchanged.
 */
package com.valroto.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class BuildTest extends DeviceTest {

    @Test
    public void backupEditSaveRestoreAndReboot() {
        String original = readFile("/system/build.prop");
        Build activity = openTool(Build.class, "Build.prop编辑").get();
        assertEquals("build.prop已备份", ShadowToast.getTextOfLatestToast());
        assertEquals(original, readFile("/system/build.prop.fox"));
        EditText editor = activity.findViewById(R.id.buildEditText1);
        assertEquals(original, editor.getText().toString());
        assertFalse(codeWritableByOthers());

        editor.setText("ro.sf.lcd_density=320\n");
        clickText(activity.getWindow().getDecorView(), "保存");
        assertEquals("ro.sf.lcd_density=320\n", readFile("/sdcard/build.prop"));
        assertEquals("ro.sf.lcd_density=320\n", readFile("/system/build.prop"));
        clickText(dialogWith("是否立即重启"), "立即重启");
        assertTrue(calls().contains("reboot\n"));

        // a second visit keeps the first backup
        ShadowToast.reset();
        Build again = openTool(Build.class, "Build.prop编辑").get();
        // No toast on the second visit shows that the backup step was skipped because a backup
        // already exists.
        assertEquals(null, ShadowToast.getLatestToast());
        assertEquals(original, readFile("/system/build.prop.fox"));
        clickText(again.getWindow().getDecorView(), "恢复备份");
        assertEquals("已恢复", ShadowToast.getTextOfLatestToast());
        assertEquals(original, readFile("/system/build.prop"));
        assertEquals(original, ((EditText) again.findViewById(R.id.buildEditText1)).getText().toString());
        assertTrue(dialogWith("是否立即重启") != null);

        // the edited text cannot be written to /sdcard: nothing is copied into /system
        assertTrue(new File("/sdcard/build.prop").delete() && new File("/sdcard/build.prop").mkdir());
        ((EditText) again.findViewById(R.id.buildEditText1)).setText("ro.sf.lcd_density=480\n");
        // With a directory standing at /sdcard/build.prop, writing the edited text fails, so the
        // save stops before touching /system.
        clickText(again.getWindow().getDecorView(), "保存");
        assertEquals("错误！", ShadowToast.getTextOfLatestToast());
        assertEquals(original, readFile("/system/build.prop"));
        // Removed again so the directory does not stay behind in the fake file system.
        assertTrue(new File("/sdcard/build.prop").delete());

        // Without root, save and restore fail with different toasts: save names root or the system
        // partition, while restore shows the generic 错误！.
        setRooted(false);
        clickText(again.getWindow().getDecorView(), "保存");
        assertEquals("缺少root权限或system分区未解锁", ShadowToast.getTextOfLatestToast());
        clickText(again.getWindow().getDecorView(), "恢复备份");
        assertEquals("错误！", ShadowToast.getTextOfLatestToast());
    }
}
