/*
 * Toggles ADB over TCP on port 5555 through a root shell and shows the matching icon, hint and
 * connect command. adbEnabled mirrors the last successful toggle. refreshUi reads it and calls
 * getWifiAddress, which parses the wlan0 address and switches ADB off again when none is found.
 * onCreate binds the views, draws the off state and wires the back, copy and icon clicks. It then
 * calls toggleAdb, so opening the screen switches ADB over TCP on.
 */
package com.valroto.tools;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valroto.tools.utils.ShellUtils;
import com.valroto.tools.utils.ToastUtils;

public class AdbWifiActivity extends Activity {
    ImageView backButton,statusImage;
    TextView addressText,tipText,copyButton;

    /**
     * Starts false and is never read back from the device, so the screen assumes ADB over TCP is
     * off until a toggle succeeds.
     */
    public boolean adbEnabled=false;

    /**
     * A port of -1 turns TCP listening off, and adbd must be stopped and started to pick up the
     * new port. The flag flips only when the root shell reports success, so a failure leaves the
     * UI unchanged and shows a toast.
     */
    public void toggleAdb(){
        boolean success;
        if(adbEnabled){
             success=ShellUtils.runAsRoot("setprop service.adb.tcp.port -1\nstop adbd\nstart adbd");
        }else {
            success=ShellUtils.runAsRoot("setprop service.adb.tcp.port 5555\nstop adbd\nstart adbd");
        }
        if(success){
            adbEnabled=!adbEnabled;
            refreshUi();
        }else {
            ToastUtils.showToast(AdbWifiActivity.this, "失败！请检查是否拥有Root权限");
        }
    }

    public void refreshUi(){
        statusImage.setImageDrawable(getResources().getDrawable(adbEnabled?R.drawable.adb_wifi_open:R.drawable.adb_wifi_close));
        addressText.setText(adbEnabled?getWifiAddress():"");
        tipText.setText(adbEnabled?"点击上面的图标关闭":"点击上面的图标开启");
    }

    public String getWifiAddress(){
        String output=ShellUtils.runAsRootForOutput("ifconfig wlan0");
        int addrStartIndex=output.indexOf("addr:");
        int addrEndIndex=output.indexOf("Bcast:");
        if(addrStartIndex!=-1&&addrEndIndex!=-1){
            return "adb connect "+output.substring(addrStartIndex+5,addrEndIndex-2)+":5555";
        }else {
            // Turns ADB over TCP off again. When called from refreshUi, the toggle's refresh runs
            // first. The outer call then writes this error text over the empty address, so the icon
            // shows off and the error stays visible.
            toggleAdb();
            return "error:请检查是否已连接Wi-Fi";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//透明状态栏
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adb_wifi);
        backButton=findViewById(R.id.iv_back);
        statusImage=findViewById(R.id.iv_status);
        addressText=findViewById(R.id.tv_address);
        tipText=findViewById(R.id.tv_tip);
        copyButton=findViewById(R.id.tv_copy);
        refreshUi();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg;
                if(adbEnabled){
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the whole adb connect command, computed again at click time.
                    clipboard.setText(getWifiAddress());
                    msg="复制成功";
                }else {
                    msg="请先开启";
                }
                ToastUtils.showToast(AdbWifiActivity.this,msg);
            }
        });
        statusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAdb();
            }
        });
        toggleAdb();
    }
}
