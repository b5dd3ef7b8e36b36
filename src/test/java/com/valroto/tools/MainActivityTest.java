/*
 * Checks the main screen: its two tool tabs, the page it opens on, favourites, the permission and
 * root check, the update prompt driven by the web page's title, the settings screen and the root
 * shell. Remembered choices are read back from the "updata" preferences through prefs(). The root
 * check and the shell commands run su off the UI thread, so tests either wait with waitFor or use
 * checked(), which joins MainActivity's inner-class threads and then runs the main looper so that
 * whatever those threads posted is shown. setAsking(true) makes su hang for a moment, which lets a
 * test see that nothing happens on the UI thread meanwhile.
 */
package com.valroto.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valroto.tools.utils.TestActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class MainActivityTest extends DeviceTest {
    /**
     * The results passed with these two permissions use 0 for granted and -1 for denied, the
     * values of PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
     */
    static final String[] PERMISSIONS = {"android.permission.MOUNT_UNMOUNT_FILESYSTEMS", "android.permission.WRITE_EXTERNAL_STORAGE"};

    SharedPreferences prefs() {
        return context().getSharedPreferences("updata", Context.MODE_PRIVATE);
    }

    /** Waits for the root check's thread, then runs what it handed to the UI thread. */
    static void checked() throws InterruptedException {
        // Every live thread whose class is nested in MainActivity (its name starts with
        // "...MainActivity$") is joined, so the su call has finished before the looper runs.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(MainActivity.class.getName() + "$")) thread.join();
        }
        // The check's thread hands its dialog to the UI thread, so the main looper must run before
        // dialogWith can find it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherOpensTwoTabsWithTools() {
        MainActivity activity = startMain();
        TabLayout tabs = activity.findViewById(R.id.tl_conversation_title);
        assertEquals(2, tabs.getTabCount());
        assertEquals("收藏", tabs.getTabAt(0).getText());
        assertEquals("全部", tabs.getTabAt(1).getText());
        // The "全部" tab lists eight tools.
        assertEquals(8, toolList(activity, 1).getAdapter().getCount());
        assertTrue(texts(toolList(activity, 1)).contains("ADB WIFI"));
    }

    @Test
    public void opensOnSavedPageAndTapStartsTool() {
        // commit() writes synchronously, so the saved page is in place before the activity reads
        // it.
        prefs().edit().putInt("pageIndex", 1).commit();
        MainActivity activity = startMain();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.vp_content)).getCurrentItem());
        assertEquals(Build.class.getName(), tapTool(activity, "Build.prop编辑").getComponent().getClassName());
    }

    @Test
    public void favouriteShowsInCollectAfterTabSwitch() {
        MainActivity activity = startMain();
        TabLayout tabs = activity.findViewById(R.id.tl_conversation_title);
        ListView all = toolList(activity, 1);
        assertEquals(0, toolList(activity, 0).getAdapter().getCount());
        // A long press on row 2 of "全部" toggles that tool as a favourite; row 2 is the CPU tool.
        all.getOnItemLongClickListener().onItemLongClick(all, null, 2, 2);
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
        // The favourites tab is refreshed only on a tab switch, so both tabs are selected in turn
        // before it is read.
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        assertEquals("CPU", names(toolList(activity, 0)));
        // A second long press on the same row removes the favourite again.
        all.getOnItemLongClickListener().onItemLongClick(all, null, 2, 2);
        tabs.getTabAt(1).select();
        assertEquals(0, toolList(activity, 0).getAdapter().getCount());
    }

    @Test
    public void rootCheckWarnsUntilNotAgain() throws InterruptedException {
        MainActivity activity = startMain();
        // The permission request made at start uses request code 1, which the calls below repeat.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // granted and rooted: a /system that refuses the copy
        assertTrue(new File("/system/fox.txt/fox.txt").mkdirs());
        // the check waits for su off the UI thread
        setAsking(true);
        int shown = ShadowDialog.getShownDialogs().size();
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{0, 0});
        // Right after the result, with su still waiting, no dialog has been added: the check does
        // not block the UI thread.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        setAsking(false);
        checked();
        clickText(dialogWith("system分区未解锁"), "确定");
        assertFalse(codeWritableByOthers());
        // denied: root only, which works
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{0, -1});
        checked();
        // dialogWith("root") matches any showing dialog whose text contains "root", so null means
        // no root warning at all.
        assertNull(dialogWith("root"));
        setRooted(false);
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{0, -1});
        checked();
        // 不再提示 stores noAlarm=true, which silences the warning from then on.
        clickText(dialogWith("缺少root权限"), "不再提示");
        assertTrue(prefs().getBoolean("noAlarm", false));
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{0, -1});
        checked();
        // Even unrooted, no warning shows once noAlarm is set.
        assertNull(dialogWith("root"));
    }

    @Test
    public void updateCheckFromPageTitle() {
        MainActivity activity = startMain();
        WebView webView = activity.findViewById(R.id.mainWebView1);
        // The web page's title carries a version; 2.3.1 first brings up the 更新内容 notes, then the
        // update prompt.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "搞机工具箱 2.3.1");
        clickText(dialogWith("更新内容"), "朕已阅");
        // Reading the notes stores 1 under "230info".
        assertEquals(1, prefs().getInt("230info", 0));
        clickText(dialogWith("有新版本可更新"), "忽略");
        // Ignoring 2.3.1 stores 1 under "231", keyed by the version's digits.
        assertEquals(1, prefs().getInt("231", 0));
        int shown = ShadowDialog.getShownDialogs().size();
        // An ignored version and an older one (2.3.0) both bring up no dialog.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "搞机工具箱 2.3.1");
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "搞机工具箱 2.3.0");
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // A newer version that has not been ignored prompts again, and 更新 opens
        // activity.downloadUrl with ACTION_VIEW.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "搞机工具箱 2.4.0");
        clickText(dialogWith("有新版本可更新"), "更新");
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(activity.downloadUrl, download.getDataString());
    }

    @Test
    public void settingsSavesOpeningPage() {
        MainActivity main = startMain();
        main.findViewById(R.id.setting).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The settings screen is given both the current and the last version as extras.
        assertTrue(intent.hasExtra("currentVersion") && intent.hasExtra("lastVersion"));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        assertTrue(texts(settings.getWindow().getDecorView()).contains("当前版本：0"));
        clickText(settings.getWindow().getDecorView(), "打开时显示的页面");
        clickText(dialogWith("打开时显示"), "全部");
        // Choosing "全部" stores its tab index, 1, as the opening page.
        assertEquals(1, prefs().getInt("pageIndex", 0));
        clickText(settings.getWindow().getDecorView(), "快捷方式");
        assertEquals(ShortcutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rootShellShowsOutputOrError() {
        MainActivity main = startMain();
        main.findViewById(R.id.tv_title).performClick();
        TestActivity shell = Robolectric.buildActivity(TestActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) shell.findViewById(R.id.editText)).setText("echo hello; id -u");
        TextView output = shell.findViewById(R.id.textView);
        // the command waits for su off the UI thread
        setAsking(true);
        shell.findViewById(R.id.button).performClick();
        // While su waits, the output stays empty: the command does not run on the UI thread.
        assertEquals("", output.getText().toString());
        setAsking(false);
        // "id -u" prints 0 under root, so the expected output is the echo line followed by 0.
        assertTrue(waitFor(() -> output.getText().toString().equals("hello\n0\n")));
        setRooted(false);
        shell.findViewById(R.id.button).performClick();
        // Without root the output reads "error" instead.
        assertTrue(waitFor(() -> output.getText().toString().equals("error")));
    }
}
