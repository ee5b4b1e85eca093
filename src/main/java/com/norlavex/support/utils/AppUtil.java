/*
 * Static helpers for an Android app: reading manifest meta-data and package info, measuring the
 * screen and system bars, launching apps or the settings screen, vibrating, and producing device
 * identifiers. The identifier path shares state with EglsBase. getSerialNumber and getUniqueNumber
 * first reload EglsBase.gamePropFile into EglsBase.gamePropData and decode any stored value. If
 * nothing is stored, they compute a new value and write it back encrypted, so later runs return
 * the same one. enCode and deCode form a matching DES/CBC pair, with hex text handled by
 * byte2String and hexToBytes. EglsBase.gameActivity must be set before the Android-ID and
 * vibration helpers are used.
 */
package com.norlavex.support.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.norlavex.support.components.EglsBase;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.NoSuchElementException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AppUtil {

    private static final String SDK_PUBLIC_KEY = "";

    /**
     * Defaults to true until setFirstRun reads the stored flag; isFirstRun returns this value and
     * ignores its argument.
     */
    private static boolean isFirstRun = true;

    /**
     * Converts hex-encoded bytes back to raw bytes.
     */
    private static byte[] hexToBytes(byte[] hexBytes) {
        // Each output byte needs two hex characters, so an odd-length input is rejected.
        if (hexBytes.length % 2 != 0) {
            throw new IllegalArgumentException();
        } else {
            byte[] result = new byte[hexBytes.length / 2];

            for (int i = 0; i < hexBytes.length; i += 2) {
                String pair = new String(hexBytes, i, 2);
                // Each pair is parsed in base 16, then cast, so "FF" gives 255 and wraps to the
                // byte -1; a non-hex pair throws NumberFormatException.
                result[i / 2] = (byte) Integer.parseInt(pair, 16);
            }

            return result;
        }
    }

    /**
     * Hex-encodes bytes, two characters per byte, and upper-cases the result; a null array gives
     * an empty string.
     */
    private static String byte2String(byte[] bytes) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; bytes != null && i < bytes.length; ++i) {
            // Masking with 255 turns negative bytes positive, so -1 becomes "ff"; single-digit
            // results such as "5" get a leading zero, keeping every byte at exactly two
            // characters.
            String hex = Integer.toHexString(bytes[i] & 255);
            if (hex.length() == 1) {
                builder.append('0');
            }

            builder.append(hex);
        }

        return builder.toString().toUpperCase(Locale.getDefault());
    }

    private static final String ALGORITHM_DES = "DES/CBC/PKCS5Padding";

    /**
     * Reverses enCode: the hex text becomes bytes, which are DES-decrypted in CBC mode and decoded
     * with the platform charset. Null stays null, and on any exception, including odd-length or
     * non-hex input, the input comes back unchanged.
     */
    public static String deCode(String text) {
        if (text == null) {
            return null;
        } else {
            String result;
            try {
                byte[] keyBytes = "".getBytes();
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
                Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
                // Key, algorithm and IV must match those in enCode, or decryption fails and the
                // caller gets the stored hex text back as is.
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec("12345678".getBytes()));
                result = new String(cipher.doFinal(hexToBytes(text.getBytes())));
            } catch (Exception e) {
                e.printStackTrace();
                return text;
            }

            return result;
        }
    }

    /**
     * Empty stays empty and the literal "null" maps to null. Other text is DES/CBC encrypted with
     * PKCS5 padding and hex-encoded, so a 5-byte input pads to one 8-byte block and yields 16 hex
     * characters. On any exception the plain input is returned.
     */
    public static String enCode(String text) {
        if (text == null) {
            return null;
        } else if ("".equals(text)) {
            return "";
        } else if ("null".equals(text)) {
            return null;
        } else {
            String result;
            try {
                byte[] keyBytes = "".getBytes();
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
                Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec("12345678".getBytes()));
                result = byte2String(cipher.doFinal(text.getBytes()));
            } catch (Exception e) {
                e.printStackTrace();
                return text;
            }

            return result;
        }
    }

    public static ApplicationInfo getAppInfo(Activity activity) {
        return activity != null ? activity.getApplicationInfo() : null;
    }

    public static Bundle getAppMeta(Activity activity) {
        Bundle metaData = null;
        if (activity != null) {
            try {
                // GET_META_DATA is needed for metaData to be filled. A null activity, an unknown
                // package or absent meta-data all end in an empty Bundle, so callers can read keys
                // without null checks.
                ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getApplication().getPackageName(), PackageManager.GET_META_DATA);
                metaData = appInfo.metaData;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return metaData != null ? metaData : new Bundle();
    }

    public static String getLabel(Activity activity) {
        try {
            // A null activity makes getAppInfo return null, and the resulting exception is caught,
            // as is a missing label resource; both give an empty string.
            int labelRes = getAppInfo(activity).labelRes;
            return activity.getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns null when the package is not installed or has no launcher activity.
     */
    public static Intent getLaunchIntent(Context context, String packageName) {
        try {
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
            Intent queryIntent = new Intent(Intent.ACTION_MAIN, null);
            queryIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            queryIntent.setPackage(packageInfo.packageName);
            // next() throws NoSuchElementException when no activity matches, which is caught
            // below; only the first match is used.
            ResolveInfo resolveInfo = context.getApplicationContext().getPackageManager().queryIntentActivities(queryIntent, 0).iterator().next();
            if (resolveInfo != null) {
                String launchPackageName = resolveInfo.activityInfo.packageName;
                String launchClassName = resolveInfo.activityInfo.name;
                LogUtil.debug("AppUtil -> launchApp():launchPackageName = " + launchPackageName);
                LogUtil.debug("AppUtil -> launchApp():launchClassName = " + launchClassName);
                Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // NEW_TASK lets the intent be started from a context that is not an activity.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.setComponent(new ComponentName(launchPackageName, launchClassName));
                return launchIntent;
            }
        } catch (PackageManager.NameNotFoundException | NoSuchElementException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Areas 1 through 9 map to themselves and 10 maps to 2; 0 and any other value give 0.
     */
    public static int getPlatformServer(Activity activity) {
        int server = 0;
        switch (getPublishmentArea(activity)) {
            case 1:
                server = 1;
                break;
            case 2:
            case 10:
                server = 2;
                break;
            case 3:
                server = 3;
                break;
            case 4:
                server = 4;
                break;
            case 5:
                server = 5;
                break;
            case 6:
                server = 6;
                break;
            case 7:
                server = 7;
                break;
            case 8:
                server = 8;
                break;
            case 9:
                server = 9;
        }

        return server;
    }

    public static int getPublishmentArea(Activity activity) {
        // EGLS_SERVER_TYPE takes precedence; EGLS_PUBLISHMENT_AREA is read only when the first key
        // is absent or 0, and 0 results when both are missing.
        int area = getAppMeta(activity).getInt("EGLS_SERVER_TYPE", 0);
        if (area == 0) {
            area = getAppMeta(activity).getInt("EGLS_PUBLISHMENT_AREA", 0);
        }

        return area;
    }

    public static int getScreenHeight(Context context) {
        int height;
        // From API 17, getRealSize gives the full physical size including system bars; older
        // versions fall back to the usable display height.
        if (Build.VERSION.SDK_INT >= 17) {
            WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Point point = new Point();
            windowManager.getDefaultDisplay().getRealSize(point);
            height = point.y;
        } else {
            height = ((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        }

        return height;
    }

    public static int getScreenWidth(Context context) {
        int width;
        // Same split as getScreenHeight: real width from API 17, usable width before it.
        if (Build.VERSION.SDK_INT >= 17) {
            WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Point point = new Point();
            windowManager.getDefaultDisplay().getRealSize(point);
            width = point.x;
        } else {
            width = ((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        }

        return width;
    }

    /**
     * A stored value wins so the result stays stable across runs; otherwise Build.SERIAL is
     * upper-cased character by character and saved encrypted before it is returned.
     */
    public static String getSerialNumber() {
        String saved = loadSerialNumber();
        if (!FormatUtil.isEmpty(saved)) {
            return saved;
        } else {
            String serial = Build.SERIAL;
            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < serial.length(); ++i) {
                char c = serial.charAt(i);
                if (Character.isLowerCase(c)) {
                    c = Character.toUpperCase(c);
                }

                builder.append(c);
            }

            String serialNumber = builder.toString();
            saveSerialNumber(serialNumber);
            return serialNumber;
        }
    }

    public static int getStatusBarHeight(Context context) {
        int height = 0;
        // If the platform has no status_bar_height dimension, the identifier is 0 and the height
        // stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = context.getResources().getDimensionPixelSize(resourceId);
        }

        return height;
    }

    public static String getUniqueNumber() {
        String saved = loadUniqueNumber();
        if (!TextUtils.isEmpty(saved)) {
            return saved;
        } else {
            // Device fingerprint built from build property lengths plus the Android ID, then hashed
            String source = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                    Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
                    Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 +
                    Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 +
                    Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10 +
                    Build.TAGS.length() % 10 + Build.TYPE.length() % 10 + Build.USER.length() % 10;
            // Reads the Android ID through EglsBase.gameActivity, so that must be set; it is
            // appended after the thirteen digits, each a length mod 10, e.g. a 12-character BRAND
            // contributes "2".
            source = source + Settings.Secure.getString(EglsBase.gameActivity.getContentResolver(), "android_id");
            MessageDigest digest = null;

            try {
                digest = MessageDigest.getInstance("");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            digest.update(source.getBytes(), 0, source.length());
            byte[] hash = digest.digest();
            String uniqueNumber = "";

            // Values up to 15 get a leading zero, so 0x0A becomes "0a" (later "0A") and every hash
            // byte yields two characters.
            for (int i = 0; i < hash.length; ++i) {
                int value = hash[i] & 255;
                if (value <= 15) {
                    uniqueNumber = uniqueNumber + "0";
                }

                uniqueNumber = uniqueNumber + Integer.toHexString(value);
            }

            uniqueNumber = uniqueNumber.toUpperCase(Locale.getDefault());
            saveUniqueNumber(uniqueNumber);
            return uniqueNumber;
        }
    }

    public static int getVersionCode(Activity activity) {
        // Falls back to 1 when the package lookup fails.
        int versionCode = 1;

        try {
            versionCode = activity.getPackageManager().getPackageInfo(activity.getApplication().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    public static String getVersionName(Activity activity) {
        // Falls back to an empty string when the package lookup fails.
        String versionName = "";

        try {
            versionName = activity.getPackageManager().getPackageInfo(activity.getApplication().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * If getRealMetrics cannot be invoked reflectively, the height stays 0.
     */
    public static int getVirtualBarHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        int height = 0;

        try {
            // Real metrics include the navigation bar, the default display size does not
            Class.forName("android.view.Display").getMethod("getRealMetrics", DisplayMetrics.class).invoke(display, metrics);
            // Real minus usable height is the bar size, e.g. 2340 real and 2214 usable give 126.
            height = metrics.heightPixels - windowManager.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return height;
    }

    /**
     * Same approach as getVirtualBarHeight along the width; the result is nonzero only when the
     * usable width is smaller than the real width.
     */
    public static int getVirtualBarWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        int width = 0;

        try {
            Class.forName("android.view.Display").getMethod("getRealMetrics", DisplayMetrics.class).invoke(display, metrics);
            width = metrics.widthPixels - windowManager.getDefaultDisplay().getWidth();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return width;
    }

    public static boolean isFirstRun(Activity activity) {
        return isFirstRun;
    }

    public static String loadSerialNumber() {
        String serialNumber = "";
        // Reloads the property file into the shared EglsBase.gamePropData before reading, so a
        // value saved earlier is picked up. An empty store leaves the empty string, which callers
        // treat as nothing stored.
        FileUtil.loadPropFile(EglsBase.gamePropFile, EglsBase.gamePropData);
        if (EglsBase.gamePropData != null && EglsBase.gamePropData.size() > 0) {
            serialNumber = EglsBase.gamePropData.get("serialNumber");
        }

        return deCode(serialNumber);
    }

    public static String loadUniqueNumber() {
        String uniqueNumber = "";
        // Same load-then-read pattern as loadSerialNumber, for the uniqueNumber key.
        FileUtil.loadPropFile(EglsBase.gamePropFile, EglsBase.gamePropData);
        if (EglsBase.gamePropData != null && EglsBase.gamePropData.size() > 0) {
            uniqueNumber = EglsBase.gamePropData.get("uniqueNumber");
        }

        return deCode(uniqueNumber);
    }

    public static void openAppDetailSetting(Activity activity) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        // Targets EglsBase.packageName rather than the passed activity's package.
        intent.setData(Uri.fromParts("package", EglsBase.packageName, null));
        activity.startActivity(intent);
    }

    /**
     * Puts the encrypted value into the shared map and writes the whole map to disk only when both
     * the map and the file are set.
     */
    public static void saveSerialNumber(String serialNumber) {
        if (EglsBase.gamePropData != null) {
            EglsBase.gamePropData.put("serialNumber", enCode(serialNumber));
            if (EglsBase.gamePropFile != null && EglsBase.gamePropData != null) {
                FileUtil.savePropFile(EglsBase.gamePropFile, EglsBase.gamePropData);
            }
        }

    }

    public static void saveUniqueNumber(String uniqueNumber) {
        // Unlike saveSerialNumber there is no null guard, so EglsBase.gamePropData and
        // gamePropFile must already be set.
        EglsBase.gamePropData.put("uniqueNumber", enCode(uniqueNumber));
        FileUtil.savePropFile(EglsBase.gamePropFile, EglsBase.gamePropData);
    }

    public static void setFirstRun(Activity activity) {
        // Reads the stored flag, defaulting to "true", before writing "false". The first call ever
        // for this app's storage therefore sets true, and any later call, even in the same run,
        // sets false.
        isFirstRun = Boolean.parseBoolean(FileUtil.getSPString(activity, "isFirstRun", "true"));
        FileUtil.setSPString(activity, "isFirstRun", "false");
    }

    /**
     * Does nothing if EglsBase.gameActivity is null. From API 26 the amplitude is applied through
     * a one-shot effect; older versions ignore it and vibrate at default strength.
     */
    public static void vibrate(long milliseconds, int amplitude) {
        if (EglsBase.gameActivity != null) {
            Vibrator vibrator = (Vibrator) EglsBase.gameActivity.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) {
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude));
            } else {
                vibrator.vibrate(milliseconds);
            }
        }

    }

    /**
     * From API 26, amplitudes are used when non-empty, otherwise a timings-only waveform is
     * played; older versions ignore amplitudes. repeat is the index into timings to loop from, or
     * -1 for no repeat.
     */
    public static void vibrate(long[] timings, int[] amplitudes, int repeat) {
        if (EglsBase.gameActivity != null) {
            Vibrator vibrator = (Vibrator) EglsBase.gameActivity.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) {
                if (amplitudes != null && amplitudes.length != 0) {
                    vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, repeat));
                } else {
                    vibrator.vibrate(VibrationEffect.createWaveform(timings, repeat));
                }
            } else {
                vibrator.vibrate(timings, repeat);
            }
        }

    }
}
