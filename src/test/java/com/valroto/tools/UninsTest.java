/*
 * Checks the app manager tool against five apps registered with Robolectric's package manager,
 * each with an apk file in the device folder and a line in the device's package list. Preferences
 * mark one app as a favourite ("collectApp") and one as hidden ("hidenum" count, "hidenum1" name).
 * Tabs are read through their ViewPager fragment tags; act() opens an app's action menu from the
 * "全部应用" tab, picks an action and waits for the result toast, and the tests then check which pm
 * commands, files or intents came out.
 */
package com.valroto.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valroto.tools.module.AppInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UninsTest extends DeviceTest {
    Unins unins;

    /**
     * The apk file is written to sourceDir so that actions which copy or delete it have a real
     * file to work on.
     */
    static void install(String packageName, int flags, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        info.applicationInfo.enabled = enabled;
        info.applicationInfo.sourceDir = DEVICE + "/" + packageName + ".apk";
        assertTrue(writeFile(info.applicationInfo.sourceDir, "apk"));
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    @Before
    public void open() {
        install("com.example.user", 0, true);
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM, true);
        install("com.example.frozen", 0, false);
        install("com.example.favourite", 0, true);
        install("com.example.hidden", 0, false);
        // The device reads its package list from this file, one name per line.
        assertTrue(writeFile(DEVICE + "/packages", "com.example.user\ncom.example.system\ncom.example.frozen\n"
                + "com.example.favourite\ncom.example.hidden\n"));
        context().getSharedPreferences("updata", Context.MODE_PRIVATE).edit().putString("collectApp", "com.example.favourite").commit();
        context().getSharedPreferences("data", Context.MODE_PRIVATE).edit().putInt("hidenum", 1).putString("hidenum1", "com.example.hidden").commit();
        unins = openTool(Unins.class, "应用管理").get();
        // The load runs off the UI thread; the "全部应用" tab shows 4 apps because the hidden one of
        // the five is left out.
        assertTrue(waitFor(() -> tab(1).getCount() == 4));
    }

    ListAdapter tab(int position) {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its page
        // fragments.
        return ((ListView) unins.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_content + ":" + position).getView()).getAdapter();
    }

    String packages(int position) {
        List<String> names = new ArrayList<>();
        // tab() is read again on each step so the list reflects any reload.
        for (int i = 0; i < tab(position).getCount(); i++) names.add(((AppInfo) tab(position).getItem(i)).getPackageName());
        return String.join(" ", names);
    }

    /** Taps the app in "全部应用" and chooses the action; waits for a toast when one is given. */
    void act(String packageName, String action, String toast) {
        ListView all = (ListView) unins.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_content + ":1").getView();
        int index = 0;
        while (!((AppInfo) tab(1).getItem(index)).getPackageName().equals(packageName)) index++;
        all.performItemClick(null, index, 0);
        // The tap opens a list dialog of actions, taken as the latest alert dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Old toasts are cleared so a toast from an earlier action cannot satisfy the wait.
        ShadowToast.reset();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            if (action.equals(dialog.getListView().getAdapter().getItem(i))) shadowOf(dialog).clickOnItem(i);
        }
        // The action's name is the failure message, to show which step failed.
        if (toast != null) assertTrue(action, waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void tabsGetTheRightApps() {
        // Favourites only; hidden apps are left out of every tab, and tab 2 holds the non-system
        // apps, tab 3 the system one and tab 4 the disabled one that is not hidden.
        assertEquals("com.example.favourite", packages(0));
        assertEquals("com.example.user com.example.system com.example.frozen com.example.favourite", packages(1));
        assertEquals("com.example.user com.example.frozen com.example.favourite", packages(2));
        assertEquals("com.example.system", packages(3));
        assertEquals("com.example.frozen", packages(4));
    }

    @Test
    public void actionsReachTheDevice() {
        // the reload waits for su off the UI thread
        setAsking(true);
        act("com.example.user", "收藏", "操作成功");
        // While su waits the favourites tab still shows the old list: the toast comes first and
        // the reload follows off the UI thread.
        assertEquals("com.example.favourite", packages(0));
        setAsking(false);
        assertTrue(waitFor(() -> packages(0).equals("com.example.user com.example.favourite")));
        act("com.example.favourite", "取消收藏", "操作成功");
        assertTrue(waitFor(() -> packages(0).equals("com.example.user")));
        act("com.example.user", "冻结", "操作成功");
        assertTrue(calls().contains("pm disable com.example.user\n"));
        act("com.example.frozen", "解冻", "操作成功");
        assertTrue(calls().contains("pm enable com.example.frozen\n"));
        act("com.example.user", "重启应用", "操作成功");
        // Restarting an app disables it for the user and enables it again, in that order.
        assertTrue(calls().contains("pm disable-user com.example.user\npm enable com.example.user\n"));
        // A system app is removed with pm uninstall through su.
        act("com.example.system", "卸载", "操作成功");
        assertTrue(calls().contains("pm uninstall com.example.system\n"));
        // A user app is not removed by command: its uninstall opens the system uninstall screen
        // (ACTION_DELETE) and shows no toast.
        act("com.example.user", "卸载", null);
        Intent delete = shadowOf(unins).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.user", delete.getDataString());

        // Hiding disables and clears the app, deletes its apk, and raises the hidden count from 1
        // to 2.
        act("com.example.favourite", "隐藏", "操作成功");
        assertTrue(calls().contains("pm disable com.example.favourite\npm clear com.example.favourite\n"));
        assertTrue(!new File(DEVICE + "/com.example.favourite.apk").exists());
        assertEquals(2, unins.getSharedPreferences("data", 0).getInt("hidenum", 0));

        // Moving to system apps copies the apk into /system/app and then offers a reboot.
        act("com.example.user", "移动到系统应用", null);
        assertTrue(waitFor(() -> dialogWith("是否立即重启") != null));
        assertTrue(new File("/system/app/com.example.user.apk").exists());
        clickText(dialogWith("是否立即重启"), "立即重启");
        // 立即重启 makes reboot the last command sent.
        assertTrue(calls().endsWith("reboot\n"));
    }

    @Test
    public void failuresShowErrorOrSystemUninstallScreen() {
        // Without root every su command fails.
        setRooted(false);
        act("com.example.user", "冻结", "操作失败");
        act("com.example.system", "卸载", null);
        // Each getNextStartedActivity call takes one intent off the queue, so the loop keeps
        // taking them until the system uninstall screen for the system app shows up.
        assertTrue(waitFor(() -> {
            Intent next = shadowOf(unins).getNextStartedActivity();
            return next != null && "package:com.example.system".equals(next.getDataString());
        }));
    }
}
