/*
 * Shows a single button; tapping it runs a fixed `geo fix` command through a root shell and
 * reports the outcome with a success or error toast.
 */
package com.valroto.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.valroto.tools.utils.ShellUtils;
import com.valroto.tools.utils.ToastUtils;

public class LocationActivity extends Activity implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button) {
          // The coordinates are fixed in the command text, and runAsRoot's boolean result picks
          // the toast.
          if(ShellUtils.runAsRoot("geo fix 116.813752 39.820015")){
              ToastUtils.showSuccessToast(this);
          }
          else {
              ToastUtils.showErrorToast(this);
          }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);    //隐藏标题
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//充满状态栏
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        findViewById(R.id.button).setOnClickListener(this);
    }

}
