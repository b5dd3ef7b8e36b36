/*
 * Changes the screen density by running `wm density` through a root shell. It shows the current
 * densityDpi and keeps a quick-pick list of values, saved as one comma-separated string under
 * "dpi" in the "updata" preferences. A UI action first stores the shell text in the shared
 * `command` field, then `setWmDensity` runs it on a worker thread and reports status codes back to
 * `handler` on the UI thread. After a successful change other than a reset, the static
 * `RepeatTimer.running` flag makes the next `onResume` open a countdown dialog. That dialog
 * reverts to the default density unless the user confirms.
 */
package com.valroto.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.valroto.tools.utils.CustomDialog;
import com.valroto.tools.utils.DialogUtils;
import com.valroto.tools.utils.DialogUtils.ConfirmCallback;
import com.valroto.tools.utils.DialogUtils.InputCallback;
import com.valroto.tools.utils.DialogUtils.ItemAddCallback;
import com.valroto.tools.utils.RepeatTimer;
import com.valroto.tools.utils.ToastUtils;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimerTask;

public class Dpi extends Activity {
    // 快捷设置中保存的dpi值
    ArrayList<String> dpiList = new ArrayList<String>();
    TextView dpiNowText;
    EditText dpiInput;
    /**
     * Shell text for the next su run; callers must set it before calling setWmDensity or
     * warnDpiOutOfRange, and the worker thread reads it when it runs.
     */
    String command;
    public CustomDialog loadingDialog;
    public CustomDialog countdownDialog;
    /**
     * Countdown for the revert prompt; each showResetDialog call replaces it, and it is stopped
     * only through stopTimer.
     */
    private RepeatTimer timer;

    // 停止倒计时
    private void stopTimer() {
        if (timer != null) {
            timer.stop();
        }
    }
    // 关闭提示框
    private void dismissProgress() {
        // Skips the dismissal once the activity is no longer alive, and any exception from the
        // dialog call is swallowed.
        if (DialogUtils.isActivityAlive(Dpi.this)) {
            try {
                DialogUtils.dismissDialog(loadingDialog);
            } catch (Exception e) {

            }
        }
    }

