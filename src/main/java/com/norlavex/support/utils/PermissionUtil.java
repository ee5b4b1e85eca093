package com.norlavex.support.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.norlavex.support.interfaces.OnPermissionCallback;

import java.util.Arrays;

/**
 * Runtime permission requests, one at a time. The game forwards its
 * onRequestPermissionsResult here (through AGPManager), and the result goes to the callback given
 * to request(): granted -> onActive, refused but askable again -> onContinue, refused for good ->
 * onClosed(..., true).
 */
public class PermissionUtil {

    /**
     * A result with any other code is ignored by onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE = 0x4547;

    private static boolean isNecessary;
    private static boolean isAGPRequest;
    /**
     * Only one request is pending at a time: a second request() before the result replaces these
     * fields, and the first callback is never called.
     */
    private static boolean isRetry;
    private static String pendingPermission;
    private static OnPermissionCallback pendingCallback;

    public static boolean isNecessary() {
        return isNecessary;
    }

    public static void setNecessary(boolean necessary) {
        isNecessary = necessary;
    }

    /**
     * True while a request made for AGP waits for its result.
     */
    public static boolean isAGPRequest() {
        // An agp request made with a null callback never counts, since its state is never kept for
        // a result.
        return isAGPRequest && pendingCallback != null;
    }

    /**
     * A permission that the system would refuse without asking (the app or the device predates
     * runtime permissions, the manifest does not list it, or storage writes on Android 13+ for
     * apps targeting 33+) cannot be requested; the caller is told to go on.
     */
    private static boolean isRequestable(Activity activity, String permission) {
        int target = activity.getApplicationInfo().targetSdkVersion;
        // Below API 23, or for apps targeting below it, permissions are granted at install and
        // requestPermissions does not exist.
        if (Build.VERSION.SDK_INT < 23 || target < 23) {
            return false;
        }
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT >= 33 && target >= 33) {
            return false;
        }
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest lists no permission.
            return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @param retry    ask again at once when the user refuses but may still be asked, instead of
     *                 reporting onContinue
     * @param agp      the request is the SDK's own, so isAGPRequest() is true until its result
     * @param callback where the result goes
     */
    public static void request(Activity activity, String permission, boolean retry, boolean agp,
                               OnPermissionCallback callback) {
        if (activity == null || permission == null) {
            return;
        }
        // A permission that cannot be requested is reported as granted, without a prompt.
        if (!isRequestable(activity, permission)
                || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            if (callback != null) {
                callback.onActive(activity, permission);
            }
            return;
        }
        isRetry = retry;
        isAGPRequest = agp;
        pendingPermission = permission;
        // The state is stored before the request, so a result delivered right away finds it.
        pendingCallback = callback;
        activity.requestPermissions(new String[]{permission}, REQUEST_CODE);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        // A result that arrives when nothing is pending, including after a request with a null
        // callback, is dropped.
        if (requestCode != REQUEST_CODE || pendingCallback == null) {
            return;
        }
        OnPermissionCallback callback = pendingCallback;
        String permission = pendingPermission;
        boolean agp = isAGPRequest;
        // Cleared before any callback runs, so the callback, or the retry below, can start a new
        // request.
        pendingCallback = null;
        pendingPermission = null;
        isAGPRequest = false;
        // An empty result means the request was interrupted; it counts as refused.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback.onActive(activity, permission);
        } else if (activity.shouldShowRequestPermissionRationale(permission)) {
            // isRetry is never cleared, and a retry passes true again, so the prompt repeats until
            // it is granted or refused for good.
            if (isRetry) {
                request(activity, permission, true, agp, callback);
            } else {
                callback.onContinue(activity, permission);
            }
        } else {
            // No rationale after a refusal means the system will not show the prompt again.
            callback.onClosed(activity, permission, true);
        }
    }
}
