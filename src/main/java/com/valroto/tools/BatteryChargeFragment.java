/*
 * Shows live charging information (status, level, current, voltage, capacity and an estimated time
 * to full), refreshed on a timer. onCreateView creates the BatteryState holder and fills its
 * capacity once through PowerProfile reflection. It then sends the first message to
 * refreshHandler, which calls updateView and re-sends itself every 1900 ms until onDestroy stops
 * it. Each updateView pass reads level and status from the sticky battery broadcast, then reads
 * current and voltage from sysfs files through a root cat, choosing the paths by the ro.hardware
 * property. Finally it fills the views from BatteryState.
 */
package com.valroto.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valroto.tools.utils.ShellUtils;

import java.lang.reflect.Method;

/**
 * BatteryChargeFragment
 * <p/>
 * Shows charging current, voltage and capacity, read through root
 */
public class BatteryChargeFragment extends android.support.v4.app.Fragment {

    private TextView infoText;

    private TextView currentText;

    private RelativeLayout ballLayout;

    /**
     * Shared holder filled by readBatteryBroadcast, updateSensorReadings and loadBatteryCapacity
     * and read by updateView; it is null until onCreateView, which is why the loaders check it.
     */
    private BatteryState batteryState;

    /**
     * Cleared in onDestroy so a message already being handled schedules no further refresh.
     */
    private boolean running = true;

