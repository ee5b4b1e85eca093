/*
 * Holds process-wide static state for an Android game SDK: the host activity, locale, app
 * identity, publishing and pay settings, storage paths, two property maps, device metrics and a
 * gyroscope listener. prepare(activity) has to run first, because init, loadPropFiles and the
 * sensor methods all read gameActivity or the sensor fields it sets. init then fills app identity
 * and locale once, registers a layout listener that broadcasts window size changes, and reports
 * readiness through the listener, possibly after launching a permission activity. loadPropFiles
 * needs packageName and the maps that init creates; it builds storage paths and loads a shared
 * egls.prop and a per-package player.prop into those maps. Gyroscope readings are only broadcast
 * between startSensorEvent and stopSensorEvent.
 */
package com.norlavex.support.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.view.ViewTreeObserver;

import com.norlavex.support.activities.EglsPermissionActivity;
import com.norlavex.support.base.Action;
import com.norlavex.support.interfaces.OnEglsBaseListener;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.DeviceUtil;
import com.norlavex.support.utils.FileUtil;
import com.norlavex.support.utils.FormatUtil;
import com.norlavex.support.utils.LogUtil;
import com.norlavex.support.utils.ResUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class EglsBase {
    // 成员变量
    public static Activity gameActivity;
    public static String packageName;
    public static String labelName;
    public static String sdRootDir = "";
    public static String externalFileDir = "";
    public static String externalCacheDir = "";
    public static String internalFileDir = "";
    public static String internalCacheDir = "";
    public static File gamePropFile;
    public static File sysPropFile;
    public static Drawable appIconDrawable;
    /**
     * Created empty by init and filled by loadPropFiles from player.prop in the per-package
     * folder; sysPropData on the next line is filled the same way from the shared egls.prop.
     */
    public static HashMap<String, String> gamePropData;
    public static HashMap<String, String> sysPropData;
    public static String language = "";
    public static String country = "";
    public static String localName = "";
    /**
     * Set by prepare from AppUtil; the is*Publishment methods map codes 1 to 10 to regions, and
     * any other value matches none of them.
     */
    public static int eglsPublishmentArea;
    public static int eglsPlatformServer;
    public static OnEglsBaseListener onEglsBaseListener;
    /**
     * Only ever raised by init, never lowered, so it holds the largest mode passed across all init
     * calls.
     */
    public static int sdkMode;
    /**
     * Read in prepare from the manifest meta-data EGLS_PAY_CHANNEL, defaulting to -1 when absent,
     * in which case every is*Pay method returns false, isNonePay included.
     */
    public static int eglsPayChannel;
    public static String soType;
    public static String sdkName;
    public static String eglsAppId;
    public static String sdkVersion;
    /**
     * The three include flags are only ever set to true by init and never cleared, so successive
     * init calls accumulate them.
     */
    public static boolean isIncludeAGM;
    public static boolean isIncludeAGS;
    public static boolean isIncludeAGP;
    /**
     * Set once by init after its one-time setup; later init calls only re-invoke onInitOK.
     */
    public static boolean isInitOK;
    public static boolean isLoadPropFile;
    /**
     * Captured once in prepare and not refreshed on rotation; the gyroscope listener and the
     * virtual bar size both depend on it.
     */
    public static int deviceOrientation;
    public static int devicePhysicalWidth;
    public static int devicePhysicalHeight;
    public static int deviceVirtualBarSize;
    /**
     * These display sizes are rewritten on every global layout pass by the listener that init
     * registers.
     */
    public static int deviceDisplayWidth;
    public static int deviceDisplayHeight;
    public static String deviceModel = "";
    public static String deviceVersion = "";
    public static String deviceBrand = "";
    public static float deviceAvailableRAM;
    public static float deviceTotalRAM;
    public static float deviceAvailableROM;
    public static float deviceTotalROM;
    public static float deviceAvailableSD;
    public static float deviceTotalSD;
    public static String deviceCoreModel = "";
    public static int deviceCoreNum;
    public static String deviceCPUMaxFreq = "";
    public static String deviceGPUMaxFreq = "";
    public static String deviceIPv4 = "";
    public static String permissionContent = "";
    public static String[] deviceABIS;
    /**
     * These three sensor fields are replaced on each prepare; startSensorEvent and stopSensorEvent
     * act on whatever set is current.
     */
    private static SensorManager mSensorManager;
    private static Sensor mSensor;
    private static SensorEventListener mSensorEventListener;

    /**
     * 初始化
     *
     * @param sdkMode    该实例化EGLS Base为满足哪些类库所使用
     *                   0：全部都能满足使用
     *                   1：仅满足AGM类库使用
     *                   2：仅满足AGS类库使用
     *                   3：满足AGS和AGP类库使用
     * @param listener   该实例化EGLS Base回调监听
     */
    public static void init(int sdkMode, OnEglsBaseListener listener) {
        LogUtil.debug("EglsBase -> init()");

        // Flags are OR-ed in, not reset, so init(1) followed by init(2) leaves both AGM and AGS
        // true; a mode outside 0 to 3 changes no flag.
        switch (sdkMode) {
            case 0:
                isIncludeAGM = true;
                isIncludeAGS = true;
                isIncludeAGP = true;
                break;
            case 1:
                isIncludeAGM = true;
                break;
            case 2:
                isIncludeAGS = true;
                break;
            case 3:
                isIncludeAGS = true;
                isIncludeAGP = true;
                break;
            default:
                break;
        }

        // Keeps the maximum mode seen: a call with 3 after 1 stores 3, while a call with 2 after 3
        // keeps 3.
        if (sdkMode > EglsBase.sdkMode) {
            EglsBase.sdkMode = sdkMode;
        }

        // The listener is replaced on every call, even after setup is done, so onInitOK always
        // goes to the most recent caller.
        EglsBase.onEglsBaseListener = listener;

        // Everything in this block dereferences gameActivity, so prepare must already have run or
        // this throws a NullPointerException.
        if (!isInitOK) {
            // 初始化多语言
            initResLocal(gameActivity);

            // Runs before the AppUtil.isFirstRun check further down, so that check sees whatever
            // state this call leaves.
            AppUtil.setFirstRun(gameActivity);

            // 获取包名
            packageName = gameActivity.getPackageName();

            // 获取应用名称
            labelName = gameActivity.getPackageManager().getApplicationLabel(gameActivity.
                    getApplicationInfo()).toString();

            // 获取应用图标
            appIconDrawable = gameActivity.getPackageManager().getApplicationIcon(gameActivity.
                    getApplicationInfo());

            // 初始化Properties数据实例
            sysPropData = new HashMap<>();
            // loadPropFiles fills these maps, so it depends on init having created them first.
            gamePropData = new HashMap<>();

            // 获取egls_app_id
            try {
                // The ID may be declared as a string or as an integer meta-data value; the string
                // read comes first, and if it is empty the integer read is turned into text,
                // giving "0" when the key is missing entirely.
                eglsAppId = AppUtil.getAppMeta(gameActivity).
                        getString("EGLS_APP_ID", "");

                if (FormatUtil.isEmpty(eglsAppId)) {
                    eglsAppId = AppUtil.getAppMeta(gameActivity).
                            getInt("EGLS_APP_ID", 0) + "";
                }
            } catch (Exception e) {
                // Any failure in reading meta-data, including a null bundle, leaves the ID as
                // "unknown".
                eglsAppId = "unknown";
            }

            // 获取channel_sdk_name
            try {
                // The string resource is looked up by name at runtime; if the lookup or getString
                // throws, a fixed default name is used instead.
                int resId = ResUtil.getStringId(gameActivity, "channel_sdk_name");
                sdkName = gameActivity.getString(resId);
            } catch (Exception e) {
                sdkName = "EGLS Android Game SDK";
            }

            // 获取channel_sdk_version
            try {
                // Same name lookup as above for the version string, with a fixed fallback version
                // when the resource cannot be read.
                int resId = ResUtil.getStringId(gameActivity, "channel_sdk_version");
                sdkVersion = gameActivity.getString(resId);
            } catch (Exception e) {
                sdkVersion = "4.6.21";
            }

            // Registered only once because of the isInitOK guard; it fires on every layout pass,
            // including keyboard show and hide, and broadcasts the root view size next to the
            // visible frame size.
            gameActivity.getWindow().getDecorView().getViewTreeObserver().
                    addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Rect r = new Rect();
                            gameActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                            // Visible size is taken from the frame rectangle, so a frame with top
                            // 80 and bottom 2000 gives a height of 1920 even when the root view is
                            // 2160 tall.
                            int displayWidth = r.right - r.left;
                            int displayHeight = r.bottom - r.top;
                            int windowRootWidth = gameActivity.getWindow().getDecorView().getWidth();
                            int windowRootHeight = gameActivity.getWindow().getDecorView().getHeight();

                            Intent intent = new Intent(Action.RECEIVER_WINDOW_DISPLAY_CHANGED);
                            intent.putExtra("windowRootWidth", windowRootWidth);
                            intent.putExtra("windowRootHeight", windowRootHeight);
                            intent.putExtra("windowDisplayWidth", displayWidth);
                            intent.putExtra("windowDisplayHeight", displayHeight);
                            // The visible size is cached in the static fields as well as
                            // broadcast, so readers need not listen for the intent.
                            deviceDisplayWidth = displayWidth;
                            deviceDisplayHeight = displayHeight;
                            gameActivity.sendBroadcast(intent);
                        }
                    });

            // Set before the permission activity is started, so an init call made while it is
            // showing skips the setup and just calls onInitOK.
            isInitOK = true;

            // On a first run this branch may defer readiness: the permission path below starts an
            // activity and does not call onInitOK here.
            if (AppUtil.isFirstRun(gameActivity)) {
                int targetSdkVersion = gameActivity.getApplicationInfo().targetSdkVersion;
                int deviceSdkVersion = Build.VERSION.SDK_INT;

                // Runtime permissions only apply when the device runs API 23 or later and the app
                // targets 23 or later; if either is lower, onInitOK is called at once.
                if (targetSdkVersion >= 23 && deviceSdkVersion >= 23) {
                    Intent intent = new Intent(gameActivity, EglsPermissionActivity.class);
                    gameActivity.startActivity(intent);
                } else {
                    if (EglsBase.onEglsBaseListener != null) {
                        EglsBase.onEglsBaseListener.onInitOK();
                    }
                }
            } else {
                if (EglsBase.onEglsBaseListener != null) {
                    EglsBase.onEglsBaseListener.onInitOK();
                }
            }
        } else {
            // Already set up: only notify the current listener.
            if (EglsBase.onEglsBaseListener != null) {
                EglsBase.onEglsBaseListener.onInitOK();
            }
        }
    }

    /**
     * 初始化相关目录
     */
    private static void initDir() {
        // Left empty when external storage is not mounted, which makes the paths below start at
        // the filesystem root.
        sdRootDir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                Environment.getExternalStorageDirectory().getAbsolutePath() : "";
        // Built by hand from packageName, so init must run first; with an empty sdRootDir and
        // package "a.b" the result is "/Android/data/a.b/files".
        externalFileDir = sdRootDir + File.separator + "Android" + File.separator + "data" + File.separator +
                packageName + File.separator + "files";
        File externalCache = gameActivity.getApplicationContext().getExternalCacheDir();
        // getExternalCacheDir can return null when shared storage is unavailable, so an empty
        // string stands for no directory.
        externalCacheDir = externalCache != null ? externalCache.getAbsolutePath() : "";
        internalFileDir = gameActivity.getApplicationContext().getFilesDir().getAbsolutePath();
        internalCacheDir = gameActivity.getApplicationContext().getCacheDir().getAbsolutePath();

        LogUtil.debug("EglsBase -> initDir():" + "sdRootDir = " + sdRootDir);
        LogUtil.debug("EglsBase -> initDir():" + "externalFileDir = " + externalFileDir);
        LogUtil.debug("EglsBase -> initDir():" + "externalCacheDir = " + externalCacheDir);
        LogUtil.debug("EglsBase -> initDir():" + "internalFileDir = " + internalFileDir);
        LogUtil.debug("EglsBase -> initDir():" + "internalCacheDir = " + internalCacheDir);
    }

    /**
     * 初始化多语言
     *
     * @param activity 游戏页面实例
     */
    private static void initResLocal(Activity activity) {
        Configuration configuration = activity.getApplicationContext().getResources().getConfiguration();

        // Case is normalised here so the comparisons below and localName always use lowercase
        // language and uppercase country.
        language = configuration.locale.getLanguage().toLowerCase();
        country = configuration.locale.getCountry().toUpperCase();

        // Fills in a country only when the locale has none; en, ja and ko must match exactly,
        // while ru, th and vi match by substring, and any other language keeps an empty country.
        if (FormatUtil.isEmpty(country)) {
            if (language.equals("en")) {
                country = "US";
            } else if (language.equals("ja")) {
                country = "JP";
            } else if (language.equals("ko")) {
                country = "KR";
            } else if (language.contains("ru")) {
                country = "RU";
            } else if (language.contains("th")) {
                country = "TH";
            } else if (language.contains("vi")) {
                country = "VN";
            }
        }

        // For example language "zh" with country "CN" gives "zh_CN", while "de" with no country
        // gives "de_".
        localName = language + "_" + country;

        LogUtil.debug("EglsBase -> initResLocal():language = " + language);
        LogUtil.debug("EglsBase -> initResLocal():country = " + country);
        LogUtil.debug("EglsBase -> initResLocal():localName = " + localName);
    }

    /**
     * 是否为中国区发行定制版
     *
     * @return 是否为中国区发行定制版
     */
    public static boolean isCNPublishment() {
        // Each is*Publishment method tests one fixed area code from 1 to 10; a zero or unknown
        // area matches none.
        return EglsBase.eglsPublishmentArea == 1;
    }

    /**
     * 是否为台湾区发行定制版
     *
     * @return 是否为台湾区发行定制版
     */
    public static boolean isTWPublishment() {
        return EglsBase.eglsPublishmentArea == 2;
    }

    /**
     * 是否为韩国区发行定制版
     *
     * @return 是否为韩国区发行定制版
     */
    public static boolean isKRPublishment() {
        return EglsBase.eglsPublishmentArea == 3;
    }

    /**
     * 是否为日本区发行定制版
     *
     * @return 是否为日本区发行定制版
     */
    public static boolean isJPPublishment() {
        return EglsBase.eglsPublishmentArea == 4;
    }

    /**
     * 是否为美国区发行定制版
     *
     * @return 是否为美国区发行定制版
     */
    public static boolean isUSPublishment() {
        return EglsBase.eglsPublishmentArea == 5;
    }

    /**
     * 是否为俄罗斯区发行定制版
     *
     * @return 是否为俄罗斯区发行定制版
     */
    public static boolean isRUPublishment() {
        return EglsBase.eglsPublishmentArea == 6;
    }

    /**
     * 是否为泰国区发行定制版
     *
     * @return 是否为泰国区发行定制版
     */
    public static boolean isTHPublishment() {
        return EglsBase.eglsPublishmentArea == 7;
    }

    /**
     * 是否为越南区发行定制版
     *
     * @return 是否为越南区发行定制版
     */
    public static boolean isVNPublishment() {
        return EglsBase.eglsPublishmentArea == 8;
    }

    /**
     * 是否为印尼区发行定制版
     *
     * @return 是否为印尼区发行定制版
     */
    public static boolean isIDPublishment() {
        return EglsBase.eglsPublishmentArea == 9;
    }

    /**
     * 是否为新加坡区发行定制版
     *
     * @return 是否为新加坡区发行定制版
     */
    public static boolean isSGPublishment() {
        return EglsBase.eglsPublishmentArea == 10;
    }

    /**
     * 是否为EGLS网银定制包
     * （在AndroidManifest.xml中的EGLS_PAY_CHANNEL配置中设定）
     *
     * @return 是否为EGLS网银定制包
     */
    public static boolean isEglsPay() {
        // Each is*Pay method tests one fixed channel code from 0 to 5; the order of the methods
        // does not follow the codes, for example GooglePay is 2 and MyCard is 3.
        return EglsBase.eglsPayChannel == 1;
    }

    /**
     * 是否为MyCard定制包
     * （在AndroidManifest.xml中的EGLS_PAY_CHANNEL配置中设定）
     *
     * @return 是否为MyCard定制包
     */
    public static boolean isMycardPay() {
        return EglsBase.eglsPayChannel == 3;
    }

    /**
     * 是否为谷歌商城定制包
     * （在AndroidManifest.xml中的EGLS_PAY_CHANNEL配置中设定）
     *
     * @return 是否为谷歌商城定制包
     */
    public static boolean isGooglePay() {
        return EglsBase.eglsPayChannel == 2;
    }

    /**
     * 是否为无任何渠道定制包
     * （在AndroidManifest.xml中的EGLS_PAY_CHANNEL配置中设定）
     *
     * @return 是否为无任何渠道定制包
     */
    public static boolean isNonePay() {
        // True only when the manifest sets the value to 0; a missing key gives -1, so this returns
        // false.
        return EglsBase.eglsPayChannel == 0;
    }

    /**
     * 是否为One Store定制版
     * （在AndroidManifest.xml中的EGLS_PAY_CHANNEL配置中设定）
     *
     * @return 是否为One Store定制版
     */
    public static boolean isOneStorePay() {
        return EglsBase.eglsPayChannel == 4;
    }

    /**
     * 是否为GASH定制版
     * （在AndroidManifest.xml中的EGLS_PAY_CHANNEL配置中设定）
     *
     * @return 是否为GASH定制版
     */
    public static boolean isGashPay() {
        return EglsBase.eglsPayChannel == 5;
    }

    /**
     * 各类初始化资源和属性配置文件
     */
    public static void loadPropFiles() {
        // One-shot: after the first call every later call returns at once, even if files could not
        // be created or read.
        if (!isLoadPropFile) {
            // 初始化各类路径
            initDir();

            // 创建并获取EGLS Properties父存储目录的文件对象
            String sysPropDir = EglsBase.sdRootDir + File.separator + "EGLS";
            // The shared EGLS folder sits under sdRootDir; when storage is unmounted sdRootDir is
            // empty and the path becomes "/EGLS".
            File sysPropDirFile = new File(sysPropDir);

            // The mkdirs result is not checked; if it fails, createNewFile below throws, the
            // exception is only printed, and loading is skipped.
            if (!sysPropDirFile.exists()) {
                // 创建EGLS Properties父目录
                sysPropDirFile.mkdirs();
            }

            // 创建并获取EGLS Properties目录下的Prop文件对象
            String sysPropPath = sysPropDirFile.getAbsolutePath() + File.separator + "egls.prop";
            sysPropFile = new File(sysPropPath);

            if (sysPropFile != null) {
                if (!sysPropFile.exists()) {
                    try {
                        // Any IOException is printed and ignored, so sysPropData simply stays
                        // empty.
                        sysPropFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Loads only when a regular file is present, so a directory at that path leaves the
            // map empty.
            if (sysPropFile.exists() && sysPropFile.isFile()) {
                FileUtil.loadPropFile(sysPropFile, EglsBase.sysPropData);
            }

            // 创建并获取玩家专有Properties存储目录的文件对象
            String gamePropDir = sysPropDirFile.getAbsolutePath() + File.separator +
                    AppUtil.enCode(packageName);
            // Each package gets its own subfolder named by AppUtil.enCode(packageName), so
            // player.prop is per game while egls.prop is shared by every app that uses this EGLS
            // folder.
            File gamePropDirFile = new File(gamePropDir);

            if (!gamePropDirFile.exists()) {
                // 创建玩家专有Properties目录
                gamePropDirFile.mkdirs();
            }

            // 创建并获取玩家专有目录下的Prop文件对象
            String gamePropPath = gamePropDirFile.getAbsolutePath() + File.separator +
                    "player.prop";
            gamePropFile = new File(gamePropPath);

            if (gamePropFile != null) {
                if (!gamePropFile.exists()) {
                    try {
                        // Same handling as for egls.prop: a failure is printed and gamePropData
                        // stays empty.
                        gamePropFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (gamePropFile.exists() && gamePropFile.isFile()) {
                FileUtil.loadPropFile(gamePropFile, EglsBase.gamePropData);
            }

            // Set on every path through this block, so a failed creation or load is never retried
            // in this process.
            isLoadPropFile = true;
        }
    }

    /**
     * 相关准备
     *
     * @param activity 游戏页面实例
     */
    public static void prepare(Activity activity) {
        // Must come before init and the sensor methods, which all read this activity.
        EglsBase.gameActivity = activity;

        eglsPublishmentArea = AppUtil.getPublishmentArea(gameActivity);
        eglsPlatformServer = AppUtil.getPlatformServer(gameActivity);
        // Direct meta-data read with a -1 default; unlike the app ID in init, it is not wrapped in
        // a try.
        eglsPayChannel = AppUtil.getAppMeta(gameActivity).
                getInt("EGLS_PAY_CHANNEL", -1);

        // A listener from an earlier prepare() comes off its own manager before both are replaced.
        stopSensorEvent();
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Null when the device has no gyroscope, and startSensorEvent then registers nothing.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // A new listener is created on each prepare; it only receives readings after
        // startSensorEvent registers it.
        mSensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];

                // Readings are broadcast only while an activity is set.
                if (gameActivity != null) {
                    Intent intent = new Intent(Action.RECEIVER_SENSOR_GYROSCOPE);

                    // 竖屏时交换X、Y轴
                    if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        intent.putExtra("angularVelocityX", x);
                        intent.putExtra("angularVelocityY", y);
                    } else if (deviceOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        intent.putExtra("angularVelocityX", y);
                        intent.putExtra("angularVelocityY", x);
                    }

                    intent.putExtra("angularVelocityZ", z);

                    gameActivity.sendBroadcast(intent);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };

        // 获取屏幕方向
        deviceOrientation = EglsBase.gameActivity.getResources().getConfiguration().orientation;
        // 获取当前屏幕物理宽高
        devicePhysicalWidth = AppUtil.getScreenWidth(gameActivity);
        devicePhysicalHeight = AppUtil.getScreenHeight(gameActivity);
        // 获取当前屏幕虚拟键大小
        if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The bar size is read as a width in landscape and as a height in portrait; any other
            // orientation keeps the previous value.
            deviceVirtualBarSize = AppUtil.getVirtualBarWidth(gameActivity);
        } else if (deviceOrientation == Configuration.ORIENTATION_PORTRAIT) {
            deviceVirtualBarSize = AppUtil.getVirtualBarHeight(gameActivity);
        }

        LogUtil.debug("EglsBase -> prepare():devicePhysicalWidth = " + devicePhysicalWidth);
        LogUtil.debug("EglsBase -> prepare():devicePhysicalHeight = " + devicePhysicalHeight);
        LogUtil.debug("EglsBase -> prepare():deviceVirtualBarSize = " + deviceVirtualBarSize);
        LogUtil.debug("EglsBase -> prepare():deviceOrientation = " + deviceOrientation);

        // 获取当前分辨率信息
        int dpi = gameActivity.getResources().getDisplayMetrics().densityDpi;
        // These display metrics are only logged; none of them is stored in a field.
        float scaledDensity = gameActivity.getResources().getDisplayMetrics().scaledDensity;
        float density = gameActivity.getResources().getDisplayMetrics().density;
        float xdpi = gameActivity.getResources().getDisplayMetrics().xdpi;
        float ydpi = gameActivity.getResources().getDisplayMetrics().ydpi;
        int width = gameActivity.getResources().getDisplayMetrics().widthPixels;
        int height = gameActivity.getResources().getDisplayMetrics().heightPixels;

        LogUtil.debug("EglsBase -> prepare():densityDpi = " + dpi);
        LogUtil.debug("EglsBase -> prepare():scaledDensity = " + scaledDensity);
        LogUtil.debug("EglsBase -> prepare():density = " + density);
        LogUtil.debug("EglsBase -> prepare():xdpi = " + xdpi);
        LogUtil.debug("EglsBase -> prepare():ydpi = " + ydpi);
        LogUtil.debug("EglsBase -> prepare():width = " + width);
        LogUtil.debug("EglsBase -> prepare():height = " + height);

        // 获取当前设备型号
        deviceModel = DeviceUtil.getModel();
        LogUtil.debug("EglsBase -> prepare():deviceModel = " + deviceModel);

        // 获取当前设备系统版本号
        deviceVersion = DeviceUtil.getVersion();
        LogUtil.debug("EglsBase -> prepare():deviceVersion = " + deviceVersion);

        // 获取当前设备商牌名
        deviceBrand = DeviceUtil.getBrand();
        LogUtil.debug("EglsBase -> prepare():deviceBrand = " + deviceBrand);

        // 获取当前设备支持库文件夹
        deviceABIS = DeviceUtil.getABIS();
        // Logs each supported ABI in the order DeviceUtil returns them.
        for (int i = 0; i < deviceABIS.length; i++) {
            LogUtil.debug("EglsBase -> prepare():deviceABIS[" + i + "] = " + deviceABIS[i]);
        }

        // 获取当前设备可用内存大小
        deviceAvailableRAM = DeviceUtil.getAvailableRAM(gameActivity);
        LogUtil.debug("EglsBase -> prepare():deviceAvailableRAM = " + deviceAvailableRAM);

        // 获取当前设备全部内存大小
        deviceTotalRAM = DeviceUtil.getTotalRAM(gameActivity);
        LogUtil.debug("EglsBase -> prepare():deviceTotalRAM = " + deviceTotalRAM);

        // 获取当前设备可用ROM大小
        deviceAvailableROM = DeviceUtil.getAvailableROM();
        LogUtil.debug("EglsBase -> prepare():deviceAvailableROM = " + deviceAvailableROM);

        // 获取当前设备全部ROM大小
        deviceTotalROM = DeviceUtil.getTotalROM();
        LogUtil.debug("EglsBase -> prepare():deviceTotalROM = " + deviceTotalROM);

        // 获取当前设备可用外存大小
        deviceAvailableSD = DeviceUtil.getAvailableSD();
        LogUtil.debug("EglsBase -> prepare():deviceAvailableSD = " + deviceAvailableSD);

        // 获取当前设备全部外存大小
        deviceTotalSD = DeviceUtil.getTotalSD();
        LogUtil.debug("EglsBase -> prepare():deviceTotalSD = " + deviceTotalSD);

        // 获取当前设备CPU品牌名
        deviceCoreModel = DeviceUtil.getCoreModel();
        LogUtil.debug("EglsBase -> prepare():deviceCoreModel = " + deviceCoreModel);

        // 获取当前设备CPU核数
        deviceCoreNum = DeviceUtil.getCoreNum();
        LogUtil.debug("EglsBase -> prepare():deviceCoreNum = " + deviceCoreNum);

        // 获取当前设备CPU最大频率
        deviceCPUMaxFreq = DeviceUtil.getCPUMaxFreq();
        LogUtil.debug("EglsBase -> prepare():deviceCPUMaxFreq = " + deviceCPUMaxFreq);

        // 获取当前设备GPU最大频率
        deviceGPUMaxFreq = DeviceUtil.getGPUMaxFreq();
        LogUtil.debug("EglsBase -> prepare():deviceGPUMaxFreq = " + deviceGPUMaxFreq);

        // Reset to empty on every prepare; nothing here sets a real address.
        deviceIPv4 = "";
    }

    /**
     * 注册三轴陀螺仪传感器监听器
     */
    public static void startSensorEvent() {
        // Registers only once prepare has run and a gyroscope exists, at the game update rate.
        if (mSensorManager != null) {
            if (mSensorEventListener != null) {
                if (mSensor != null) {
                    mSensorManager.registerListener(mSensorEventListener, mSensor,
                            SensorManager.SENSOR_DELAY_GAME);
                }
            }
        }
    }

    /**
     * 卸载三轴陀螺仪传感器监听器
     */
    public static void stopSensorEvent() {
        // Removes the listener from all sensors on the current manager; it does nothing before the
        // first prepare.
        if (mSensorManager != null) {
            if (mSensorEventListener != null) {
                mSensorManager.unregisterListener(mSensorEventListener);
            }
        }
    }
}
