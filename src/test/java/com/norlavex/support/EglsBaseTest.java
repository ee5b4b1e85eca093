/*
 * Exercises EglsBase's static setup in a Robolectric sandbox: prepare() with an activity, then
 * init() with a mode and a listener that asks for storage and loads prop files once it is granted.
 * The tests cover a later run that skips the first-run notice, and a first run that shows
 * EglsPermissionActivity before init OK. They also cover gyroscope listeners when prepare() is
 * called for a second activity, and PermissionUtil's handling of refused, foreign and
 * undeclared-permission results. Because EglsBase keeps its state in statics, setUp resets its
 * flags and builds a fresh activity before each test.
 */
package com.norlavex.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.norlavex.support.activities.EglsPermissionActivity;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.interfaces.OnEglsBaseListener;
import com.norlavex.support.interfaces.OnPermissionCallback;
import com.norlavex.support.utils.FileUtil;
import com.norlavex.support.utils.PermissionUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EglsBaseTest {

    /**
     * Callback names in the order they fire, compared as whole lists by the tests.
     */
    private final List<String> events = new ArrayList<>();
    private Activity game;

    @Before
    public void setUp() {
        // EglsBase keeps its state in statics, which outlive a test in the same sandbox
        EglsBase.isInitOK = false;
        EglsBase.isLoadPropFile = false;
        // External storage is reported as mounted because the tests create and check files under
        // getExternalStorageDirectory().
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * What the SDK's init listener does: ask for storage, and load the prop files once granted.
     */
    private final OnPermissionCallback storage = new OnPermissionCallback() {
        // On a grant, the event is recorded and then the prop files are loaded; the tests check
        // sysPropData and gamePropFile afterwards.
        @Override
        public void onActive(Activity activity, String permission) {
            events.add("active");
            EglsBase.loadPropFiles();
        }

        @Override
        public void onClosed(Activity activity, String permission, boolean isClosed) {
            events.add("closed " + isClosed);
        }

        @Override
        public void onContinue(Activity activity, String permission) {
            events.add("continue");
        }
    };

    /**
     * Called on init OK. setNecessary(true) comes before the request, and the request targets
     * EglsBase.gameActivity, so the tests read it off the shadow of the activity given to
     * prepare().
     */
    private final OnEglsBaseListener listener = () -> {
        events.add("initOK");
        PermissionUtil.setNecessary(true);
        PermissionUtil.request(EglsBase.gameActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE, false, true, storage);
    };

    @Test
    public void prepareInitAndPropFilesOnLaterRun() throws Exception {
        // A stored isFirstRun of false makes init skip the notice screen. Storage is granted up
        // front, and the key written into EGLS/egls.prop is the one later found in sysPropData.
        FileUtil.setSPString(game, "isFirstRun", "false");
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File sysDir = new File(Environment.getExternalStorageDirectory(), "EGLS");
        sysDir.mkdirs();
        try (FileWriter out = new FileWriter(new File(sysDir, "egls.prop"))) {
            out.write("OpenGodModeForWarrior=true\n");
        }

        // In every test here, prepare() runs before init(), and the same static fields are read
        // back afterwards.
        EglsBase.prepare(game);
        EglsBase.init(3, listener);

        assertEquals(Build.MODEL, EglsBase.deviceModel);
        assertTrue(EglsBase.deviceABIS.length > 0);
        assertTrue(EglsBase.deviceCoreNum > 0);
        assertEquals(5, EglsBase.eglsPublishmentArea);
        assertEquals(5, EglsBase.eglsPlatformServer);
        assertTrue(EglsBase.isGooglePay());
        assertEquals("1001", EglsBase.eglsAppId);
        assertEquals("en_US", EglsBase.localName);
        assertEquals("com.norlavex.agp", EglsBase.packageName);
        assertEquals("EGLS Android Game SDK", EglsBase.sdkName);
        assertTrue(EglsBase.isIncludeAGS && EglsBase.isIncludeAGP && !EglsBase.isIncludeAGM);
        // not a first run: no notice screen, straight on to init OK, storage granted, props loaded
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(List.of("initOK", "active"), events);
        assertEquals("true", EglsBase.sysPropData.get("OpenGodModeForWarrior"));
        assertTrue(EglsBase.gamePropFile.isFile());
        assertTrue(EglsBase.gamePropFile.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));

        // a repeat init only reports init OK again
        EglsBase.init(1, () -> events.add("again"));
        // The repeat init runs its own listener. The test expects isIncludeAGM to turn true with
        // mode 1, while sdkMode keeps the 3 from the first call.
        assertEquals("again", events.get(events.size() - 1));
        assertTrue(EglsBase.isIncludeAGM);
        assertEquals(3, EglsBase.sdkMode);
    }

    @Test
    public void prepareForAnotherActivityLeavesNoGyroscopeListenerBehind() {
        // Each activity gets its own SensorManager with a gyroscope. Starting after each prepare
        // and then stopping once must leave neither manager with a listener, so the first
        // activity's registration is not stranded.
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        SensorManager first = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
        SensorManager second = (SensorManager) next.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(first).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        shadowOf(second).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        EglsBase.prepare(game);
        EglsBase.startSensorEvent();
        EglsBase.prepare(next);
        EglsBase.startSensorEvent();
        EglsBase.stopSensorEvent();
        assertTrue(shadowOf(first).getListeners().isEmpty());
        assertTrue(shadowOf(second).getListeners().isEmpty());
    }

    @Test
    public void firstRunShowsNoticeThenAsksForStorage() {
        // The notice text given here is expected to appear in the notice screen's content
        // TextView.
        EglsBase.permissionContent = "We store your settings.";
        EglsBase.prepare(game);
        EglsBase.init(3, listener);
        // Nothing has been reported yet, because init waits for the notice to be dismissed before
        // the listener runs.
        assertTrue(events.isEmpty());
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(EglsPermissionActivity.class.getName(), started.getComponent().getClassName());

        // The notice is built from the intent game started, the way the system would launch it.
        EglsPermissionActivity notice = Robolectric.buildActivity(EglsPermissionActivity.class, started).setup().get();
        assertEquals("We store your settings.",
                ((TextView) notice.findViewById(R.id.tv_permission_content)).getText().toString());
        // Back does not close the notice
        assertTrue(notice.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(notice.isFinishing());
        // OK finishes the notice and runs the init listener, which starts the storage request.
        notice.findViewById(R.id.btn_permission_ok).performClick();
        assertTrue(notice.isFinishing());
        assertEquals(List.of("initOK"), events);

        // the storage request is pending, as the game's forwarded result must see
        assertTrue(PermissionUtil.isAGPRequest());
        // The request was made on game. Granting in the shadow and then forwarding the same code
        // and permissions matches what the game's own result handler would pass on.
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionUtil.onRequestPermissionsResult(game, request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The matching result clears the pending flag and reaches onActive, which loads the prop
        // files.
        assertFalse(PermissionUtil.isAGPRequest());
        assertEquals(List.of("initOK", "active"), events);
        assertNotNull(EglsBase.gamePropFile);
        assertTrue(EglsBase.sysPropFile.isFile());
    }

    @Test
    public void refusedPermissionAsksAgainOrCloses() {
        // The same request code is reused for the results below. The shadow's rationale flag
        // decides between onContinue (may ask again) and onClosed (refused for good).
        EglsBase.prepare(game);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        String[] storagePermission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(storagePermission[0], true);
        PermissionUtil.request(game, storagePermission[0], false, true, storage);
        int code = shadowOf(game).getLastRequestedPermission().requestCode;
        PermissionUtil.onRequestPermissionsResult(game, code, storagePermission, denied);
        assertEquals(List.of("continue"), events);

        // refused for good ("don't ask again")
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(storagePermission[0], false);
        PermissionUtil.request(game, storagePermission[0], false, true, storage);
        PermissionUtil.onRequestPermissionsResult(game, code, storagePermission, denied);
        assertEquals(List.of("continue", "closed true"), events);

        // a result for someone else's request is left alone
        PermissionUtil.request(game, storagePermission[0], false, true, storage);
        // A result with a different code is ignored, so the request stays pending until the
        // matching result sent next clears it.
        PermissionUtil.onRequestPermissionsResult(game, code + 1, storagePermission, denied);
        assertTrue(PermissionUtil.isAGPRequest());
        PermissionUtil.onRequestPermissionsResult(game, code, storagePermission, denied);

        // a permission the manifest does not list cannot be asked for: the flow goes on
        PermissionUtil.request(game, Manifest.permission.CAMERA, false, true, storage);
        assertEquals("active", events.get(events.size() - 1));
    }
}
