package com.norlavex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.google.android.gms.games.Games;
import com.norlavex.agp.R;
import com.norlavex.platform.account.AGPCheckRulesActivity;
import com.norlavex.platform.account.AGPSignInActivity;
import com.norlavex.platform.components.AgpManager;
import com.norlavex.platform.components.GameConfig;
import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.facebook.FacebookHelper;
import com.norlavex.socialization.google.games.GoogleGamesHelper;
import com.norlavex.socialization.google.play.GooglePlayHelper;
import com.norlavex.socialization.google.signin.GoogleSignInHelper;
import com.norlavex.socialization.line.LINEHelper;
import com.norlavex.socialization.mycard.MyCardHelper;
import com.norlavex.socialization.naver.NaverHelper;
import com.norlavex.socialization.onestore.OneStoreHelperV5;
import com.norlavex.socialization.sina.WeiBoHelper;
import com.norlavex.socialization.tencent.TencentHelper;
import com.norlavex.socialization.wechat.WeChatHelper;
import com.norlavex.stubs.PassportStub;
import com.norlavex.support.activities.EglsPermissionActivity;
import com.norlavex.support.components.EglsBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Plays the player's and the system's part under Robolectric: opens the screens the SDK starts,
 * taps their views, answers the permission prompts and waits for the SDK's answers (they arrive on
 * the main looper).
 */
public final class Player {

    private Player() {
    }