        @SuppressLint("HandlerLeak")
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:          //执行完成
                        dismissProgress();
                        showCurrentDpi();
                        break;
                    case 1:          //执行中
                        DialogUtils.showLoadingDialog(Dpi.this,loadingDialog);
                        break;
                    case 2:          //执行失败
                        dismissProgress();
                        ToastUtils.showErrorToast(Dpi.this);
                        break;
                    case 3:          //执行成功
                        dismissProgress();
                        ToastUtils.showSuccessToast(Dpi.this);
                        break;
                    case 5:          //倒计时结束重置为默认
                        // Reverting runs a new su command; clearing the static flag afterwards
                        // keeps the next onResume from opening another countdown.
                        resetDpi();
                        stopTimer();
                        RepeatTimer.running = false;
                        if (countdownDialog!= null){
                            DialogUtils.dismissDialog(countdownDialog);
                        }
                        break;
                }
                super.handleMessage(msg);

            }
        };

        /**
         * Called only from onResume while RepeatTimer.running is set. If the timer task or the
         * 立即恢复 button posts code 5 first, the density is reset; the 确定修改 button stops the timer
         * and clears the flag, keeping the new value.
         */
        private void showResetDialog(){
            //显示提示倒计时
            // A countdown still pending from an earlier resume is stopped before it is replaced.
            stopTimer();
            TimerTask task = new TimerTask() {
                public void run() {
                    handler.sendEmptyMessage(5);
                }
            };
            // 10000L is the delay the dialog text presents as ten seconds; the task only posts
            // code 5, so the revert itself runs on the UI thread.
            timer = new RepeatTimer(10000L, task);
            timer.start();
            countdownDialog = DialogUtils.createDialog(this);
            ConfirmCallback callback = new ConfirmCallback() {
                @Override
                public void onCancel() {          //点击立即恢复按钮时恢复默认
                    handler.sendEmptyMessage(5);
                }

                @Override
                public void onConfirm() {
                    stopTimer();
                    RepeatTimer.running = false;
                }
            };
            DialogUtils.showTwoButtonDialog(this,countdownDialog,"","DPI已设置成功，请再次确认是否修改，10秒后将恢复成默认值","立即恢复","确定修改",callback);
        }

    // 重置dpi值到默认
    private void resetDpi() {
        command = "wm density reset";
        // reset is true here, so a successful reset never sets RepeatTimer.running and no
        // countdown follows it.
        setWmDensity(getPackageCodePath(), true);
        showCurrentDpi();
    }

    // 显示当前的dpi值
    public void showCurrentDpi() {
        DisplayMetrics metrics = new DisplayMetrics();
        // Reads densityDpi from the default display's metrics; it runs in onCreate, after every
        // finished command (code 0) and after a reset.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int densityDpi = metrics.densityDpi;
        dpiNowText.setText("当前值:" + densityDpi);
    }

    // 设置dpi，超出安全范围时先提示用户
    public void setDpi(int dpi) {
        command = "wm density " + dpi;
        // Range is 100 to 700 inclusive: 700 runs at once, while 90 or 701 first asks for
        // confirmation. command is already set in both branches, so the warning's 继续 button runs
        // this same value.
        if (dpi <= 700 && dpi >= 100) {
            setWmDensity(getPackageCodePath(), false);
        } else {
            warnDpiOutOfRange();
        }
    }

    // 用root权限执行command，不是重置时标记需要弹出倒计时确认框
    public void setWmDensity(final String path, final boolean reset) {
        // Code 1 is sent before the thread starts, so the loading dialog is showing while su
        // blocks.
        DialogUtils.sendCode(handler, 1);
        new Thread() {
            @Override
            public void run() {
                try {
                    // One su process per command: the command and exit are written to its stdin,
                    // and waitFor blocks the worker thread until the shell ends. Exit status 0
                    // counts as success; any other status or an exception reports code 2.
                    Process process = Runtime.getRuntime().exec("su");
                    DataOutputStream os = new DataOutputStream(process.getOutputStream());
                    os.writeBytes(command + "\n");
                    os.writeBytes("exit\n");
                    os.flush();
                    os.close();
                    if (process.waitFor() == 0) {
                        DialogUtils.sendCode(handler, 0);
                        // Only a non-reset change arms the countdown; the flag is static, so
                        // onResume can read it on the next resume.
                        if (!reset) {
                            RepeatTimer.running = true;
                        }
                    } else {
                        DialogUtils.sendCode(handler, 2);
                    }
                } catch (Exception e) {
                    DialogUtils.sendCode(handler, 2);
                }
            }
        }.start();
    }

    // dpi太大或者太小有风险，提示用户
    public void warnDpiOutOfRange(){
        // Does not set command itself and depends on the caller having already stored the
        // out-of-range value.
        DialogUtils.showConfirmDialog(this, "警告", "你输入的dpi值过大或者过小，可能会导致不必要的麻烦，是否继续？",
                "取消", "继续", new ItemAddCallback() {
                    @Override
                    public void onAdd() {
                        setWmDensity(getPackageCodePath(), false);
                    }
                });
    }

    // 返回主页面
    public void back(View view) {
        finish();
    }

    // 显示快捷设置menu
    public void menu(View view) {
        final ItemListAdapter adapter = new ItemListAdapter(this, dpiList);
        adapter.setItemClickListener(new ItemListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Saved entries can carry a space after the comma (see onDelete), so spaces are
                // stripped before parsing. Text that is still not a number, such as a blank entry
                // added by mistake, shows the error toast.
                String temp = dpiList.get(position).replace(" ","");
                try {
                    int number = Integer.parseInt(temp);
                    setDpi(number);
                } catch (NumberFormatException e) {
                    ToastUtils.showErrorToast(Dpi.this);
                }
            }
        });
        adapter.setDeleteListener(new ItemListAdapter.OnDeleteListener() {
            @Override
            public void onDelete(int position) {
                dpiList.remove(position);
                adapter.notifyDataSetChanged();
                SharedPreferences sp = getSharedPreferences("updata",MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Saves the list's toString without its brackets: [280, 320, 360] is stored as
                // "280, 320, 360", which leaves a leading space on later entries after onCreate
                // splits it. Deleting every entry stores "", the case onCreate clears.
                editor.putString("dpi",dpiList.toString().substring(1,dpiList.toString().length()-1));
                editor.commit();
                Log.d("哈哈哈",dpiList.toString().substring(1,dpiList.toString().length()-1));
            }
        });

        DialogUtils.showListDialog(this, "快捷设置", adapter, new ItemAddCallback() {
            @Override
            public void onAdd() {
                final InputCallback inputCallback = new InputCallback(){
                    @Override
                    public void onInput(String content) {
                        // Input is added without checks; spaces are stripped before saving, so
                        // adding 500 to [280, 320] stores "280,320,500".
                        dpiList.add(content);
                        adapter.notifyDataSetChanged();
                        SharedPreferences sp = getSharedPreferences("updata",MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        String replace = dpiList.toString().replace(" ","");
                        editor.putString("dpi",replace.substring(1,replace.length()-1));
                        editor.commit();
                        Log.d("哈哈哈",dpiList.toString().substring(1,dpiList.toString().length()-1));
                    }
                };
                DialogUtils.showInputDialog(Dpi.this, "添加",  "取消", "添加", inputCallback);
            }
        });
    }
    // 确定按钮，设置并保存dpi值
    public void ok(View view) {
        // 防止输入为空时点击确定直接闪退
        if (!dpiInput.getText().toString().equals("")) {
            // Non-empty input is parsed directly; both branches set command before acting, as
            // warnDpiOutOfRange requires.
            int inputDpiValue = Integer.parseInt(dpiInput.getText()
                    .toString());
            // 判断dpi是否在一个较为安全的范围
            if (inputDpiValue <= 700 && inputDpiValue >= 100) {
                command = "wm density " + inputDpiValue;
                setWmDensity(getPackageCodePath(), false);
                // Reads the density right away; handler code 0 reads it again once the command
                // finishes.
                showCurrentDpi();
            }else {
                command = "wm density " + inputDpiValue;
                warnDpiOutOfRange();
            }
        }
    }
    // 自定义重置按钮
    public void reset(View view) {
        // 默认设置
            resetDpi();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);    //隐藏标题
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//充满状态栏
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dpi);
        dpiInput = findViewById(R.id.dpiEditText1); // 输入框
        dpiNowText = findViewById(R.id.dpinow); //当前值
        showCurrentDpi();
        // 获取之前保存过的dpi值 默认提供的是一些安卓系统默认值
        SharedPreferences sp = getSharedPreferences("updata", MODE_PRIVATE);
        String dpiListString = sp.getString("dpi","280,320,360,400,440,480");
        // The ArrayList copy is needed because Arrays.asList is fixed-size, and the menu adds and
        // removes entries.
        dpiList = new ArrayList<String>(Arrays.asList(dpiListString.split(",")));
        // With every entry deleted the saved string is "", which split turns into one blank entry.
        dpiList.remove("");
        // 初始化自定义提示框
        loadingDialog = DialogUtils.createDialog(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending countdown so its task does not post code 5 after the screen closes.
        stopTimer();
    }
    @Override
    protected void onResume() {
        // The static flag set by a successful change is still set on this resume, which opens the
        // confirmation countdown.
        if (RepeatTimer.running) {
        //修改dpi后弹出倒计时确认框
            showResetDialog();
        }
        super.onResume();
    }


}
