/*
 * Robolectric tests that install packages through the shadow package manager, drive the app list
 * and the detail screens, and read back the labels and rows they show. Background work runs on
 * real threads, so any result that arrives through TaskRunner is checked with waitFor. waitFor
 * polls a condition while idling the main looper, which lets the posted UI work run.
 */
package com.app.detail.apkinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.detail.R;
import com.app.detail.activity.ApkDetailPagerActivity;
import com.app.detail.activity.FloatSearchActivity;
import com.app.detail.util.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppDetailTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();

    /**
     * Builds a minimal PackageInfo with a label, an APK path and a native library folder under
     * dir, and one zero flag per permission, meaning none granted. The shadow then reports the
     * package as installed, and tests that change flags later reinstall the same object.
     */
    private PackageInfo install(String pkg, String label, String dir, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = dir + "/base.apk";
        info.applicationInfo.nativeLibraryDir = dir + "/lib";
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = new int[permissions.length];
        shadowOf(pm).installPackage(info);
        return info;
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Polls up to 500 times 10 ms, about five seconds. Idling the main looper each round runs
        // the runnables posted through TaskRunner, without which results would never appear. The
        // final assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> rows(ViewGroup list) {
        // Measuring and laying out at a fixed 2000-pixel square makes the RecyclerView bind its
        // visible rows so their child views can be read. Each row becomes "name package".
        int spec = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY);
        list.measure(spec, spec);
        list.layout(0, 0, 2000, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.tv_app_name) + " " + text(list.getChildAt(i), R.id.tv_app_pkg));
        }
        return rows;
    }

    private RecyclerView appList() throws Exception {
        install("com.example.mail", "Mail", "/none");
        install("org.sample.camera", "Camera", "/none");
        // setup takes the activity to resumed, which starts the background load. Both apps arrive
        // in one addAll, so seeing the Camera row means Mail is there too.
        RecyclerView list = Robolectric.buildActivity(FloatSearchActivity.class).setup().get().findViewById(R.id.list_app);
        waitFor(() -> rows(list).contains("Camera org.sample.camera"));
        return list;
    }

    private static View onlyRow(RecyclerView list, String search) {
        ((EditText) ((View) list.getParent()).findViewById(R.id.et_search)).setText(search);
        return rows(list).size() == 1 ? list.getChildAt(0) : null;
    }

    @Test
    public void listShowsInstalledAppsAndSearchNarrowsThem() throws Exception {
        RecyclerView list = appList();
        assertTrue(rows(list).contains("Mail com.example.mail"));
        // "CAMERA" matches the label regardless of case, and "example.m" matches only Mail's
        // package.
        assertEquals("Camera", text(onlyRow(list, "CAMERA"), R.id.tv_app_name));
        assertEquals("Mail", text(onlyRow(list, "example.m"), R.id.tv_app_name));
        onlyRow(list, "nothing like it");
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void startButtonLaunchesAppsWithALaunchIntentOnly() throws Exception {
        RecyclerView list = appList();
        ComponentName main = new ComponentName("com.example.mail", "com.example.mail.Main");
        // Only Mail gets an activity with a MAIN/LAUNCHER filter, so Camera has no launch intent
        // and its start button must start nothing.
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);

        onlyRow(list, "org.sample.camera").findViewById(R.id.img_start).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        onlyRow(list, "com.example.mail").findViewById(R.id.img_start).performClick();
        assertEquals(main, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
    }

    @Test
    public void tappingARowOpensItsDetailPages() throws Exception {
        // The row click starts the detail screen. Building it from the captured intent checks that
        // the name and package travel as extras.
        onlyRow(appList(), "com.example.mail").performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ApkDetailPagerActivity details = Robolectric.buildActivity(ApkDetailPagerActivity.class, intent).setup().get();
        assertEquals("Mail", details.getTitle());
        assertEquals("Permissions", ((ViewPager) details.findViewById(R.id.view_pager)).getAdapter().getPageTitle(1));
        View page = details.getWindow().getDecorView();
        // Mail's folder /none doesn't exist, so both counts on the files page are zero at once.
        // The count of libraries inside the APK only arrives later from the background read.
        assertEquals("APK files (0)", text(page, R.id.tv_apk_location_title));
        assertEquals("Installed native libraries (0)", text(page, R.id.tv_install_lib_folder));
        waitFor(() -> text(page, R.id.tv_apk_file_native_lib_title).equals("Native libraries in the APK (0)"));
    }

    private static ActivityController<ApkDetailPagerActivity> openDetails(String pkg) {
        // Sets only key_pkg, the extra both pages read. setup resumes the activity so the pager
        // creates its pages.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApkDetailPagerActivity.class).putExtra("key_pkg", pkg);
        return Robolectric.buildActivity(ApkDetailPagerActivity.class, intent).setup();
    }

    private static File zip(File file, String... entries) throws Exception {
        // Writes a zip of empty entries with the given names, creating the parent folders first.
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
            }
        }
        return file;
    }

    @Test
    public void filesPageListsApksInstalledLibsAndLibsInsideTheAbiSplit() throws Exception {
        File base = zip(new File(tmp.getRoot(), "base.apk"), "classes.dex");
        // The files page is expected to list both APKs in the package folder and to find the two
        // .so entries, which sit only in the split; a.xml is not a library.
        File split = zip(new File(tmp.getRoot(), "split_config.arm64_v8a.apk"), "lib/arm64-v8a/liba.so", "lib/arm64-v8a/libb.so", "a.xml");
        // This single file in the lib folder beside the APKs is the one installed native library
        // expected below.
        zip(new File(tmp.getRoot(), "lib/libc.so"));
        install("com.example.mail", "Mail", tmp.getRoot().getPath());
        View page = openDetails("com.example.mail").get().getWindow().getDecorView();

        assertEquals("APK files (2)", text(page, R.id.tv_apk_location_title));
        ViewGroup apks = page.findViewById(R.id.layout_apk_location);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < apks.getChildCount(); i++) {
            shown.add(text(apks.getChildAt(i), R.id.tv_apk_path) + " " + text(apks.getChildAt(i), R.id.tv_apk_size));
        }
        // Both zips are under 1024 bytes, so each row reads as the path followed by the plain byte
        // count and "B".
        assertTrue(shown.contains(base.getPath() + " " + base.length() + "B"));
        assertTrue(shown.contains(split.getPath() + " " + split.length() + "B"));
        assertEquals("Installed native libraries (1)", text(page, R.id.tv_install_lib_folder));
        assertEquals(1, ((ListView) page.findViewById(R.id.list_native_lib)).getCount());
        waitFor(() -> text(page, R.id.tv_apk_file_native_lib_title).equals("Native libraries in the APK (2)"));
        assertEquals("lib/arm64-v8a/liba.so", ((ListView) page.findViewById(R.id.list_apk_file_native_lib)).getItemAtPosition(0));
    }

    @Test
    public void sizesStepThroughUnitsAndANonZipHasNoLibs() throws Exception {
        // 1023 stays in bytes, 1536 is 1.5 KB and 2^20 is exactly one MB. 2^41 goes past GB, but
        // GB is the last unit, giving 2048.00GB.
        assertEquals("1023B 1.50KB 1.00MB 2048.00GB", FileUtils.formatSize(1023) + " " + FileUtils.formatSize(1536)
                + " " + FileUtils.formatSize(1L << 20) + " " + FileUtils.formatSize(2L << 40));
        // An empty file is not a readable zip, so the IOException path returns an empty list.
        assertEquals(0, FileUtils.readApkNativeLibs(tmp.newFile("plain.apk").getPath()).size());
    }

    private void definePermission(String name, int level) {
        PermissionInfo info = new PermissionInfo();
        info.name = name;
        info.protectionLevel = level;
        shadowOf(pm).addPermissionInfo(info);
    }

    /** Opens the permissions page; each row as "# title" (" !" with the icon) or "name=granted". */
    private static List<String> permissionRows(ApkDetailPagerActivity details) {
        ((ViewPager) details.findViewById(R.id.view_pager)).setCurrentItem(1);
        ListView list = details.findViewById(R.id.list_permission);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows come from getView directly, so no layout pass is needed. A visible switch tells
            // a permission row from a title row.
            View row = list.getAdapter().getView(i, null, list);
            Switch grant = row.findViewById(R.id.sw_p_grant);
            boolean icon = row.findViewById(R.id.img_ptitle_icon).getVisibility() == View.VISIBLE;
            rows.add(grant.getVisibility() == View.VISIBLE ? text(row, R.id.tv_p_name) + "=" + grant.isChecked()
                    : "# " + text(row, R.id.tv_p_name) + (icon ? " !" : ""));
        }
        return rows;
    }

    @Test
    public void permissionsPageShowsGroupsAndReloadsGrantStateOnResume() throws Exception {
        definePermission("android.permission.CAMERA", PermissionInfo.PROTECTION_DANGEROUS);
        definePermission("android.permission.RECORD_AUDIO", PermissionInfo.PROTECTION_DANGEROUS);
        definePermission("android.permission.INTERNET", PermissionInfo.PROTECTION_NORMAL);
        PackageInfo info = install("com.example.mail", "Mail", "/none", "android.permission.CAMERA",
                "android.permission.INTERNET", "com.example.UNDEFINED", "android.permission.RECORD_AUDIO");
        int granted = PackageInfo.REQUESTED_PERMISSION_GRANTED;
        // Flags follow the request order: CAMERA and INTERNET are granted, the undefined name and
        // RECORD_AUDIO are not. Reinstalling makes the shadow report the new flags.
        info.requestedPermissionsFlags = new int[]{granted, granted, 0, 0};
        shadowOf(pm).installPackage(info);

        ActivityController<ApkDetailPagerActivity> controller = openDetails("com.example.mail");
        // Groups follow the protection level, normal before dangerous, and the undefined name
        // comes last under Other. Within a group, rows keep their request order, and only the
        // dangerous title has the icon. Names starting with android.permission are expected
        // without that prefix.
        waitFor(() -> permissionRows(controller.get()).equals(List.of("# Normal", "INTERNET=true", "# Dangerous !",
                "CAMERA=true", "RECORD_AUDIO=false", "# Other", "com.example.UNDEFINED=false")));

        // Flipping the grants and cycling pause and resume must refresh the rows, so the grant
        // states are read again on resume and not only once.
        info.requestedPermissionsFlags = new int[]{0, granted, 0, granted};
        shadowOf(pm).installPackage(info);
        controller.pause().resume();
        waitFor(() -> permissionRows(controller.get()).containsAll(List.of("CAMERA=false", "RECORD_AUDIO=true")));
    }

    @Test
    public void permissionGroupsHoldOnlyTheirLevelAndNoPermissionsGiveNoRows() throws Exception {
        // Signature sorts after normal, and each permission must appear only under its own level's
        // title.
        definePermission("com.example.SIGNED", PermissionInfo.PROTECTION_SIGNATURE);
        definePermission("android.permission.INTERNET", PermissionInfo.PROTECTION_NORMAL);
        install("com.example.mail", "Mail", "/none", "com.example.SIGNED", "android.permission.INTERNET");
        ApkDetailPagerActivity details = openDetails("com.example.mail").get();
        waitFor(() -> permissionRows(details).equals(List.of("# Normal", "INTERNET=false", "# Signature", "com.example.SIGNED=false")));

        // Index 1 is taken to be the permissions page, since the pager has created both pages by
        // now.
        PermissionFragment fragment = (PermissionFragment) details.getSupportFragmentManager().getFragments().get(1);
        // An empty PackageInfo has null requestedPermissions, so the loader posts an empty list.
        // Running it on the test thread and then idling the looper applies that list before the
        // check.
        new PermissionLoader(fragment, new PackageInfo()).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, permissionRows(details).size());
    }
}
