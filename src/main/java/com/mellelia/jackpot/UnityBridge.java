/*
 * Static helpers for Unity that report device facts: app storage paths checked by a write probe,
 * free disk space, locale, time zone, OS version, battery state and level, and process and system
 * memory. They can also start a Resemara detection request or launch another installed app by URL.
 * Each helper that touches the device reads UnityPlayer.currentActivity, so that must be set
 * before they are called.
 */
package com.mellelia.jackpot;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

public class UnityBridge {
    /**
     * Uses the external app files directory only when storage is mounted, not read-only, and a
     * probe directory can be created and deleted there; otherwise it uses the internal files
     * directory.
     */
    public static String getPersistentDirectory() {
        if (isExternalStorageAvailable() && isExternalStorageWritable()) {
            File external = UnityPlayer.currentActivity.getExternalFilesDir(null);
            if (external != null && external.exists()) {
                String path = external.getAbsolutePath();
                String verifyPath = path + File.separator + "__verify_write";
                File verifyDir = new File(verifyPath);
                // mkdir returns false if the probe directory already exists, so a probe left
                // behind makes this fall back to internal storage.
                boolean verified = verifyDir.mkdir() && verifyDir.exists() && verifyDir.isDirectory() && verifyDir.delete();
                if (verified) {
                    return path;
                }
            }
        }
        return UnityPlayer.currentActivity.getFilesDir().getAbsolutePath();
    }

    public static String getCacheDirectory() {
        if (isExternalStorageAvailable() && isExternalStorageWritable()) {
            File external = UnityPlayer.currentActivity.getExternalCacheDir();
            if (external != null && external.exists()) {
                String path = external.getAbsolutePath();
                String verifyPath = path + File.separator + "__verify_write";
                File verifyDir = new File(verifyPath);
                boolean verified = verifyDir.mkdir() && verifyDir.exists() && verifyDir.isDirectory() && verifyDir.delete();
                if (verified) {
                    return path;
                }
            }
        }
        return UnityPlayer.currentActivity.getCacheDir().getPath();
    }

    @SuppressLint("NewApi")
    public static long getDiskFreeSpace() {
        File storageDir;
        if (isExternalStorageAvailable() && isExternalStorageWritable()) {
            // Measures the shared external storage root, not the app-specific directory returned
            // by getPersistentDirectory.
            storageDir = Environment.getExternalStorageDirectory();
        } else {
            storageDir = Environment.getDataDirectory();
        }
        StatFs stat = new StatFs(storageDir.getAbsolutePath());
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? (stat.getAvailableBlocksLong() * stat.getBlockSizeLong()) / 1024 : ((long) stat.getAvailableBlocks() * stat.getBlockSize()) / 1024;
    }

    public static String getDefaultLocaleString() {
        return Locale.getDefault().toString();
    }

    /**
     * Never returns null: a null value or any exception gives an empty string.
     */
    public static String getDefaultLocaleCountry() {
        try {
            String country = Locale.getDefault().getCountry();
            return country != null ? country : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDefaultLocaleLanguage() {
        try {
            String language = Locale.getDefault().getLanguage();
            return language != null ? language : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Starts identifier creation and returns the request so the caller keeps a reference to it.
     */
    public static ResemaraDetectionIdentifierRequest getResemaraDetectionId(Listener listener) {
        ResemaraDetectionIdentifierRequest request = new ResemaraDetectionIdentifierRequest(listener);
        request.createResemaraDetectionId();
        return request;
    }

    /**
     * Returns the int code of a BatteryStatusKind, or Unknown when no battery intent is available.
     */
    public static int getBatteryStatus() {
        int result;
        Intent battery = getBatteryIntent();
        if (battery == null) {
            result = BatteryStatusKind.Unknown.getKindInt();
        } else {
            BatteryStatusKind kind = BatteryStatusKind.Unknown;
            // A missing status reads as -1 and stays Unknown, like any unlisted value;
            // discharging and not charging both count as Discharging.
            switch (battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    kind = BatteryStatusKind.Charging;
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    kind = BatteryStatusKind.Discharging;
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    kind = BatteryStatusKind.Full;
                    break;
            }
            result = kind.getKindInt();
        }
        return result;
    }

    public static int getBatteryLevel() {
        Intent battery = getBatteryIntent();
        if (battery == null) {
            return 0;
        }
        // Raw level, not divided by EXTRA_SCALE, e.g. 50 on a scale of 100 returns 50; a missing
        // extra gives 0.
        return battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
    }

    private static boolean isExternalStorageAvailable() {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }
        return result;
    }

    /**
     * True for every state except read-only, including unmounted, so it is only meaningful
     * together with isExternalStorageAvailable.
     */
    private static boolean isExternalStorageWritable() {
        boolean writable = true;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            writable = false;
        }
        return writable;
    }

    /**
     * Sums total PSS in KiB over the entries returned for this single process id.
     */
    private static long getUsedMemory() {
        ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getApplication().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        final int[] pids = {android.os.Process.myPid()};
        Debug.MemoryInfo[] memoryInfos = am.getProcessMemoryInfo(pids);
        long totalPss = 0;
        for (Debug.MemoryInfo mi : memoryInfos) {
            totalPss += mi.getTotalPss();
        }
        return totalPss;
    }

    /**
     * Both memory helpers return bytes: availMem here, totalMem in getTotalMemory.
     */
    private static long getFreeMemory() {
        ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    private static long getTotalMemory() {
        ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    /**
     * Returns false on any exception, e.g. the package is not installed or no activity handles the
     * URL; the new task flags let the target open separately from this activity's task.
     */
    private static boolean LaunchApp(String url_scheme, String package_name) {
        try {
            // Throws if the target package is not installed
            UnityPlayer.currentActivity.getApplication().getApplicationContext().getPackageManager().getApplicationInfo(package_name, PackageManager.GET_META_DATA);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_scheme));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            UnityPlayer.currentActivity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static Intent getBatteryIntent() {
        Context context = UnityPlayer.currentActivity.getApplication().getApplicationContext();
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver registers nothing and returns the current sticky battery broadcast,
        // which may be null.
        return context.registerReceiver(null, batteryFilter);
    }

    private UnityBridge() {
    }
}
