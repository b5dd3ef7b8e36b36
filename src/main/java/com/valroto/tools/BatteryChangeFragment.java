/*
 * Lets the user override the battery level the system reports by running dumpsys battery commands
 * through a root shell, and shows the real level from battery broadcasts. onCreateView wires the
 * OK and reset views to onClick and registers BatteryReceiver, and onDestroyView unregisters it.
 * onClick hands each click to ok or reset, and both pass a dumpsys command to runSuCommand and
 * choose their toast by its boolean result. The receiver writes level, scale and status into the
 * fragment's fields and refreshes the percentage text.
 */
package com.valroto.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;

/**
 * BatteryChangeFragment
 * <p/>
 * This uses root to modify battery status of the phone
 */
public class BatteryChangeFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
    EditText batteryInput;

    TextView batteryNowView;

    int level;
    int scale;
    int status;
    String lastCommand = "";
    String resetCommand = "dumpsys battery reset";

    String unknownStatusCommand = "dumpsys battery set status 1";
    String chargingStatusCommand = "dumpsys battery set status 2";

    boolean flag = false;

    private BatteryReceiver batteryReceiver = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_battery_change, container, false);

        fragmentView.findViewById(R.id.bt_ok).setOnClickListener(this);
        fragmentView.findViewById(R.id.iv_reset).setOnClickListener(this);

        batteryInput = fragmentView.findViewById(R.id.batteryEditText1);

        batteryNowView = fragmentView.findViewById(R.id.batterynow);

        /**
         * Listen for battery changes
         */
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        // Registered on the host activity, so it must be unregistered there; onDestroyView does
        // this once for each view created here.
        getActivity().registerReceiver(batteryReceiver, filter);

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver belongs to the view that onCreateView built.
        getActivity().unregisterReceiver(batteryReceiver);
    }

    /**
     * Starts su, writes the command and then exit to its stdin, and closes the stream so the shell
     * reaches end of input. It then blocks until the shell ends. Returns true only on exit code 0,
     * and any exception, such as su not being found, gives false. It is called from click
     * handlers, so the UI thread waits while it runs.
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

    public void ok() {
        String s = batteryInput.getText().toString();
        int value;
        try {
            // Empty or non-numeric text makes parseInt throw, which maps to 0 and so to the
            // warning branch.
            value = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            value = 0;
        }

        // Only levels above zero are sent to dumpsys. Zero, negative, empty or non-numeric input
        // shows a warning toast instead.
        if (value > 0) {
            // The text is used as typed once it has parsed to a positive number, e.g. input 35
            // gives dumpsys battery set level 35.
            lastCommand = "dumpsys battery set level " + s;
            Toast.makeText(getContext(),
                    runSuCommand(lastCommand) ? "已设置" : "缺少root权限", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), "骚年，不要轻易作死啊。", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_ok:
                ok();
                break;
            case R.id.iv_reset:
                reset();
                break;
        }
    }

    public void reset() {
        // dumpsys battery reset drops any override so real battery values are reported again; the
        // toast depends only on whether su exited with 0.
        Toast.makeText(getContext(), runSuCommand(resetCommand) ? "已恢复" : "缺少root权限", Toast.LENGTH_SHORT).show();
    }

    class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Missing extras default to 100 for level and scale, which displays 100%; status
                // defaults to -1.
                level = intent.getIntExtra("level", 100);
                scale = intent.getIntExtra("scale", 100);
                status = intent.getIntExtra("status", -1);
                // Integer percentage math: level 57 of scale 100 gives 5700 / 100 = 57, and level
                // 3 of scale 4 gives 300 / 4 = 75.
                batteryNowView.setText("当前电量：" + level * 100 / scale + "%");
            }
        }

    }
}
