/*
 * Loads every installed app on a background thread and keeps the full set in allApps, while the
 * adapter shows a filtered copy. Each change to the search text, and the arrival of the loaded
 * apps, calls filterApps. filterApps rebuilds the shown list from allApps and hands it to the
 * adapter. allApps is filled once per onCreate and only on the UI thread, so filterApps never sees
 * it change under it.
 */
package com.app.detail.activity;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.detail.R;
import com.app.detail.apkinfo.AppListAdapter;
import com.app.detail.bean.AppData;
import com.app.detail.util.TaskRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the installed apps; the search field narrows the list to apps whose name or package
 * contains its text, ignoring case.
 */
public class FloatSearchActivity extends Activity implements AppListAdapter.ItemClickListener {

    private final List<AppData> allApps = new ArrayList<>();
    private AppListAdapter appListAdapter;
    private EditText searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_float_search);
        searchView = findViewById(R.id.et_search);
        RecyclerView appList = findViewById(R.id.list_app);
        appList.setLayoutManager(new LinearLayoutManager(this));
        // Starts with null; rows come only from the later setApps calls in filterApps.
        appListAdapter = new AppListAdapter(null);
        appListAdapter.setListener(this);
        appList.setAdapter(appListAdapter);

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filterApps();
            }
        });

        final PackageManager pm = getPackageManager();
        TaskRunner.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<AppData> apps = new ArrayList<>();
                // The label lookup for each app runs here on the background thread, and the result
                // reaches the UI only through the posted runnable.
                for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                    apps.add(new AppData(pm.getApplicationLabel(info).toString(), info.packageName));
                }
                TaskRunner.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Appends on the UI thread, where filterApps reads the list, so allApps is
                        // never touched from two threads.
                        allApps.addAll(apps);
                        filterApps();
                    }
                });
            }
        });
    }

    private void filterApps() {
        // An empty search text is contained in every string, so it shows all apps. Locale.ROOT
        // keeps the lowercasing independent of the device language, so "CAMERA" matches "Camera".
        String key = searchView.getText().toString().toLowerCase(Locale.ROOT);
        List<AppData> shown = new ArrayList<>();
        for (AppData app : allApps) {
            if (app.appName.toLowerCase(Locale.ROOT).contains(key)
                    || app.pkgName.toLowerCase(Locale.ROOT).contains(key)) {
                shown.add(app);
            }
        }
        appListAdapter.setApps(shown);
    }
}
