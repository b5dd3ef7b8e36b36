/*
 * Settings screen with a back button, a start-page chooser dialog, a link to ShortcutActivity, and
 * two labels showing version numbers received as int extras; a missing extra shows as 0. The click
 * methods take a View so that onClick attributes in the layout can call them.
 */
package com.valroto.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valroto.tools.utils.DialogUtils;

public class SettingActivity extends Activity {

    public void back(View view) {
        finish();
    }

    // 选择打开软件时显示的页面
    public void choosePage(View view) {
        DialogUtils.showPageChooseDialog(this);
    }

    // 桌面快捷方式设置
    public void shortcut(View view) {
        startActivity(new Intent(this, ShortcutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both window changes come before super.onCreate and setContentView, so the title bar is
        // gone and the status bar is translucent from the first frame.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        // MainActivity passes both versions as the digits of their names
        ((TextView) findViewById(R.id.tv_current_version)).setText("当前版本：" + getIntent().getIntExtra("currentVersion", 0));
        ((TextView) findViewById(R.id.tv_last_version)).setText("最新版本：" + getIntent().getIntExtra("lastVersion", 0));
    }
}
