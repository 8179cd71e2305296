/*
 * Shows where an installed package's APK files live and which native libraries it carries.
 * onViewCreated binds the views, reads the package name from the "key_pkg" argument and looks the
 * package up through PackageManager. loadPackageInfo then adds one row per APK file with its size
 * and fills a list with the files under the installed native library directory. Last, it reads the
 * native library entries inside the chosen APK on a TaskRunner background thread and passes them
 * to ApkLibUpdater on the UI thread. The view fields must be bound before loadPackageInfo runs,
 * which is why the lookups come first in onViewCreated.
 */
package com.app.detail.apkinfo;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.app.detail.R;
import com.app.detail.util.FileUtils;
import com.app.detail.util.TaskRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApkFilesFragment extends Fragment {

    private String pkgName;

    private LinearLayout apkLocationLayout;
    private TextView apkLocationTitle;

    private TextView installLibTitle;
    private ListView nativeLibList;
    TextView nativeLibTitle;
    ListView apkNativeLibList;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent means the root's XML layout_ attributes get no parent to
        // apply to.
        return inflater.inflate(R.layout.fragment_detail_native, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        apkLocationTitle = view.findViewById(R.id.tv_apk_location_title);
        apkLocationLayout = view.findViewById(R.id.layout_apk_location);

        installLibTitle = view.findViewById(R.id.tv_install_lib_folder);
        nativeLibList = view.findViewById(R.id.list_native_lib);
        nativeLibTitle = view.findViewById(R.id.tv_apk_file_native_lib_title);
        apkNativeLibList = view.findViewById(R.id.list_apk_file_native_lib);

        if (getArguments() != null) {
            pkgName = getArguments().getString("key_pkg");
        }

        // A missing or empty package name skips loading entirely. An uninstalled package is only
        // logged. In both cases the views keep their layout defaults.
        if (!TextUtils.isEmpty(pkgName) && getContext() != null) {
            PackageManager pm = getContext().getPackageManager();
            try {
                PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);
                loadPackageInfo(pkgInfo);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void loadPackageInfo(PackageInfo pkgInfo) {
        final ApplicationInfo appInfo = pkgInfo.applicationInfo;
        String sourceDir = appInfo.sourceDir;
        // The folder is everything before the last slash, so "/data/app/x-1/base.apk" gives
        // "/data/app/x-1".
        String apkFolder = sourceDir.substring(0, sourceDir.lastIndexOf("/"));
        String nativeDir = appInfo.nativeLibraryDir;
        File apkFolderFile = new File(apkFolder);
        final ArrayList<File> allFileList = new ArrayList<>();
        // Before Lollipop only the single source APK is listed. From Lollipop on, every .apk file
        // directly in the install folder is listed, which picks up split APKs next to the base
        // one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            File file = new File(sourceDir);
            allFileList.add(file);
        } else {
            if (apkFolderFile.exists() && apkFolderFile.listFiles() != null) {
                for (File file : apkFolderFile.listFiles()) {
                    String name = file.getName();
                    if (!file.isDirectory() && name.endsWith(".apk")) {
                        // A split config APK whose name mentions arm or x86 replaces sourceDir, so
                        // the background scan reads native libraries from that split instead of
                        // the base APK. If several match, the last one returned by listFiles wins,
                        // and that order is not guaranteed.
                        if (name.startsWith("split_config") && (name.contains("arm") || name.contains("x86"))) {
                            sourceDir = file.getAbsolutePath();
                        }
                        allFileList.add(file);
                    }
                }
            }
        }

        // The title is formatted with the file count as a string, for example "2" for a base APK
        // plus one split.
        apkLocationTitle.setText(getString(R.string.label_apk_location_title, String.valueOf(allFileList.size())));

        for (File item : allFileList) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.activity_apk_detail_apk_location_item, null);
            TextView pathView = view.findViewById(R.id.tv_apk_path);
            TextView sizeView = view.findViewById(R.id.tv_apk_size);
            pathView.setText(item.getAbsolutePath());
            sizeView.setText(FileUtils.formatSize(item.length()));
            apkLocationLayout.addView(view);
        }

        File nativeDirFile = new File(nativeDir);
        // Lists what sits under nativeLibraryDir, which is what is installed on disk rather than
        // what the APK contains.
        List<String> nativeLibs = FileUtils.listFilePaths(nativeDirFile, null, null);
        installLibTitle.setText(getString(R.string.label_install_lib_title,  String.valueOf(nativeLibs.size())));
        LibAdapter libAdapter = new LibAdapter(nativeLibs);
        nativeLibList.setAdapter(libAdapter);

        //read apk file
        nativeLibTitle.setText("apk lib file loading....");
        // sourceDir is reassigned above, so it is copied into a final local that the anonymous
        // Runnable can capture.
        final String apkPath = sourceDir;
        TaskRunner.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
               final List<String> apkNativeLibs =  FileUtils.readApkNativeLibs(apkPath);
                // The read can finish after the user has left. Returning here skips the UI update
                // when the activity is gone or finishing, or the fragment has no context.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (getContext() == null) return;
                TaskRunner.getInstance().runOnUiThread(new ApkLibUpdater(ApkFilesFragment.this, apkNativeLibs));
            }
        });
    }

    /**
     * Adapter over absolute library file paths. Each row shows a shortened path and the file's
     * current size.
     */
    class LibAdapter extends BaseAdapter {

        private List<String> libPaths;

        public LibAdapter(List<String> libPaths) {
            this.libPaths = libPaths;
        }

        @Override
        public int getCount() {
            return libPaths.size();
        }

        @Override
        public Object getItem(int position) {
            return libPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only new rows are inflated. Both text views are reset on every call, so a recycled
            // row never keeps another library's text.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.activity_apk_detail_apk_location_item, null);
            }
            TextView pathView = convertView.findViewById(R.id.tv_apk_path);
            TextView sizeView = convertView.findViewById(R.id.tv_apk_size);
            String libPath = libPaths.get(position);
            // The path is cut from "/lib/" onward, so "/data/app/x-1/lib/arm64/libfoo.so" shows
            // "/lib/arm64/libfoo.so". Paths without that segment are shown whole.
            int start = libPath.indexOf("/lib/");
            if (start != -1) {
                pathView.setText(libPath.substring(start));
            } else {
                pathView.setText(libPath);
            }
            File libFile = new File(libPath);
            if (libFile.exists()) {
                sizeView.setText(FileUtils.formatSize(libFile.length()));
            } else {
                // A path that no longer exists shows a zero size instead of failing.
                sizeView.setText("0B");
            }

            return convertView;
        }
    }
}
