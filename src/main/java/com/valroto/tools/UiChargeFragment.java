/*
 * Simulates fast charging on screen: while the device charges, a repeating task raises the battery
 * level the system reports by one at each interval through root dumpsys commands. Tapping the
 * state view toggles the task, and turning it off cancels it and queues dumpsys battery reset.
 * ChargeReceiver keeps batteryLevel and batteryStatus in step with the battery broadcast, and
 * while the switch is on it queues a reset whenever the device is not charging. The seek bar sets
 * the interval, and every root command goes through runSuCommandInBackground to the single worker
 * thread.
 */
package com.valroto.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * UiChargeFragment
 * <p/>
 * This uses root to raise the shown battery level step by step while charging
 */
public class UiChargeFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    String resetCommand = "dumpsys battery reset";
    Switch resetSwitch;

    TextView stateText;
    TextView timeText;
    SeekBar timeSeekBar;

    int batteryLevel;
    int batteryStatus;
    private ChargeReceiver chargeReceiver = null;
    IntentFilter batteryFilter;
    boolean enabled = false;
    boolean autoReset = false;
    Handler handler;
    int intervalMs = 1000;
    // Root commands run here, one after another in the order given, off the UI thread.
    ExecutorService suExecutor = Executors.newSingleThreadExecutor();

    /**
     * Reschedules itself before any check, so the loop keeps ticking while the device is not
     * charging or is already at 100, and it steps again without a new start. Each tick raises
     * batteryLevel by one and queues the matching set level command. E.g. from 42 at the default
     * 1000 ms it needs 58 ticks to reach 100, unless a broadcast overwrites batteryLevel in
     * between.
     */
    Runnable levelIncrementer = new Runnable() {

        @Override
        public void run() {
            handler.postDelayed(levelIncrementer, intervalMs);

            if (BatteryManager.BATTERY_STATUS_CHARGING != batteryStatus) {
                return;
            }
            if (batteryLevel >= 100) {
                return;
            }
            batteryLevel++;
            String executeCommand = "dumpsys battery set level " + batteryLevel;
            runSuCommandInBackground(executeCommand);
        }
    };

    public UiChargeFragment() {
        batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // The Handler binds to the looper of the thread that constructs the fragment, and
        // levelIncrementer runs on that thread.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_ui_charge, container, false);

        /**
         * Listen for battery changes
         */
        chargeReceiver = new ChargeReceiver();
        // Registered on the host activity and undone in onDestroyView, once for each view created
        // here.
        getActivity().registerReceiver(chargeReceiver, batteryFilter);

        resetSwitch = fragmentView.findViewById(R.id.sw_reset);
        stateText = fragmentView.findViewById(R.id.tv_state);
        timeText = fragmentView.findViewById(R.id.tv_time);
        timeSeekBar = fragmentView.findViewById(R.id.sb_time);

        fragmentView.findViewById(R.id.iv_reset).setOnClickListener(this);
        stateText.setOnClickListener(this);

        resetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoReset = isChecked;
            }
        });

        // Progress runs from 0 to 4900, and adding 100 gives intervals of 100 to 5000 ms; the
        // starting progress of 900 matches the initial intervalMs of 1000.
        timeSeekBar.setMax(4900);
        timeSeekBar.setProgress(900);
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A new interval takes effect at the next postDelayed, so the tick already posted
                // keeps its old delay.
                intervalMs = timeSeekBar.getProgress() + 100;
                timeText.setText(intervalMs + "ms");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver belongs to the view that onCreateView built.
        getActivity().unregisterReceiver(chargeReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the simulation with the fragment. Commands already queued still run.
        handler.removeCallbacks(levelIncrementer);
        suExecutor.shutdown();
    }

    public void startSimulation() {
        handler.post(levelIncrementer);
    }

    /**
     * Same root-shell pattern as the other fragments. Returns true only on exit code 0, and false
     * on any exception. It blocks until the shell ends, so this screen calls it through
     * runSuCommandInBackground.
     */
    public boolean runSuCommand(String command) {
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();

            int exitValue = process.waitFor();
            process.destroy();

            //see the exitvalue of the command, ensure it's zero
            if (exitValue == 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Queues the command and returns at once. The boolean result is discarded, so a failure such
     * as missing root is not reported.
     */
    public void runSuCommandInBackground(final String command) {
        suExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runSuCommand(command);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_state) {
            enabled = !enabled;
            if (enabled) {
                // Turning it on while not charging only shows a warning; the loop still starts and
                // begins stepping once a broadcast reports charging.
                if (BatteryManager.BATTERY_STATUS_CHARGING != batteryStatus) {
                    Toast.makeText(getContext(), "UI快充已开启，连接电源试试吧", Toast.LENGTH_SHORT).show();
                }
                stateText.setBackground(getResources().getDrawable(R.drawable.green_ball));
                stateText.setText("ON");
                startSimulation();
            } else {
                stateText.setBackground(getResources().getDrawable(R.drawable.red_ball));
                stateText.setText("OFF");
                // Cancels pending ticks, then queues a reset so the real level is reported again;
                // commands already queued on the executor run before the reset.
                handler.removeCallbacks(levelIncrementer);
                runSuCommandInBackground(resetCommand);
            }
        }
    }

    class ChargeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                batteryLevel = intent.getIntExtra("level", 100);
                // Missing extras default to level 100, which stops stepping, and status -1, which
                // counts as not charging.
                batteryStatus = intent.getIntExtra("status", -1);
                // While autoReset is on, every broadcast that reports a status other than charging
                // queues another reset, including repeated broadcasts while unplugged.
                if (BatteryManager.BATTERY_STATUS_CHARGING != batteryStatus && autoReset) {
                    runSuCommandInBackground(resetCommand);
                }
            }
        }

    }


}
