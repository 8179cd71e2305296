/*
 * Holds an app's label and package name as plain public fields. loadIcon asks the package manager
 * again on every call and keeps nothing.
 */
package com.app.detail.bean;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * An installed app as the app list shows it.
 */
public class AppData {

    public String appName;
    public String pkgName;

    public AppData(String appName, String pkgName) {
        this.appName = appName;
        this.pkgName = pkgName;
    }

    /**
     * The app's icon, or null if the package is no longer installed.
     */
    public Drawable loadIcon(Context context) {
        try {
            return context.getPackageManager().getApplicationIcon(pkgName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
