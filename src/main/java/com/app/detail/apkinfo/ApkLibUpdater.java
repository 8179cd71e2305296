/*
 * Posted to the UI thread with a list of library entry names from the APK. run writes their count
 * into the fragment's title and sets a LibAdapter over the same list, so the fragment's views must
 * already exist.
 */
package com.app.detail.apkinfo;

import com.app.detail.R;

import java.util.List;

/**
 * Shows the native libraries read from the APK: replaces the "loading" title with their count and
 * lists them. Runs on the UI thread.
 */
public class ApkLibUpdater implements Runnable {

    private final ApkFilesFragment fragment;
    private final List<String> apkNativeLibs;

    public ApkLibUpdater(ApkFilesFragment fragment, List<String> apkNativeLibs) {
        this.fragment = fragment;
        this.apkNativeLibs = apkNativeLibs;
    }

    @Override
    public void run() {
        fragment.nativeLibTitle.setText(fragment.getString(R.string.label_apk_lib_title, String.valueOf(apkNativeLibs.size())));
        fragment.apkNativeLibList.setAdapter(fragment.new LibAdapter(apkNativeLibs));
    }
}
