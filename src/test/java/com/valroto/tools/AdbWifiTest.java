/*
 * Robolectric test of the ADB over Wi-Fi tool, using DeviceTest helpers to open a tool, read the
 * logged shell calls, poll conditions and read view text. It checks four things. Opening turns TCP
 * ADB on and shows an adb connect address. Copy puts that address on the clipboard. Tapping the
 * status icon turns TCP off and blocks copying. With ifconfig removed, the tool reports no Wi-Fi
 * and turns TCP off.
 */
package com.valroto.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AdbWifiTest extends DeviceTest {

    @Test
    public void turnsOnShowsAddressCopiesAndTurnsOff() throws IOException {
        AdbWifiActivity activity = openTool(AdbWifiActivity.class, "ADB WIFI").get();
        String address = text(activity.getWindow().getDecorView(), R.id.tv_address);
        // The address must be four dotted number groups on port 5555, the same port the setprop
        // call sets.
        assertTrue(address, address.matches("adb connect \\d+\\.\\d+\\.\\d+\\.\\d+:5555"));
        // Polled with waitFor until the call appears, so the check does not depend on when the
        // shell command runs.
        assertTrue(waitFor(() -> calls().contains("setprop service.adb.tcp.port 5555\n")));

        activity.findViewById(R.id.tv_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(address, clipboard.getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.iv_status).performClick();
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.tv_address));
        assertEquals("点击上面的图标开启", text(activity.getWindow().getDecorView(), R.id.tv_tip));
        assertTrue(waitFor(() -> calls().contains("setprop service.adb.tcp.port -1\n")));
        activity.findViewById(R.id.tv_copy).performClick();
        assertEquals("请先开启", ShadowToast.getTextOfLatestToast());

        // no Wi-Fi address: ADB over TCP is turned off again, not only shown as off
        Path ifconfig = Paths.get(DEVICE, "bin", "ifconfig");
        Files.delete(ifconfig);
        try {
            // Only calls made after this point are checked, by cutting the log at its current
            // length.
            int from = calls().length();
            AdbWifiActivity offline = openTool(AdbWifiActivity.class, "ADB WIFI").get();
            assertEquals("error:请检查是否已连接Wi-Fi", text(offline.getWindow().getDecorView(), R.id.tv_address));
            assertEquals("点击上面的图标开启", text(offline.getWindow().getDecorView(), R.id.tv_tip));
            assertTrue(calls().substring(from).endsWith("setprop service.adb.tcp.port -1\nstop adbd\nstart adbd\n"));
        } finally {
            // Recreates ifconfig as a relative symlink to android-command in the same directory,
            // so later tests find the same fake device.
            Files.createSymbolicLink(ifconfig, Paths.get("android-command"));
        }
    }
}
