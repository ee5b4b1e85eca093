/*
 * Gathers static device facts from Build, ActivityManager, StatFs and kernel text files under
 * /proc and /sys. Each method is independent and keeps no state. Failures turn into 0 or an empty
 * string rather than exceptions, except getCoreNum(), which always asks the runtime. Storage
 * methods share getSize(), and the SD methods check the mount state first.
 */
package com.norlavex.support.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Hardware facts for EglsBase.prepare(). Sizes are in MB; what cannot be read is 0 or "".
 */
public class DeviceUtil {

    /**
     * Bytes divide by this to give MB: 2147483648 bytes gives 2048.0.
     */
    private static final float MB = 1024f * 1024f;

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String[] getABIS() {
        // Returns an empty array instead of null so callers can iterate without a check.
        return Build.SUPPORTED_ABIS != null ? Build.SUPPORTED_ABIS : new String[0];
    }

    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without the service, the MemoryInfo keeps its zero fields, so both RAM getters return 0.
        if (am != null) {
            am.getMemoryInfo(info);
        }
        return info;
    }

    public static float getAvailableRAM(Context context) {
        return getMemoryInfo(context).availMem / MB;
    }

    public static float getTotalRAM(Context context) {
        return getMemoryInfo(context).totalMem / MB;
    }

    private static float getSize(File dir, boolean available) {
        // Any failure from StatFs, such as a missing path, gives 0.
        try {
            StatFs stat = new StatFs(dir.getPath());
            return (available ? stat.getAvailableBytes() : stat.getTotalBytes()) / MB;
        } catch (Exception e) {
            return 0;
        }
    }

    public static float getAvailableROM() {
        return getSize(Environment.getDataDirectory(), true);
    }

    public static float getTotalROM() {
        return getSize(Environment.getDataDirectory(), false);
    }

    private static boolean isSDMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static float getAvailableSD() {
        // An unmounted card reports 0 for both available and total space.
        return isSDMounted() ? getSize(Environment.getExternalStorageDirectory(), true) : 0;
    }

    public static float getTotalSD() {
        return isSDMounted() ? getSize(Environment.getExternalStorageDirectory(), false) : 0;
    }

    /**
     * The "Hardware" (ARM) or "model name" (x86) line of /proc/cpuinfo.
     */
    public static String getCoreModel() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The first matching line wins, so on a file with both, whichever comes first is
                // used.
                if (line.startsWith("Hardware") || line.startsWith("model name")) {
                    // Takes the text after the colon: "Hardware\t: abc" gives "abc".
                    return line.substring(line.indexOf(':') + 1).trim();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static int getCoreNum() {
        return Runtime.getRuntime().availableProcessors();
    }

    private static String readLine(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line = reader.readLine();
            // Only the first line of the file is used; an empty file gives "".
            return line != null ? line.trim() : "";
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Highest frequency of cpu0 in kHz.
     */
    public static String getCPUMaxFreq() {
        return readLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
    }

    /**
     * Highest GPU clock in Hz where the kernel exposes it (Adreno's kgsl).
     */
    public static String getGPUMaxFreq() {
        return readLine("/sys/class/kgsl/kgsl-3d0/max_gpuclk");
    }
}
