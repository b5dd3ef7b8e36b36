/*
 * Shows short toasts. showToast keeps the toasts it creates in a shared static list and cancels
 * every tracked one before showing a new one, so repeated calls replace the previous message
 * instead of queuing behind it. The fixed success and error toasts are not tracked, so
 * cancelToasts does not affect them.
 */
package com.valroto.tools.utils;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;

public class ToastUtils {
    public static ArrayList<Toast> toastList = new ArrayList<>();

    public static void cancelToasts() {
        if (!toastList.isEmpty()) {
            for (Toast toast : toastList) {
                toast.cancel();
            }
            toastList.clear();
        }
    }

    public static void showErrorToast(Context context) {
        Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String str) {
        cancelToasts();
        Toast toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
        toastList.add(toast);
        toast.show();
    }

    public static void showSuccessToast(Context context) {
        Toast.makeText(context, "操作成功", Toast.LENGTH_SHORT).show();
    }
}