    @SuppressLint("HandlerLeak")
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateView();
            // Re-sends itself after each update, so one refresh chain runs for each
            // sendEmptyMessage call that onCreateView makes.
            if (running) refreshHandler.sendEmptyMessageDelayed(0, 1900);
        }
    };

    /**
     * Averages sampleCount reads by adding each read divided by sampleCount; a failed read adds 0
     * because readIntFromFile returns its default. E.g. reads of 900, 1000 and 1100 with a count
     * of 3 add 300 + 333.3 + 366.7 = 1000. A non-positive count returns 0 without reading.
     */
    private float readAveragedFloat(String path, int sampleCount, int sleepMillis) {
        if (sampleCount <= 0)
            return 0;
        float sum = 0;
        for (int i = 0; i < sampleCount; i++) {
            try {
                sum += (float) readIntFromFile(path, 0) / sampleCount;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (sleepMillis > 0) {
                try {
                    Thread.sleep(sleepMillis);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return sum;
    }

    private int readIntFromFile(String path, int default_val) {
        // Each call starts a root shell running cat; any output that parseInt rejects yields
        // default_val.
        String value = ShellUtils.runAsRootReadLines("cat " + path);
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
        }
        return default_val;
    }

    @SuppressLint("DefaultLocale")
    private void updateView() {
        // The broadcast is read first and sysfs second, so the branch below uses this pass's
        // status and current. Current is stored without a sign, and each branch adds + or -.
        readBatteryBroadcast();

        updateSensorReadings();

        if (batteryState.getStatus() == BatteryManager.BATTERY_STATUS_CHARGING) {
            ballLayout.setBackground(getResources().getDrawable(R.drawable.green_ball));
            currentText.setText(("+" + batteryState.getCurrent() + "mA"));
            infoText.setText(("状态：充电中" + '\n'
                    + "充电电流：" + batteryState.getCurrent() + "mA" + '\n'
                    + "充电电压：" + batteryState.getVoltage() + "mV" + '\n'
                    + "电池容量：" + batteryState.getCapacity() + "mA" + '\n'
                    + "当前电量：" + batteryState.getLevel() + "%" + '\n'
                    + "预计" + estimateFullChargeTime() + "后充满（仅供参考）"));
        } else if (batteryState.getStatus() == BatteryManager.BATTERY_STATUS_FULL) {
            ballLayout.setBackground(getResources().getDrawable(R.drawable.green_ball));
            currentText.setText(("+" + batteryState.getCurrent() + "mA"));
            infoText.setText(("状态：已充满" + '\n'
                    + "充电电流：" + batteryState.getCurrent() + "mA" + '\n'
                    + "充电电压：" + batteryState.getVoltage() + "mV" + '\n'
                    + "电池容量：" + batteryState.getCapacity() + "mA" + '\n'
                    + "当前电量：" + batteryState.getLevel()));
        } else {
            // Any status other than charging or full, such as not charging or unknown, is shown as
            // discharging with the red ball.
            ballLayout.setBackground(getResources().getDrawable(R.drawable.red_ball));
            currentText.setText(("-" + batteryState.getCurrent() + "mA"));
            infoText.setText((
                    "状态：放电中" + '\n'
                            + "放电电流：" + batteryState.getCurrent() + "mA" + '\n'
                            + "电池容量：" + batteryState.getCapacity() + "mA" + '\n'
                            + "当前电量：" + batteryState.getLevel() + "%"));
        }
    }

    /**
     * Takes the level's share off the capacity and divides the rest by current to get minutes.
     * E.g. capacity 3000, level 40 and current 900 give 3000 - 1200 = 1800, then 1800 * 60 / 900 =
     * 120 minutes, shown as 2 hours and 0 minutes; under an hour only minutes are shown. Zero
     * current returns empty text instead of dividing by zero.
     */
    private String estimateFullChargeTime() {
        if (batteryState.getCurrent() == 0) {
            return "";
        }

        // 剩余电量
        int capacity = batteryState.getCapacity() - (batteryState.getLevel() * batteryState.getCapacity() / 100);
        // 预计剩余充电时间
        int minutes = capacity * 60 / batteryState.getCurrent();
        int hours = minutes / 60;
        minutes = minutes % 60;
        if (hours > 0) {
            return hours + "小时" + minutes + "分钟";
        }
        return minutes + "分钟";
    }

    private String updateSensorReadings() {
        try {
            // SystemProperties is reached by reflection. Any failure is printed and leaves the
            // previous current and voltage in place, and so does a hardware value that starts with
            // neither prefix.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            String hardware = (String) get.invoke(null, "ro.hardware");
            if (hardware.startsWith("mt") || hardware.startsWith("MT")) {
                // mtk
                batteryState.setCurrent(Math.round(readAveragedFloat("/sys/class/power_supply/battery/device/FG_Battery_CurrentConsumption", 5, 0)/10)/100);
                batteryState.setVoltage(Math.round(readIntFromFile("/sys/class/power_supply/battery/batt_vol", 0)));
            } else if (hardware.startsWith("qcom")) {
                // qualcomm
                int current_now = Math.round(readAveragedFloat("/sys/class/power_supply/battery/current_now", 5, 0) / 10);
                // Divided by 1000 once, e.g. 4350000 gives 4350.
                int voltage_now = readIntFromFile("/sys/class/power_supply/battery/voltage_now", 0) / 1000;
                batteryState.setCurrent(current_now / 100);
                batteryState.setVoltage(voltage_now);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    private void readBatteryBroadcast() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        Intent bat = getActivity().getApplication().registerReceiver(null, filter);
        // level
        int level = bat.getIntExtra("level", 0);
        int scale = bat.getIntExtra("scale", 0);
        // status
        int status = bat.getIntExtra("status", 0);
        // voltage
        int voltage = bat.getIntExtra("voltage", 0);
        if (batteryState == null) {
            return;
        }
        // Converted to a percentage, e.g. level 45 of scale 100 gives 4500 / 100 = 45.
        batteryState.setLevel(level * 100 / scale);
        batteryState.setStatus(status);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_battery_charge, container, false);

        infoText = fragmentView.findViewById(R.id.tv_info);

        currentText = fragmentView.findViewById(R.id.tv_A);

        ballLayout = fragmentView.findViewById(R.id.rv_ball);

        // Must exist before loadBatteryCapacity runs, because that method skips storing when the
        // holder is null.
        batteryState = new BatteryState();

        // 加载电池容量
        loadBatteryCapacity(getContext());

        refreshHandler.sendEmptyMessage(0);

        return fragmentView;
    }

    @SuppressLint("PrivateApi")
    public void loadBatteryCapacity(Context context) {
        Object powerProfile = null;
        double batteryCapacity = 0.0;
        final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";

        try {
            powerProfile = Class.forName(POWER_PROFILE_CLASS)
                    .getConstructor(Context.class).newInstance(context);

            batteryCapacity = (Double) Class.forName(POWER_PROFILE_CLASS)
                    .getMethod("getBatteryCapacity")
                    .invoke(powerProfile);


        } catch (Exception e) {
            e.printStackTrace();
        }

        if (batteryState == null) {
            return;
        }
        batteryState.setCapacity((int) batteryCapacity);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing pending messages and clearing running together end the refresh chain.
        refreshHandler.removeMessages(0);
        running = false;
    }

    class BatteryState {
        int level = 0;
        int status = 0;
        int current = 0;
        int voltage = 0;
        int capacity = 0;

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getCurrent() {
            return current;
        }

        /**
         * Stores only the magnitude, e.g. -850 becomes 850, and updateView supplies the sign from
         * the status.
         */
        public void setCurrent(int current) {
            this.current = current;
            if (current < 0) this.current = -current;
        }

        public int getVoltage() {
            return voltage;
        }

        public void setVoltage(int voltage) {
            this.voltage = voltage;
        }

        public int getCapacity() {
            return capacity;
        }

        public void setCapacity(int capacity) {
            this.capacity = capacity;
        }
    }

}
