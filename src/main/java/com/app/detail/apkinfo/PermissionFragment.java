/*
 * Lists a package's permissions in a ListView, with a switch on each entry showing whether it is
 * granted. onViewCreated binds the list, attaches an empty PermissionAdapter and reads the package
 * name from "key_pkg". onResume, which the fragment lifecycle calls after that, fetches
 * PackageInfo with GET_PERMISSIONS and hands it to PermissionLoader on a TaskRunner background
 * thread. Rows are PermissionItems that render either as section titles or as permission entries.
 * They reach the adapter through setPermissions, and because loading sits in onResume it is
 * repeated every time the fragment resumes.
 */
package com.app.detail.apkinfo;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.app.detail.MainApplication;
import com.app.detail.R;
import com.app.detail.util.FileUtils;
import com.app.detail.util.TaskRunner;

import java.util.ArrayList;
import java.util.List;

public class PermissionFragment extends Fragment {
    private String pkgName;

    private ListView permissionList;
    PermissionAdapter permissionAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail_permission, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // pkgName is set in onViewCreated, which runs before onResume. An empty name skips
        // loading, and an uninstalled package is only logged.
        if (!TextUtils.isEmpty(pkgName) && getContext() != null) {
            PackageManager pm = getContext().getPackageManager();
            try {
                final PackageInfo packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
                TaskRunner.getInstance().runInBackground(new PermissionLoader(this, packageInfo));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        permissionList = view.findViewById(R.id.list_permission);

        // The constructor ignores its argument, so null is passed. The list starts empty until
        // setPermissions fills it.
        permissionAdapter = new PermissionAdapter(null);
        permissionList.setAdapter(permissionAdapter);

        if (getArguments() != null) {
            pkgName = getArguments().getString("key_pkg");
        }
    }

    class PermissionAdapter extends BaseAdapter {

        private List<PermissionItem> permissions =new ArrayList<>();

        PermissionAdapter(PermissionLoader loader) {
        }

        /**
         * Copies the given items into the adapter's own list and redraws. It should run on the UI
         * thread because it drives the ListView.
         */
        public void setPermissions(List<PermissionItem> permissions) {
            this.permissions.clear();
            this.permissions.addAll(permissions);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return permissions.size();
        }

        @Override
        public Object getItem(int position) {
            return permissions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled across both row kinds, so each branch sets visibility, padding and
            // background again to clear what the other kind left behind.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.activity_apk_detail_permission_item, null);
            }
            Switch permissionSwitch = convertView.findViewById(R.id.sw_p_grant);
            TextView nameView = convertView.findViewById(R.id.tv_p_name);
            ImageView iconView = convertView.findViewById(R.id.img_ptitle_icon);
            PermissionItem permission = permissions.get(position);
            // TYPE_TITLE (-1) marks a section header: no switch, no indent and a label background,
            // with the icon shown only when hasIcon is set.
            if (permission.type == PermissionItem.TYPE_TITLE) {
                permissionSwitch.setVisibility(View.GONE);
                nameView.setText(permission.label);
                nameView.setPadding(0, 0, 0, 0);
                convertView.setBackgroundColor(getResources().getColor(R.color.detail_label_bg));
                if (permission.hasIcon) {
                    iconView.setVisibility(View.VISIBLE);
                } else {
                    iconView.setVisibility(View.GONE);
                }

            } else {
                iconView.setVisibility(View.GONE);
                // Entries get a 5dp left indent so they sit under their zero-padded titles.
                nameView.setPadding(FileUtils.dp2px(MainApplication.getAppContext(), 5.0f), 0, 0, 0);
                convertView.setBackgroundColor(Color.TRANSPARENT);
                permissionSwitch.setChecked(permission.granted);
                permissionSwitch.setVisibility(View.VISIBLE);
                // Strips the first "android.permission." prefix, so "android.permission.CAMERA"
                // shows "CAMERA". A label with hasIcon but no prefix is left unchanged.
                if (permission.label.startsWith("android.permission.") || permission.hasIcon) {
                    nameView.setText(permission.label.replaceFirst("android.permission.", ""));
                } else {
                    nameView.setText(permission.label);
                }
            }
            return convertView;
        }
    }

    /**
     * One row of the permission list: a title when type is TYPE_TITLE, otherwise a permission with
     * its grant state. The constructor ignores its loader argument, and as an inner class each
     * item holds a reference to the fragment.
     */
    class PermissionItem {
        public static final int TYPE_TITLE = -1;
        public int type;
        public boolean hasIcon;
        public boolean granted;
        public String label;

        PermissionItem(PermissionLoader loader) {
        }
     }
}
