/*
 * Static helpers that build and show themed dialogs from layout resources, plus a few helpers for
 * handler messages, activity state and a saved page choice. Each dialog method inflates a layout,
 * sets it as the content of a CustomDialog with the R.style.dialog theme, fills in its texts,
 * wires button listeners to the caller's callback and then shows it. Of the show methods, only the
 * loading and two-button ones take a dialog from the caller, made by createDialog, so the caller
 * can dismiss it later; the rest create their own. Callbacks are invoked without null checks and
 * must be non-null by the time a button that uses them is clicked.
 */
package com.valroto.tools.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valroto.tools.R;

public class DialogUtils {
    /**
     * Returns a dialog that is not yet shown, for passing to showLoadingDialog or
     * showTwoButtonDialog and later to dismissDialog.
     */
    public static CustomDialog createDialog(Context context) {
        return new CustomDialog(context, R.style.dialog, null);
    }

    /**
     * Back presses and outside touches cannot close this dialog, so it stays up until the caller
     * dismisses the same instance, for example with dismissDialog.
     */
    public static void showLoadingDialog(Context context, CustomDialog dialog) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shows a title, content and two labelled buttons in the caller's dialog; each button calls
     * its callback method first and dismisses the dialog after it returns.
     */
    public static void showTwoButtonDialog(Context context, CustomDialog dialog, String title, String content, String leftBtnStr, String rightBtnStr, ConfirmCallback confirmCallback) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_two_btn_dialog, null);
        dialog.setContentView(view);
        TextView titleTv = view.findViewById(R.id.tv_dialog_title);
        TextView contentTv = view.findViewById(R.id.tv_dialog_content);
        titleTv.setText(title);
        contentTv.setText(content);
        Button cancelBt = view.findViewById(R.id.bt_cancel);
        Button okBt = view.findViewById(R.id.bt_ok);
        cancelBt.setText(leftBtnStr);
        okBt.setText(rightBtnStr);
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCallback.onCancel();
                dialog.dismiss();
            }
        });
        okBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCallback.onConfirm();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Creates its own dialog and does not return it; tapping the add icon calls addCallback but
     * leaves the dialog open, and the rows come from the given adapter.
     */
    public static void showListDialog(Context context, String title, ListAdapter adapter, ItemAddCallback addCallback) {
        CustomDialog dialog = new CustomDialog(context, R.style.dialog, null);
        View view = LayoutInflater.from(context).inflate(R.layout.view_list_dialog, null);
        dialog.setContentView(view);
        ImageView addIv = view.findViewById(R.id.iv_add_item);
        addIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCallback.onAdd();
            }
        });
        TextView titleTv = view.findViewById(R.id.list_dialog_title);
        titleTv.setText(title);
        ListView listView = view.findViewById(R.id.rv_dialog);
        listView.setAdapter(adapter);
        dialog.show();
    }

    /**
     * Informational dialog whose single button just dismisses it; nothing is reported back to the
     * caller.
     */
    public static void showOneButtonDialog(Context context, String dialogTitle, String contentStr, String okStr) {
        CustomDialog confirmDialog = new CustomDialog(context, R.style.dialog, null);
        View view = LayoutInflater.from(context).inflate(R.layout.view_one_btn_dialog, null);
        confirmDialog.setContentView(view);
        TextView title = view.findViewById(R.id.tv_dialog_title);
        TextView content = view.findViewById(R.id.tv_dialog_content);
        title.setText(dialogTitle);
        content.setText(contentStr);
        Button bt_ok = view.findViewById(R.id.bt_ok);
        bt_ok.setText(okStr);
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }

        });
        confirmDialog.show();
    }

    /**
     * Unlike showConfirmDialog, this dismisses the dialog before the callback runs, so anything
     * the callback shows appears after this dialog has been closed.
     */
    public static void showOneButtonDialogWithCallback(Context context, String dialogTitle, String contentStr, String okStr, ItemAddCallback itemAddCallback) {
        CustomDialog confirmDialog = new CustomDialog(context, R.style.dialog, null);
        View view = LayoutInflater.from(context).inflate(R.layout.view_one_btn_dialog, null);
        confirmDialog.setContentView(view);
        TextView title = view.findViewById(R.id.tv_dialog_title);
        TextView content = view.findViewById(R.id.tv_dialog_content);
        title.setText(dialogTitle);
        content.setText(contentStr);
        Button bt_ok = view.findViewById(R.id.bt_ok);
        bt_ok.setText(okStr);
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                itemAddCallback.onAdd();
            }

        });
        confirmDialog.show();
    }

    /**
     * Cancel closes the dialog without calling back; confirm passes the EditText text, which may
     * be empty, to inputCallback and then dismisses.
     */
    public static void showInputDialog(Context context, String dialogTitle, String cancleStr, String confirmStr, InputCallback inputCallback) {
        CustomDialog confirmDialog = new CustomDialog(context, R.style.dialog, null);
        View view = LayoutInflater.from(context).inflate(R.layout.view_et_dialog, null);
        confirmDialog.setContentView(view);
        TextView title = view.findViewById(R.id.tv_dialog_title);
        EditText input = view.findViewById(R.id.et_input);
        title.setText(dialogTitle);
        Button bt_ok = view.findViewById(R.id.bt_ok);
        Button bt_cancle = view.findViewById(R.id.bt_cancel);
        bt_cancle.setText(cancleStr);
        bt_ok.setText(confirmStr);
        bt_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }

        });
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputCallback.onInput(input.getText().toString());
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    /**
     * Uses the same two-button layout as showTwoButtonDialog, but on a dialog it creates itself
     * and with a callback for confirm only; cancel just dismisses.
     */
    public static void showConfirmDialog(Context context, String dialogTitle, String contentStr, String cancleStr, String confirmStr, ItemAddCallback itemAddCallback) {
        CustomDialog confirmDialog = new CustomDialog(context, R.style.dialog, null);
        View view = LayoutInflater.from(context).inflate(R.layout.view_two_btn_dialog, null);
        confirmDialog.setContentView(view);
        TextView title = view.findViewById(R.id.tv_dialog_title);
        TextView content = view.findViewById(R.id.tv_dialog_content);
        title.setText(dialogTitle);
        content.setText(contentStr);
        Button bt_cancle = view.findViewById(R.id.bt_cancel);
        Button bt_confirm = view.findViewById(R.id.bt_ok);
        bt_cancle.setText(cancleStr);
        bt_confirm.setText(confirmStr);
        bt_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        bt_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemAddCallback.onAdd();
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    /**
     * Single-action callback used by the list dialog's add icon and by the confirm buttons of the
     * callback and confirm dialogs.
     */
    public interface ItemAddCallback {
        void onAdd();
    }

    /**
     * Receives the input dialog's text at the moment confirm is pressed.
     */
    public interface InputCallback {
        void onInput(String content);
    }

    /**
     * Sends a new Message whose what equals code for codes 0 to 4; any other code is sent with
     * what left at Message's default of 0.
     */
    public static void sendCode(Handler handler, int code) {
        Message message = new Message();
        switch (code) {
            case 0:
                message.what = 0;
                break;
            case 1:
                message.what = 1;
                break;
            case 2:
                message.what = 2;
                break;
            case 3:
                message.what = 3;
                break;
            case 4:
                message.what = 4;
                break;
        }
        handler.sendMessage(message);

    }

    /**
     * Callback for showTwoButtonDialog; each click calls exactly one of the two methods, and the
     * dialog is dismissed right after.
     */
    public interface ConfirmCallback {
        void onConfirm();

        void onCancel();
    }

    public static void dismissDialog(CustomDialog dialog) {
        dialog.dismiss();
    }

    /**
     * Returns false for a null, finishing or restricted activity, and on API 17 and up also for a
     * destroyed one, because isDestroyed exists only from that level.
     */
    public static boolean isActivityAlive(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isRestricted()) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (activity.isDestroyed()) {
                    return false;
                }
            }
        } catch (Exception ex) {
            // A throw from the destroyed check is only logged, and the method falls through to
            // report the activity as alive.
            ex.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
        return true;
    }

    /**
     * Lets the user choose which page opens, stored as pageIndex in the private "updata"
     * preferences: 0 for collect, 1 for all.
     */
    public static void showPageChooseDialog(Context context) {
        CustomDialog pageChooseDialog = new CustomDialog(context, R.style.dialog, null);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_open_page_choose, null);
        ImageView collectIcon = view.findViewById(R.id.iv_collect);
        ImageView allIcon = view.findViewById(R.id.iv_all);
        RadioButton collectButton = view.findViewById(R.id.rb_collect);
        RadioButton allButton = view.findViewById(R.id.rb_all);
        SharedPreferences read = context.getSharedPreferences("updata", Context.MODE_PRIVATE);
        SharedPreferences.Editor update = context.getSharedPreferences("updata", Context.MODE_PRIVATE).edit();
        // A missing key reads as 0 and selects collect; any nonzero stored value selects all.
        if (read.getInt("pageIndex", 0) == 0) {
            collectButton.setChecked(true);
            allButton.setChecked(false);
        } else {
            collectButton.setChecked(false);
            allButton.setChecked(true);
        }
        // The icon and the radio button of each choice share one listener, which writes the value
        // with a synchronous commit and then sets both buttons so exactly one shows as checked.
        View.OnClickListener chooseCollect = v -> {
            update.putInt("pageIndex", 0);
            update.commit();
            collectButton.setChecked(true);
            allButton.setChecked(false);
        };
        View.OnClickListener chooseAll = v -> {
            update.putInt("pageIndex", 1);
            update.commit();
            collectButton.setChecked(false);
            allButton.setChecked(true);
        };
        collectIcon.setOnClickListener(chooseCollect);
        collectButton.setOnClickListener(chooseCollect);
        allIcon.setOnClickListener(chooseAll);
        allButton.setOnClickListener(chooseAll);

        pageChooseDialog.setContentView(view);
        pageChooseDialog.show();
    }

}
