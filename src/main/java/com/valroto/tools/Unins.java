/*
 * Lists installed packages in five tabbed lists (favourites, all, user, system, disabled) and runs
 * root shell commands through su to uninstall, disable, hide or move packages. Each action runs on
 * a background thread and reports progress to the static handler by an integer code. The handler
 * shows or hides the shared loading dialog, shows toasts, rescans through AppScanner on code 3, or
 * offers a reboot on code 4. AppScanner fills the five lists the activity owns, then hands them to
 * the fragments through showApps on the UI thread. The static fields are shared by the activity,
 * the worker threads and the handler, and are assigned in onCreate.
 */
package com.valroto.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.valroto.tools.module.AppInfo;
import com.valroto.tools.utils.CustomDialog;
import com.valroto.tools.utils.DialogUtils;
import com.valroto.tools.utils.ShellUtils;
import com.valroto.tools.utils.ToastUtils;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Unins extends android.support.v4.app.FragmentActivity {
    /**
     * Assigned at the end of onCreate. The handler, uninstall, hideApp and the reboot dialog all
     * read it as their Context.
     */
    public static Unins instance;
    /**
     * Highest numbered "hidenum" slot in the "data" preferences. It is loaded in onCreate and
     * raised by hideApp, and loadApps checks slots 1 through this value.
     */
    public static int hiddenCount = 0;
    public static AppScanner appScanner;
    /**
     * Created in onCreate and made non-cancelable. Code 1 shows it, and codes 0, 2, 3 and 4
     * dismiss it.
     */
    public static CustomDialog loadingDialog;
    // 0: hide loading, 1: show loading, 2: failure, 3: success and reload, 4: ask for reboot
    @SuppressLint("HandlerLeak")
    public static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Worker threads post these codes through DialogUtils.sendCode. Any other code matches
            // no case and only reaches super.
            switch (message.what) {
                case 1:
                    DialogUtils.showLoadingDialog(Unins.instance, Unins.loadingDialog);
                    break;
                case 0:
                    Unins.dismissLoading();
                    break;
                case 2:
                    Unins.dismissLoading();
                    ToastUtils.showErrorToast(Unins.instance);
                    break;
                // Success rescans every package, so all tabs reflect the change.
                case 3:
                    Unins.dismissLoading();
                    ToastUtils.showSuccessToast(Unins.instance);
                    // The scan runs su, so it stays off the UI thread, as in onCreate.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Unins.appScanner.loadApps();
                        }
                    }).start();
                    break;
                case 4:
                    Unins.dismissLoading();
                    Unins.showRebootDialog();
                    break;
            }
            super.handleMessage(message);
        }
    };
    TabLayout tabLayout;
    ViewPager viewPager;
    AppInfo currentApp;
    /**
     * Disabled package names joined with '#', rebuilt by each scan; for example two disabled
     * packages give "#com.a#com.b".
     */
    String frozenPackages = "";
    /**
     * The five lists are cleared and refilled by loadApps, and one AppInfo can sit in several of
     * them at once.
     */
    List<AppInfo> allApps = new ArrayList<>();
    List<AppInfo> collectedApps = new ArrayList<>();
    List<AppInfo> userApps = new ArrayList<>();
    List<AppInfo> systemApps = new ArrayList<>();
    List<AppInfo> frozenApps = new ArrayList<>();
    /**
     * Parallel to titles: titles[i] labels fragments[i]. showApps relies on the order collect,
     * all, user, system, ice.
     */
    private List<AppListFragment> fragments = new ArrayList<>();
    private List<AppInfo> appList = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();

    /**
     * Opens the system uninstall confirmation for a "package:" URI such as
     * package:com.example.app. The user decides, and the list is not rescanned afterwards.
     */
    public static void uninstall(String packageName) {
        Uri fromParts = Uri.fromParts("package", packageName, null);
        Intent intent = new Intent(Intent.ACTION_DELETE, fromParts);
        instance.startActivity(intent);
    }

    /**
     * Success is judged by the su shell's exit status, which after a bare exit is that of the last
     * command before it (the mv). The remount result is not checked. On success this asks for a
     * reboot (code 4) instead of reloading the list.
     */
    public static void moveToSystem(final String codePath, final String apkPath) {
        DialogUtils.sendCode(handler, 1);
        new Thread() {
            @Override
            public void run() {
                try {
                    Process process = Runtime.getRuntime().exec("su");
                    DataOutputStream dataOutputStream = new DataOutputStream(process.getOutputStream());
                    // All commands go into one su shell and run in order: remount of /system,
                    // then the move. The trailing exit lets waitFor() return; without it
                    // the shell waits for more input and the thread never finishes.
                    String moveCommand = "mv " + apkPath + " /system/app/";
                    // Remount runs first so the later mv can write into /system in the same shell.
                    dataOutputStream.writeBytes("mount -o rw,remount /system" + "\n");
                    dataOutputStream.writeBytes(moveCommand + "\n");
                    dataOutputStream.writeBytes("exit\n");
                    dataOutputStream.flush();
                    dataOutputStream.close();
                    // A zero exit means the mv succeeded.
                    if (process.waitFor() == 0) {
                        DialogUtils.sendCode(Unins.handler, 4);
                    } else {
                        DialogUtils.sendCode(Unins.handler, 2);
                    }
                } catch (Exception e) {
                    DialogUtils.sendCode(Unins.handler, 2);
                }
            }
        }.start();
    }

    /**
     * Runs one root command in the background. A zero exit sends code 3 and rescans, and any other
     * result sends code 2.
     */
    public static void runRootCommandAsync(final String command) {
        DialogUtils.sendCode(handler, 1);
        new Thread() {
            @Override
            public void run() {
                if (Unins.runRootCommand(command)) {
                    DialogUtils.sendCode(Unins.handler, 3);
                } else {
                    DialogUtils.sendCode(Unins.handler, 2);
                }
            }
        }.start();
    }

    /**
     * Tries a root pm uninstall after remounting /system. On a nonzero exit or an exception it
     * hides the loading dialog and falls back to the user-confirmed uninstall screen.
     */
    public static void uninstallSystemApp(final String codePath, final String packageName) {
        DialogUtils.sendCode(handler, 1);
        new Thread() {
            @Override
            public void run() {
                try {
                    Process process = Runtime.getRuntime().exec("su");
                    DataOutputStream dataOutputStream = new DataOutputStream(process.getOutputStream());
                    String uninstallCommand = "pm uninstall " + packageName;
                    dataOutputStream.writeBytes("mount -o rw,remount /system" + "\n");
                    dataOutputStream.writeBytes(uninstallCommand + "\n");
                    dataOutputStream.writeBytes("exit\n");
                    dataOutputStream.flush();
                    dataOutputStream.close();
                    // Zero exit: the package is gone, so rescan.
                    if (process.waitFor() == 0) {
                        DialogUtils.sendCode(Unins.handler, 3);
                    } else {
                        // fall back to the system uninstall screen
                        DialogUtils.sendCode(Unins.handler, 0);
                        Unins.uninstall(packageName);
                    }
                } catch (Exception e) {
                    DialogUtils.sendCode(Unins.handler, 0);
                    Unins.uninstall(packageName);
                }
            }
        }.start();
    }

    /**
     * Writes the command and exit to a fresh su shell and blocks in waitFor until it ends. It
     * returns true only on exit status 0. Any exception, for example su not being present, yields
     * false. Callers run it off the UI thread.
     */
    public static boolean runRootCommand(String command) {
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream dataOutputStream = new DataOutputStream(process.getOutputStream());
            dataOutputStream.writeBytes(command + "\n");
            dataOutputStream.writeBytes("exit\n");
            dataOutputStream.flush();
            dataOutputStream.close();
            if (process.waitFor() == 0) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Remounts /system read-write and deletes path in one su shell. The result is rm's exit
     * status, because the remount's status is not checked separately.
     */
    public static boolean removeFile(String codePath, String path) {
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream dataOutputStream = new DataOutputStream(process.getOutputStream());
            String removeCommand = "rm " + path;
            dataOutputStream.writeBytes("mount -o rw,remount /system" + "\n");
            dataOutputStream.writeBytes(removeCommand + "\n");
            dataOutputStream.writeBytes("exit\n");
            dataOutputStream.flush();
            dataOutputStream.close();
            if (process.waitFor() == 0) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Uses two separate su sessions. The && means enable runs only if disable-user exited 0, and
     * code 3 is sent only when both succeed.
     */
    public static void disableAndEnable(final String packageName) {
        DialogUtils.sendCode(handler, 1);
        new Thread() {
            @Override
            public void run() {
                if (Unins.runRootCommand("pm disable-user " + packageName) && Unins.runRootCommand("pm enable " + packageName)) {
                    DialogUtils.sendCode(Unins.handler, 3);
                } else {
                    DialogUtils.sendCode(Unins.handler, 2);
                }
            }
        }.start();
    }

    /**
     * Three root steps: disable, clear data, delete the APK. The && chain stops at the first
     * failure and sends code 2, while earlier steps stay applied. For example, if pm clear fails,
     * the package stays disabled but its APK is kept.
     */
    public static void hideApp(final String packageName, final String apkPath) {
        DialogUtils.sendCode(handler, 1);
        new Thread() {
            @Override
            public void run() {
                if (Unins.runRootCommand("pm disable " + packageName) && Unins.runRootCommand("pm clear " + packageName) && Unins.removeFile(Unins.instance.getPackageCodePath(), apkPath)) {
                    // Takes the next slot: with a count of 2, this stores hidenum=3 and
                    // hidenum3=packageName. commit writes synchronously, before code 3 triggers
                    // the rescan that reads these keys.
                    Unins.hiddenCount = Unins.hiddenCount + 1;
                    SharedPreferences.Editor edit = Unins.instance.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
                    edit.putInt("hidenum", Unins.hiddenCount);
                    edit.putString("hidenum" + Unins.hiddenCount, packageName);
                    edit.commit();
                    // Sent once the record is saved, so the reload on code 3 leaves the app out.
                    DialogUtils.sendCode(Unins.handler, 3);
                    return;
                }
                DialogUtils.sendCode(Unins.handler, 2);
            }
        }.start();
    }

    /**
     * Dismisses only while the activity is alive, and drops any exception the dismissal throws.
     */
    public static void dismissLoading() {
        if (DialogUtils.isActivityAlive(instance)) {
            try {
                DialogUtils.dismissDialog(loadingDialog);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The callback fires on the confirming choice and passes "reboot" to Power.runRootCommand.
     */
    public static void showRebootDialog() {
        DialogUtils.showConfirmDialog(instance, "已修改，重启后生效", "是否立即重启？", "稍后重启", "立即重启", new DialogUtils.ItemAddCallback() {
            @Override
            public void onAdd() {
                Power.runRootCommand(Unins.instance.getPackageCodePath(), "reboot");
            }
        });
    }

    /**
     * Fragments and titles are appended in matching order. setupWithViewPager takes each tab label
     * from TabAdapter.getPageTitle.
     */
    private void initTabs() {
        this.fragments.add(AppListFragment.newInstance("collect"));
        this.fragments.add(AppListFragment.newInstance("all"));
        this.fragments.add(AppListFragment.newInstance("user"));
        this.fragments.add(AppListFragment.newInstance("system"));
        this.fragments.add(AppListFragment.newInstance("ice"));
        this.titles.add("收藏");
        this.titles.add("全部应用");
        this.titles.add("用户应用");
        this.titles.add("系统应用");
        this.titles.add("已冻结");
        this.tabLayout.setTabMode(TabLayout.MODE_FIXED);
        this.viewPager.setAdapter(new TabAdapter(getSupportFragmentManager()));
        // A limit of 5 keeps all five pages retained, so each fragment stays alive to receive
        // setApps.
        this.viewPager.setOffscreenPageLimit(5);
        this.tabLayout.setupWithViewPager(this.viewPager);
    }

    public void back(View view) {
        finish();
    }

    /**
     * Fixed index mapping matching initTabs. It runs on the UI thread through runOnUiThread in
     * loadApps, then sends code 0 to hide the loading dialog.
     */
    public void showApps() {
        this.fragments.get(0).setApps(this.collectedApps);
        this.fragments.get(1).setApps(this.allApps);
        this.fragments.get(2).setApps(this.userApps);
        this.fragments.get(3).setApps(this.systemApps);
        this.fragments.get(4).setApps(this.frozenApps);
        DialogUtils.sendCode(handler, 0);
    }

    @Override
    @SuppressLint("ResourceAsColor")
    protected void onCreate(Bundle bundle) {
        // Window features must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        super.onCreate(bundle);
        setContentView(R.layout.unins);
        // Read before the scan thread starts so loadApps sees the saved hidden-slot count.
        hiddenCount = getSharedPreferences("data", Context.MODE_PRIVATE).getInt("hidenum", 0);
        loadingDialog = DialogUtils.createDialog(this);
        loadingDialog.setCancelable(false);
        this.tabLayout = findViewById(R.id.tl_conversation_title);
        this.viewPager = findViewById(R.id.vp_content);
        // Assigned before the thread starts, because the thread reads the static field.
        appScanner = new AppScanner(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Unins.appScanner.loadApps();
            }
        }).start();
        // The scan hands its results back with runOnUiThread, which queues behind this onCreate,
        // so the fragments list is filled before showApps reads it.
        initTabs();
        instance = this;
    }

    class AppScanner {
        /**
         * Taken from the Context given to the constructor and used only for the fallback package
         * listing.
         */
        private PackageManager manager;

        public AppScanner(Context context) {
            this.manager = context.getPackageManager();
        }

        /**
         * Runs on a worker thread. It clears and rebuilds every list, reading package names from a
         * root "pm list packages" or, failing that, from the PackageManager.
         */
        public void loadApps() {
            String output;
            DialogUtils.sendCode(Unins.handler, 1);
            Unins.this.allApps.clear();
            Unins.this.collectedApps.clear();
            Unins.this.userApps.clear();
            Unins.this.systemApps.clear();
            Unins.this.frozenApps.clear();
            Unins.this.frozenPackages = "";
            ArrayList<String> packageNames = new ArrayList<>();
            output = ShellUtils.runAsRootForOutput("pm list packages");
            if ("error".equals(output)) {
                // no root output, fall back to the package manager
                for (PackageInfo packageInfo : this.manager.getInstalledPackages(0)) {
                    packageNames.add(packageInfo.packageName);
                }
            } else {
                // Output such as "package:com.a\npackage:com.b\n" becomes
                // "package:com.apackage:com.b", and splitting gives "", "com.a", "com.b". The
                // empty first element is skipped by the isEmpty check below.
                packageNames.addAll(Arrays.asList(output.replace("\n", "").split("package:")));
            }
            PackageManager packageManager = Unins.this.getPackageManager();
            Iterator<String> it = packageNames.iterator();
            while (it.hasNext()) {
                String packageName = it.next();
                if (!TextUtils.isEmpty(packageName)) {
                    Unins.this.currentApp = new AppInfo();
                    try {
                        // A name the PackageManager cannot resolve throws NameNotFoundException,
                        // and that package is left out of every list.
                        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                        Drawable icon = applicationInfo.loadIcon(packageManager);
                        String label = applicationInfo.loadLabel(packageManager).toString();
                        Unins.this.currentApp.setPackageName(packageName);
                        Unins.this.currentApp.setName(label);
                        Unins.this.currentApp.setIcon(icon);
                        // Favourites are a comma-separated package list under "collectApp" in the
                        // "updata" preferences, for example "com.a,com.b". The preference is
                        // re-read for each package.
                        String[] collected = Unins.this.getSharedPreferences("updata", Context.MODE_PRIVATE).getString("collectApp", "").split(",");
                        int length = collected.length;
                        int i = 0;
                        while (true) {
                            if (i >= length) {
                                break;
                            }
                            // The first exact match marks the app as a favourite and ends the
                            // search.
                            if (Unins.this.currentApp.getPackageName().equals(collected[i])) {
                                Unins.this.currentApp.setCollected(true);
                                break;
                            }
                            i++;
                        }
                        // systemApp marks a non-user app and decides the system/user split below.
                        if (isUserApp(applicationInfo)) {
                            Unins.this.currentApp.setSystemApp(false);
                        } else {
                            Unins.this.currentApp.setSystemApp(true);
                        }
                        // A package whose enabled flag is false counts as frozen. Its name gets a
                        // suffix and its package name is appended to frozenPackages.
                        if (isFrozen(applicationInfo)) {
                            Unins.this.currentApp.setFrozen(true);
                            Unins.this.currentApp.setName(Unins.this.currentApp.getName() + "[已冻结]");
                            Unins.this.frozenPackages += "#" + Unins.this.currentApp.getPackageName();
                        } else {
                            Unins.this.currentApp.setFrozen(false);
                        }
                        // hidden apps stay hidden while disabled, otherwise their record is cleared
                        for (int index = 1; index <= Unins.hiddenCount; index++) {
                            String hiddenPackage = Unins.this.getSharedPreferences("data", Context.MODE_PRIVATE).getString("hidenum" + index, "");
                            if (hiddenPackage.equals(Unins.this.currentApp.getPackageName())) {
                                if (!Unins.this.currentApp.isFrozen()) {
                                    SharedPreferences.Editor edit = Unins.this.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
                                    // Only the slot is blanked and the count is kept, so later
                                    // slots keep their numbers.
                                    edit.putInt("hidenum", Unins.hiddenCount);
                                    edit.putString("hidenum" + index, "");
                                    edit.commit();
                                } else {
                                    Unins.this.currentApp.setHidden(true);
                                }
                            }
                        }
                        // Hidden apps that are still disabled appear in no tab, not even favourites.
                        if (!Unins.this.currentApp.isHidden()) {
                            Unins.this.allApps.add(Unins.this.currentApp);
                            // Each shown app lands in exactly one of systemApps or userApps, and
                            // also in frozenApps or collectedApps when those flags are set.
                            if (Unins.this.currentApp.isSystemApp()) {
                                Unins.this.systemApps.add(Unins.this.currentApp);
                            }
                            if (!Unins.this.currentApp.isSystemApp()) {
                                Unins.this.userApps.add(Unins.this.currentApp);
                            }
                            if (Unins.this.currentApp.isFrozen()) {
                                Unins.this.frozenApps.add(Unins.this.currentApp);
                            }
                            if (Unins.this.currentApp.isCollected()) {
                                Unins.this.collectedApps.add(Unins.this.currentApp);
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The fragments only see the lists once the UI thread runs showApps.
            Unins.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Unins.this.showApps();
                }
            });
        }

        /**
         * FLAG_UPDATED_SYSTEM_APP is tested first, so a package with both flags set counts as a user
         * app. Only FLAG_SYSTEM alone makes it a non-user app, and with neither set it counts as a
         * user app.
         */
        public boolean isUserApp(ApplicationInfo applicationInfo) {
            if ((applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                return true;
            }
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return false;
            }
            return true;
        }

        /**
         * The enabled flag is false for a disabled package, which the scan treats as frozen.
         */
        public boolean isFrozen(ApplicationInfo applicationInfo) {
            return !applicationInfo.enabled;
        }
    }

    /**
     * Serves pages straight from the activity's lists. getItem returns the same fragment instance
     * for an index each time, and the count and titles come from the parallel lists.
     */
    private class TabAdapter extends FragmentPagerAdapter {
        public TabAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int i) {
            return Unins.this.fragments.get(i);
        }

        @Override
        public int getCount() {
            return Unins.this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return Unins.this.titles.get(i);
        }
    }
}
