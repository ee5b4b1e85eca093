package com.norlavex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.norlavex.agp.R;
import com.norlavex.platform.account.AGPCheckRulesActivity;
import com.norlavex.platform.account.AGPSignInActivity;
import com.norlavex.support.activities.EglsPermissionActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays the player's and the system's part under Robolectric: opens the screens the SDK starts,
 * taps their views, answers the permission prompts and waits for the SDK's answers (they arrive on
 * the main looper).
 */
public final class Player {

    private Player() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass, e.g. the 1.5 s during which the SDK ignores another eglsLogin. */
    public static void wait(int seconds) {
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
        idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started, expected " + screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Taps a view, which must be shown. */
    public static void tap(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertTrue(view.isShown());
        view.performClick();
        idle();
    }

    /** Ends the lifecycle of a screen that closed itself. */
    public static void closed(ActivityController<?> screen) {
        assertTrue(screen.get().getClass().getSimpleName() + " stays open", screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    /** Answers "allow" to the system prompt for the permission asked last. */
    public static void allow(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission asked", request);
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the system's prompt
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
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
            allow(game.get());
        }
        waitFor("onInitProcess", () -> game.get().events.contains("onInitProcess(0, \"\")"));
        return game;
    }

    /** eglsLogin(0) with no saved account: accepts the rules screen shown first, taps the guest button, waits until signed in. */
    public static void signInAsGuest(ActivityController<GameActivity> game) {
        GameActivity g = game.get();
        g.signIn(0);
        game.pause();
        closed(open(AGPSignInActivity.class)); // it hands over to the rules screen at once
        ActivityController<AGPCheckRulesActivity> rules = open(AGPCheckRulesActivity.class);
        tap(rules.get(), R.id.btn_checkrules_confirm);
        closed(rules);
        ActivityController<AGPSignInActivity> signIn = open(AGPSignInActivity.class);
        tap(signIn.get(), R.id.iv_signin_confirm);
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
        assertEquals(View.GONE, signIn.get().findViewById(R.id.ll_signin_root).getVisibility());
        waitFor("onLoginProcess", () -> g.uid != null);
        closed(signIn);
        game.resume();
    }
}
