/*
 * Static helpers that show a titled AlertDialog on the given activity and report taps through
 * ConfirmCallback, whose first argument is the tag confirm or cancel and the rest are the params
 * handed in.
 */
package com.alvelix.lke.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * 提示对话框
 */
public class DialogUtils {

    public interface ConfirmCallback {
        void onConfirm(String tag, String... params);
    }

    public static void showMessage(Activity activity, String message) {
        // No listener is set, so the button only closes the dialog and nothing is reported.
        new AlertDialog.Builder(activity).setTitle("提示").setMessage(message).setPositiveButton("确定", null).show();
    }

    public static void showConfirm(Activity activity, String message, final ConfirmCallback callback) {
        // Not cancelable, so the back key cannot close it; its one button calls back with tag
        // confirm and an empty params array.
        new AlertDialog.Builder(activity).setTitle("提示").setMessage(message).setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirm("confirm");
                    }
                }).show();
    }

    /**
     * The same params go back on either button; closing by the back key calls nothing.
     */
    public static void showConfirmCancel(Activity activity, String message, final ConfirmCallback callback, final String... params) {
        new AlertDialog.Builder(activity).setTitle("提示").setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirm("confirm", params);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirm("cancel", params);
                    }
                }).show();
    }
}
