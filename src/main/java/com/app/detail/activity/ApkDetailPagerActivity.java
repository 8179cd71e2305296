/*
 * Opens a two-tab pager for one app. start packs the app's package and name into the launching
 * intent, and onCreate titles the screen with the name. The pager's adapter then builds an
 * APK-files page and a permissions page, giving each the intent's extras as its arguments.
 */
package com.app.detail.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.app.detail.R;
import com.app.detail.apkinfo.ApkFilesFragment;
import com.app.detail.apkinfo.PermissionFragment;
import com.app.detail.bean.AppData;

/**
 * The details of one app: a page of its APK files and one of its permissions.
 */
public class ApkDetailPagerActivity extends FragmentActivity {

    private static final String KEY_PKG = "key_pkg";
    private static final String KEY_NAME = "key_name";

    public static void start(Activity activity, AppData app) {
        Intent intent = new Intent(activity, ApkDetailPagerActivity.class);
        intent.putExtra(KEY_PKG, app.pkgName);
        intent.putExtra(KEY_NAME, app.appName);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apk_detail_pager);
        setTitle(getIntent().getStringExtra(KEY_NAME));
        // Its length is the page count. getItem maps position 0 to the files page and every other
        // position to the permissions page, so a third title would give a second permissions page.
        final int[] titles = {R.string.tab_apk_files, R.string.tab_permissions};
        ViewPager pager = findViewById(R.id.view_pager);
        // With this behaviour only the visible page reaches the resumed state; the other page
        // stops at started.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                Fragment page = position == 0 ? new ApkFilesFragment() : new PermissionFragment();
                // The intent's extras hold the package under "key_pkg", the key both pages read.
                page.setArguments(getIntent().getExtras());
                return page;
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
    }
}
