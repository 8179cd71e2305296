/*
 * Shows short toasts through the application context, so callers need no context.
 */
package com.app.detail.util;

import android.widget.Toast;

import com.app.detail.MainApplication;

public class ToastUtils {

    public static void show(String text) {
        Toast.makeText(MainApplication.getAppContext(), text, Toast.LENGTH_SHORT).show();
    }
}
