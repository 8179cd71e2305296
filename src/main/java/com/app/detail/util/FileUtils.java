/*
 * Static helpers with no shared state, used for sizes and paths on disk, for entry names inside an
 * APK read as a zip, and for converting dp to pixels.
 */
package com.app.detail.util;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB"};

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative values: 3dp
        // at density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A byte count as "512B", "1.50KB", "2.00MB" or "3.25GB".
     */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + SIZE_UNITS[0];
        }
        double value = size;
        int unit = 0;
        // Divides by 1024 until the value drops below 1024 or the unit reaches GB. So 1536 gives
        // 1.5 and "1.50KB", while 2^41 bytes stops at "2048.00GB".
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, SIZE_UNITS[unit]);
    }

    /**
     * Adds the paths of the files under dir and its sub folders to paths (null: a new list).
     */
    public static ArrayList<String> listFilePaths(File dir, FileFilter filter, ArrayList<String> paths) {
        if (paths == null) {
            paths = new ArrayList<>();
        }
        // The filter applies to folders too, so a folder it rejects is never entered. listFiles
        // gives null when dir isn't a readable folder, and then paths comes back unchanged.
        File[] files = dir.listFiles(filter);
        if (files == null) {
            return paths;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                listFilePaths(file, filter, paths);
            } else {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }

    /**
     * The native library entries (lib/ABI/NAME.so) of the APK; empty if it isn't a readable zip.
     */
    public static List<String> readApkNativeLibs(String apkPath) {
        List<String> libs = new ArrayList<>();
        try (ZipFile zip = new ZipFile(apkPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                // Matching is on the entry path only. On a read error, any entries gathered before
                // it are still returned.
                if (name.startsWith("lib/") && name.endsWith(".so")) {
                    libs.add(name);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return libs;
    }
}
