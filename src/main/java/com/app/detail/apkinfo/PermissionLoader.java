/*
 * Runs off the UI thread with a package's PackageInfo and sorts each requested permission into a
 * group keyed by its base protection level. It then flattens the groups into one list in which a
 * title row comes before each group's permissions. The finished list is posted to the UI thread
 * and handed to the fragment's adapter, so the adapter only ever receives a complete list.
 */
package com.app.detail.apkinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.app.detail.MainApplication;
import com.app.detail.R;
import com.app.detail.apkinfo.PermissionFragment.PermissionItem;
import com.app.detail.util.TaskRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the permission rows in the background: the requested permissions grouped by protection
 * level, each group led by a title row.
 */
public class PermissionLoader implements Runnable {

    /** Type of a permission the device doesn't define; its group comes last. */
    static final int TYPE_OTHER = Integer.MAX_VALUE;

    private final PermissionFragment fragment;
    private final PackageInfo packageInfo;

    public PermissionLoader(PermissionFragment fragment, PackageInfo packageInfo) {
        this.fragment = fragment;
        this.packageInfo = packageInfo;
    }

    @Override
    public void run() {
        Context context = MainApplication.getAppContext();
        PackageManager pm = context.getPackageManager();
        // Keyed by type, so the groups come in protection level order.
        TreeMap<Integer, List<PermissionItem>> groups = new TreeMap<>();
        String[] requested = packageInfo.requestedPermissions;
        // requestedPermissions is null when a package requests nothing, which gives no rows.
        // requestedPermissionsFlags is indexed in step with it.
        for (int i = 0; requested != null && i < requested.length; i++) {
            PermissionItem item = fragment.new PermissionItem(this);
            item.label = requested[i];
            item.granted = (packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
            try {
                // The mask drops flag bits beyond the base level, so a dangerous permission with
                // extra flags still lands in the dangerous group. A name the device doesn't define
                // throws and goes to TYPE_OTHER.
                item.type = pm.getPermissionInfo(requested[i], 0).protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
            } catch (PackageManager.NameNotFoundException e) {
                item.type = TYPE_OTHER;
            }
            if (!groups.containsKey(item.type)) {
                groups.put(item.type, new ArrayList<PermissionItem>());
            }
            groups.get(item.type).add(item);
        }

        String[] levelTitles = context.getResources().getStringArray(R.array.permission_level_titles);
        final List<PermissionItem> rows = new ArrayList<>();
        for (Map.Entry<Integer, List<PermissionItem>> group : groups.entrySet()) {
            PermissionItem title = fragment.new PermissionItem(this);
            title.type = PermissionItem.TYPE_TITLE;
            // The base level indexes permission_level_titles directly, so the array needs one
            // title per level value. TYPE_OTHER would be out of range, so it takes its own string.
            title.label = group.getKey() == TYPE_OTHER
                    ? context.getString(R.string.permission_other_title) : levelTitles[group.getKey()];
            // Only the dangerous group's title gets the icon.
            title.hasIcon = group.getKey() == PermissionInfo.PROTECTION_DANGEROUS;
            rows.add(title);
            rows.addAll(group.getValue());
        }

        // Posted only while the fragment is still attached to a running activity.
        if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
            return;
        }
        TaskRunner.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.permissionAdapter.setPermissions(rows);
            }
        });
    }
}