    /** A fresh install in a new process: what the SDK, its helpers and the stand-ins keep in statics starts over. */
    public static void newProcess() {
        try {
            PassportStub.ensureStarted();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Each new process starts with storage mounted, as startGame also sets it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The SDK keeps these in statics across activities; a real new process would start them at
        // their defaults.
        EglsBase.isInitOK = EglsBase.isLoadPropFile = false;
        GameConfig.isRulesAccepted = GameConfig.isPrivacyAccepted = false;
        GameConfig.agreementText = GameConfig.policyText = "";
        // Only guest sign-in is left enabled, and the SDK is marked ready.
        GameConfig.isGoogleEnabled = GameConfig.isFacebookEnabled = GameConfig.isCREnabled = GameConfig.isQQEnabled = GameConfig.isCnPublish = false;
        GameConfig.isGuestEnabled = true;
        GameConfig.setSdkReady(true);
        // No saved account, so eglsLogin(0) goes to the rules and sign-in screens.
        AgpManager.getInstance().setCachedAccount(null);
        for (Class<?> helper : Arrays.asList(AGSHelper.class, GoogleSignInHelper.class, GoogleGamesHelper.class, FacebookHelper.class,
                WeChatHelper.class, TencentHelper.class, WeiBoHelper.class, LINEHelper.class, NaverHelper.class, GooglePlayHelper.class,
                MyCardHelper.class, OneStoreHelperV5.class)) {
            // Each helper keeps its single instance in a static field named "instance"; clearing
            // it makes the next use build a new one. Renaming that field breaks this only at run
            // time.
            ReflectionHelpers.setStaticField(helper, "instance", null);
        }
        // Resetting the flag makes the next test initialize the Facebook SDK again.
        ReflectionHelpers.setStaticField(FacebookSdk.class, "sdkInitialized", false);
        Games.setAccount(null, null);
    }

    /** Quits the game once the SDK's cooldowns ran out, signs Facebook out, and leaves a new process for the next test. */
    public static void quit(ActivityController<GameActivity> game) {
        if (game != null) {
            // Two seconds let the SDK's delayed work, such as its sign-in cooldown, run out before
            // the game is destroyed.
            wait(2);
            game.pause().stop().destroy();
        }
        // Setting the token and profile needs the Facebook SDK initialized.
        if (FacebookSdk.isInitialized()) {
            AccessToken.setCurrentAccessToken(null);
            Profile.setCurrentProfile(null);
        }
        // Runs last, after teardown, so nothing the old game does while closing is kept for the
        // next test.
        newProcess();
    }

    /** The manifest's meta-data as the SDK reads it; a test sets a build's other values here before the game starts. */
    public static Bundle manifest() {
        Application app = RuntimeEnvironment.getApplication();
        // The mutable package info is what the SDK later reads, so changes must come before
        // startGame.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    /** eglsLogin(0) on a first sign-in: the sign-in screen hands over to the rules screen, accepted here; then the sign-in screen. */
    public static ActivityController<AGPSignInActivity> acceptRules() {
        // The first sign-in screen must have closed itself after starting the rules screen.
        closed(open(AGPSignInActivity.class));
        ActivityController<AGPCheckRulesActivity> rules = open(AGPCheckRulesActivity.class);
        tap(rules.get(), R.id.btn_checkrules_confirm);
        closed(rules);
        // Accepting the rules starts a new sign-in screen.
        return open(AGPSignInActivity.class);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass, e.g. the 1.5 s during which the SDK ignores another eglsLogin. */
    public static void wait(int seconds) {
        // Advances Robolectric's clock and runs what falls due; 2 s covers the 1.5 s cooldown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the screen started last, which must be of the given class. */
    public static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // Idling first lets a start posted to the main looper be recorded.
        idle();
        // getNextStartedActivity removes the intent, so each started screen can be opened once, in
        // the order started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started, expected " + screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() takes the screen through create, start and resume, as on a device.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Taps a view, which must be shown. */
    public static void tap(Activity screen, int id) {
        View view = screen.findViewById(id);
        // A hidden view fails the test instead of taking a click a player could not make.
        assertTrue(view.isShown());
        view.performClick();
        idle();
    }

    /** Ends the lifecycle of a screen that closed itself. */
    public static void closed(ActivityController<?> screen) {
        // isFinishing() is true only when the screen called finish() on itself.
        assertTrue(screen.get().getClass().getSimpleName() + " stays open", screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    /** Answers "allow" to the system prompt for the permission asked last. */
    public static void allow(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission asked", request);
        // The prompt is recorded as a started activity; taking it out keeps the next open() on the
        // SDK's next screen.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the system's prompt
        // Granting before the result makes checkSelfPermission agree with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // One result for the one permission asked; the SDK asks one at a time.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** Starts the game; on a first run the SDK's permission screen (OK) and the storage prompt (allow) come first. */
    public static ActivityController<GameActivity> startGame(boolean firstRun) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a phone
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        if (firstRun) {
            ActivityController<EglsPermissionActivity> permission = open(EglsPermissionActivity.class);
            tap(permission.get(), R.id.btn_permission_ok);
            closed(permission);
            // The SDK asks from the game activity, so the answer goes there.
            allow(game.get());
        }
        // Init counts as done only when this exact event was reported.
        waitFor("onInitProcess", () -> game.get().events.contains("onInitProcess(0, \"\")"));
        return game;
    }

    /** eglsLogin(0) with no saved account: accepts the rules screen shown first, taps the guest button, waits until signed in. */
    public static void signInAsGuest(ActivityController<GameActivity> game) {
        GameActivity g = game.get();
        g.signIn(0);
        // The game is paused while the SDK's screens are in front, as on a device.
        game.pause();
        ActivityController<AGPSignInActivity> signIn = acceptRules();
        tap(signIn.get(), R.id.iv_signin_confirm);
        // uid is set only by a type 0 onLoginProcess.
        waitFor("onLoginProcess", () -> g.uid != null);
        closed(signIn);
        game.resume();
    }

    /** eglsLogin(1 or 2) with a saved account: the sign-in screen shows nothing and closes once signed in. */
    public static void signInSaved(ActivityController<GameActivity> game, int platformType) {
        GameActivity g = game.get();
        g.signIn(platformType);
        game.pause();
        ActivityController<AGPSignInActivity> signIn = open(AGPSignInActivity.class);
        // For a saved account the screen's root stays GONE; the sign-in runs without showing
        // anything.
        assertEquals(View.GONE, signIn.get().findViewById(R.id.ll_signin_root).getVisibility());
        waitFor("onLoginProcess", () -> g.uid != null);
        closed(signIn);
        game.resume();
    }
}
