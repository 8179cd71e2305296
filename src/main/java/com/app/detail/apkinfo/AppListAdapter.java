/*
 * RecyclerView adapter that shows one row per AppData with its icon, name and package. setApps
 * replaces the adapter's own copy of the list and redraws every row. Tapping a row opens
 * ApkDetailPagerActivity for that app, and tapping the start icon launches the app itself. Both
 * actions do nothing until setListener has stored a non-null listener, and the row tap casts that
 * listener to FloatSearchActivity, so it must be that activity.
 */
package com.app.detail.apkinfo;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.detail.MainApplication;
import com.app.detail.R;
import com.app.detail.activity.ApkDetailPagerActivity;
import com.app.detail.activity.FloatSearchActivity;
import com.app.detail.bean.AppData;
import com.app.detail.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter {

    /**
     * The adapter keeps its own list, so later changes to the caller's list do not reach it until
     * setApps is called again.
     */
    private List<AppData> apps = new ArrayList<>();
    private ItemClickListener listener;

    // the given list is not used; items are supplied through setApps
    public AppListAdapter(List<AppData> list) {
    }

    /**
     * The argument must be non-null, because addAll reads from it.
     */
    public void setApps(List<AppData> apps) {
        this.apps.clear();
        this.apps.addAll(apps);
        notifyDataSetChanged();
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.float_app_list_item, null);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AppViewHolder appHolder = (AppViewHolder) holder;
        appHolder.bind(apps.get(position));
        // A fresh click listener is attached on every bind and captures the position of that bind.
        appHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The cast throws ClassCastException unless the listener is a
                    // FloatSearchActivity.
                    FloatSearchActivity activity = (FloatSearchActivity) listener;
                    ApkDetailPagerActivity.start(activity, apps.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    private class AppViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView, startButton;
        private TextView nameView, pkgView;

        public AppViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.img_app_icon);
            nameView = itemView.findViewById(R.id.tv_app_name);
            pkgView = itemView.findViewById(R.id.tv_app_pkg);
            startButton = itemView.findViewById(R.id.img_start);
        }

        public void bind(AppData app) {
            // The icon is loaded on the main thread with the application context on every bind.
            this.iconView.setImageDrawable(app.loadIcon(MainApplication.getAppContext()));
            this.nameView.setText(app.appName);
            this.pkgView.setText(app.pkgName);
            this.startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        String pkg = app.pkgName;
                        Context context = MainApplication.getAppContext();
                        // Packages without a launcher activity return null here, and the tap then
                        // does nothing.
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkg);
                        if (launchIntent != null) {
                            // NEW_TASK is required because the activity is started from the
                            // application context, not from an Activity.
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            try {
                                context.startActivity(launchIntent);
                            } catch (Exception e) {
                                // Any failure to start the app is reported with a short toast
                                // instead of propagating.
                                ToastUtils.show("error");
                            }
                        }
                    }
                }
            });

        }
    }

    /**
     * Marker interface with no methods. Only its non-null state and the cast to
     * FloatSearchActivity are used.
     */
    public interface ItemClickListener {
    }
}
