package com.norlavex.example;

import static org.junit.Assert.assertEquals;

import com.norlavex.stubs.PassportStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the example game under Robolectric against the passport stand-in (stubs/),
 * starts the SDK, signs in as a guest and quits. Every SDK callback is printed with "[game]".
 * Run: mvn -B -q test -Dtest=ExampleLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void start() throws Exception {
        PassportStub.ensureStarted();
        System.out.println("[start] game started: permission screen, storage permission, SDK init");
        ActivityController<GameActivity> game = Player.startGame(true);
        System.out.println("[start] eglsLogin(0): rules accepted, guest button tapped");
        Player.signInAsGuest(game);
        GameActivity g = game.get();
        System.out.println("[start] signed in: uid " + g.uid + ", token " + g.token + ", account type " + g.accountType + ", name " + g.name);
        // A guest sign-in must report account type "0".
        assertEquals("0", g.accountType);
        // Lets two seconds of delayed SDK work on the main looper run before the game is torn
        // down.
        Player.wait(2);
        // Running the full lifecycle lets AGPManager.onPause() and onDestroy() run.
        game.pause().stop().destroy();
        System.out.println("[start] game closed");
    }
}
