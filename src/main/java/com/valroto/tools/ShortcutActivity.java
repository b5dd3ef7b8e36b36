/*
 * Lets the user pick which of thirteen tool screens appear as dynamic launcher shortcuts for the
 * app. onCreate binds one switch per tool, fetches the ShortcutManager and its per-activity limit,
 * then turns on the switch for every dynamic shortcut that already exists. Tapping save counts the
 * checked switches against that limit and, if within it, saveShortcuts replaces the whole dynamic
 * shortcut set with one ShortcutInfo per checked switch, built by createShortcut, and closes the
 * screen. A single string key such as "wifi" links each switch, its shortcut ID and its target
 * screen. All shortcut calls run only on API 25 (N_MR1) or later.
 */
package com.valroto.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.Toast;

import com.valroto.tools.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class ShortcutActivity extends Activity implements View.OnClickListener {

    /**
     * One switch per shortcut key, bound in onCreate; the on/off state of each is what
     * saveShortcuts turns into a shortcut and what restoreSwitchStates rebuilds from existing
     * shortcuts.
     */
    Switch phoneSwitch,buildSwitch, dpiSwitch, sizeSwitch, cpuSwitch, shuajiSwitch,
            wifiSwitch, uninsSwitch, batterySwitch, screenSwitch,autoTapSwitch,adbWifiSwitch,otherSwitch;
    /**
     * Per-activity shortcut limit reported by the system; stays 0 below API 25 because
     * initShortcutManager only sets it there.
     */
    int maxShortcutCount;
    /**
     * Stays null below API 25; every method that uses it repeats the same version check, so it is
     * never read on older systems.
     */
    ShortcutManager shortcutManager = null;

    /**
     * Maps a key to a ready ShortcutInfo whose ID is the key itself, opening the matching screen;
     * returns null for an unknown key or below API 25.
     */
    private ShortcutInfo createShortcut(String shortType) {
        // ShortcutInfo, ShortcutManager and Icon shortcut APIs only exist from API 25, so the
        // whole builder sits behind this check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
            Icon icon;
            Intent intent;
            ShortcutInfo.Builder shortcutBuilder;
            // The case labels here must match the ones in restoreSwitchStates exactly, because the
            // key becomes the shortcut ID that restoreSwitchStates reads back; renaming one side
            // alone leaves that switch off after reopening.
            switch(shortType){
                case "phone":
                    intent = new Intent(this, Phone.class);
                    // Every case sets an action because ShortcutInfo.Builder rejects an intent
                    // that has no action.
                    intent.setAction(Intent.ACTION_VIEW);
                    icon = Icon.createWithResource(this, R.drawable.icon_phone);
                    // The key passed as the builder ID means a later setDynamicShortcuts call with
                    // the same key replaces this shortcut rather than adding a second one.
                    shortcutBuilder = new ShortcutInfo.Builder(this, shortType)
                            .setShortLabel(getResources().getString(R.string.Phone))
                            .setLongLabel(getResources().getString(R.string.Phone));
                    break;
                case "build":
                    intent = new Intent(this, Build.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    icon = Icon.createWithResource(this, R.drawable.icon_build);
                    shortcutBuilder = new ShortcutInfo.Builder(this, shortType)
                            .setShortLabel(getResources().getString(R.string.Build))
                            .setLongLabel(getResources().getString(R.string.Build));
                    break;
                case "dpi":
                    intent = new Intent(this, Dpi.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    icon = Icon.createWithResource(this, R.drawable.icon_dpi);
                    shortcutBuilder = new ShortcutInfo.Builder(this, shortType)
                            .setShortLabel(getResources().getString(R.string.Dpi))
                            .setLongLabel(getResources().getString(R.string.Dpi));
                    break;
                case "size":
                    intent = new Intent(this, Size.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    icon = Icon.createWithResource(this, R.drawable.icon_size);
                    shortcutBuilder = new ShortcutInfo.Builder(this, shortType)
                            .setShortLabel(getResources().getString(R.string.Size))
                            .setLongLabel(getResources().getString(R.string.Size));
                    break;
                case "cpu":
                    intent = new Intent(this, Cpu.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    icon = Icon.createWithResource(this, R.drawable.icon_cpu);
                    // Uses a fixed text instead of a string resource, so this label stays the same
                    // in every locale.
                    shortcutBuilder = new ShortcutInfo.Builder(this, shortType)
                            .setShortLabel("CPU")
                            .setLongLabel("CPU");
                    break;
                case "shuaji":
                    intent = new Intent(this, Shuaji.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    icon = Icon.createWithResource(this, R.drawable.icon_shuaji);
                    shortcutBuilder = new ShortcutInfo.Builder(this, shortType)
                            .setShortLabel(getResources().getString(R.string.Shuaji))
                            .setLongLabel(getResources().getString(R.string.Shuaji));
                    break;
                case "wifi":
                    intent = new Intent(this, Wifi.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    icon = Icon.createWithResource(this, R.drawable.icon_wifi);
                    shortcutBuilder = new ShortcutInfo.Builder(this, shortType)
                            .setShortLabel(getResources().getString(R.string.Wifi))
                            .setLongLabel(getResources().getString(R.string.Wifi));
                    break;
                case "unins":
                    intent = new Intent(this, Unins.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    icon = Icon.createWithResource(this, R.drawable.icon_unins);
                    shortcutBuilder = new ShortcutInfo.Builder(this, shortType)
                            .setShortLabel(getResources().getString(R.string.Unins))
                            .setLongLabel(getResources().getString(R.string.Unins));
                    break;
                case "battery":
                    intent = new Intent(this, BatteryManagerActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    icon = Icon.createWithResource(this, R.drawable.icon_battery);
                    shortcutBuilder = new ShortcutInfo.Builder(this, shortType)
                            .setShortLabel(getResources().getString(R.string.Battery))
                            .setLongLabel(getResources().getString(R.string.Battery));
                    break;
                case "screen":
                    intent = new Intent(this, ScreenActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    icon = Icon.createWithResource(this, R.drawable.icon_screen);
                    shortcutBuilder = new ShortcutInfo.Builder(this, shortType)
                            .setShortLabel(getResources().getString(R.string.ScreenActivity))
                            .setLongLabel(getResources().getString(R.string.ScreenActivity));
                    break;
                case "auto_tap":
                    intent = new Intent(this, TouchActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    icon = Icon.createWithResource(this, R.drawable.icon_tap);
                    shortcutBuilder = new ShortcutInfo.Builder(this, shortType)
                            .setShortLabel(getResources().getString(R.string.autoTap))
                            .setLongLabel(getResources().getString(R.string.autoTap));
                    break;
                case "adb_wifi":
                    intent = new Intent(this, AdbWifiActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    icon = Icon.createWithResource(this, R.drawable.icon_adb_wifi);
                    shortcutBuilder = new ShortcutInfo.Builder(this, shortType)
                            .setShortLabel("ADB WIFI")
                            .setLongLabel("ADB WIFI");
                    break;
                case "other":
                    intent = new Intent(this, Virtual_key.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    icon = Icon.createWithResource(this, R.drawable.icon_other);
                    shortcutBuilder = new ShortcutInfo.Builder(this, shortType)
                            .setShortLabel(getResources().getString(R.string.Virtual_key))
                            .setLongLabel(getResources().getString(R.string.Virtual_key));
                    break;
                // Any key outside the thirteen cases yields null without building anything.
                default:return null;
            }
           // Icon and intent are applied last, after the switch has chosen both for the key, so
           // each case only needs to pick values.
           return shortcutBuilder.setIcon(icon)
                   .setIntent(intent)
                   .build();
        }
        return null;
    }

    /**
     * Must run before restoreSwitchStates and before any save, since both read shortcutManager and
     * maxShortcutCount.
     */
    private void initShortcutManager() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
            shortcutManager = getSystemService(ShortcutManager.class);
            // This limit is what onClick compares the number of checked switches against.
            maxShortcutCount = shortcutManager.getMaxShortcutCountPerActivity();
        }
    }

    //修改快捷键并关闭当前页面
    private void saveShortcuts() {
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.N_MR1){
            // Clears every existing dynamic shortcut first, so a switch that was turned off loses
            // its shortcut even though it adds nothing to the new list.
            shortcutManager.removeAllDynamicShortcuts();
            // Shortcuts are added in the fixed order of the checks below, not in the order the
            // user toggled them.
            List<ShortcutInfo> shortcutInfoList = new ArrayList<>() ;
            if(phoneSwitch.isChecked()) {
                shortcutInfoList.add(createShortcut("phone"));
            }
            if(buildSwitch.isChecked()) {
                shortcutInfoList.add(createShortcut("build"));
            }
            if(dpiSwitch.isChecked()){
                shortcutInfoList.add(createShortcut("dpi"));
            }
            if(sizeSwitch.isChecked()) {
                shortcutInfoList.add(createShortcut("size"));
            }
            if(cpuSwitch.isChecked()) {
                shortcutInfoList.add(createShortcut("cpu"));
            }
            if(shuajiSwitch.isChecked()) {
                shortcutInfoList.add(createShortcut("shuaji"));
            }
            if(wifiSwitch.isChecked()) {
                shortcutInfoList.add(createShortcut("wifi"));
            }
            if(uninsSwitch.isChecked()) {
                shortcutInfoList.add(createShortcut("unins"));
            }
            if(batterySwitch.isChecked()) {
                shortcutInfoList.add(createShortcut("battery"));
            }
            if(screenSwitch.isChecked()) {
                shortcutInfoList.add(createShortcut("screen"));
            }
            if(autoTapSwitch.isChecked()) {
                shortcutInfoList.add(createShortcut("auto_tap"));
            }
            if(adbWifiSwitch.isChecked()) {
                shortcutInfoList.add(createShortcut("adb_wifi"));
            }
            if(otherSwitch.isChecked()) {
                shortcutInfoList.add(createShortcut("other"));
            }
            // Publishes exactly the checked set; with no switch checked this is an empty list and
            // the app keeps no dynamic shortcuts.
            shortcutManager.setDynamicShortcuts(shortcutInfoList);
            // Closing here means the screen only ends after a save on API 25 or later; below that
            // the method does nothing and the page stays open.
            finish();
        }
    }
    //用来初始化上次按钮显示的状态
    private void restoreSwitchStates() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
            // Reads the dynamic shortcuts that saveShortcuts last published and matches each by
            // its ID, which is the same key createShortcut used.
            for(ShortcutInfo shortcutInfo:shortcutManager.getDynamicShortcuts()) {
                // An ID that matches no case is skipped without error.
                switch(shortcutInfo.getId()){
                    case "phone":
                        phoneSwitch.setChecked(true);
                        break;
                    case "build":
                        buildSwitch.setChecked(true);
                        break;
                    case "dpi":
                        dpiSwitch.setChecked(true);
                        break;
                    case "size":
                        sizeSwitch.setChecked(true);
                        break;
                    case "cpu":
                        cpuSwitch.setChecked(true);
                        break;
                    case "shuaji":
                        shuajiSwitch.setChecked(true);
                        break;
                    case "wifi":
                        wifiSwitch.setChecked(true);
                        break;
                    case "unins":
                        uninsSwitch.setChecked(true);
                        break;
                    case "battery":
                        batterySwitch.setChecked(true);
                        break;
                    case "screen":
                        screenSwitch.setChecked(true);
                        break;
                    case "auto_tap":
                        autoTapSwitch.setChecked(true);
                        break;
                    case "adb_wifi":
                        adbWifiSwitch.setChecked(true);
                        break;
                    case "other":
                        otherSwitch.setChecked(true);
                        break;
                }
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's ID; the three handled IDs are the ones registered in
        // onCreate.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_save:
                // Counts the checked switches one by one, adding 1 for each checked one and 0
                // otherwise, so the total ranges from 0 to 13.
                int checkedCount = 0;
                checkedCount += phoneSwitch.isChecked() ? 1 : 0;
                checkedCount += buildSwitch.isChecked() ? 1 : 0;
                checkedCount += dpiSwitch.isChecked() ? 1 : 0;
                checkedCount += sizeSwitch.isChecked() ? 1 : 0;
                checkedCount += cpuSwitch.isChecked() ? 1 : 0;
                checkedCount += shuajiSwitch.isChecked() ? 1 : 0;
                checkedCount += wifiSwitch.isChecked() ? 1 : 0;
                checkedCount += uninsSwitch.isChecked() ? 1 : 0;
                checkedCount += batterySwitch.isChecked() ? 1 : 0;
                checkedCount += screenSwitch.isChecked() ? 1 : 0;
                checkedCount += autoTapSwitch.isChecked() ? 1 : 0;
                checkedCount += adbWifiSwitch.isChecked() ? 1 : 0;
                checkedCount += otherSwitch.isChecked() ? 1 : 0;
                // For example, with a limit of 4 and five switches on, 5 > 4 shows the toast and
                // nothing is saved; with exactly four on, saving goes ahead. Below API 25 the
                // limit is 0, so any checked switch shows the toast.
                if (checkedCount > maxShortcutCount){
                    // The message includes the limit so the user sees how many shortcuts are
                    // allowed.
                    Toast.makeText(this, "最多允许添加"+maxShortcutCount+"个", Toast.LENGTH_SHORT).show();
                }else {
                    saveShortcuts();
                }
                break;
            case R.id.iv_help:
                // Shows a one-button dialog whose body text comes from the shortcut_explain string
                // resource.
                DialogUtils.showOneButtonDialog(this, "说明", getResources().getString(R.string.shortcut_explain), "确定");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this line comes
        // ahead of setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Lets the layout draw under a translucent status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortcut);
        phoneSwitch = findViewById(R.id.sw_phone);
        buildSwitch = findViewById(R.id.sw_build);
        dpiSwitch = findViewById(R.id.sw_dpi);
        sizeSwitch = findViewById(R.id.sw_size);
        cpuSwitch = findViewById(R.id.sw_cpu);
        shuajiSwitch = findViewById(R.id.sw_shuaji);
        wifiSwitch = findViewById(R.id.sw_wifi);
        uninsSwitch = findViewById(R.id.sw_unins);
        batterySwitch = findViewById(R.id.sw_battery);
        screenSwitch = findViewById(R.id.sw_screen);
        autoTapSwitch = findViewById(R.id.sw_auto_tap);
        adbWifiSwitch = findViewById(R.id.sw_adb_wifi);
        otherSwitch = findViewById(R.id.sw_other);
        // The activity itself handles all three clicks through its onClick method.
        findViewById(R.id.bt_save).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_help).setOnClickListener(this);
        // Must come before restoreSwitchStates, which reads shortcutManager.
        initShortcutManager();
        // Runs after every switch has been bound above, since it calls setChecked on them.
        restoreSwitchStates();
    }
}
