package com.norlavex.platform.components;

import static com.norlavex.example.Player.closed;
import static com.norlavex.example.Player.idle;
import static com.norlavex.example.Player.open;
import static com.norlavex.example.Player.signInAsGuest;
import static com.norlavex.example.Player.signInSaved;
import static com.norlavex.example.Player.startGame;
import static com.norlavex.example.Player.tap;
import static com.norlavex.example.Player.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlavex.agp.R;
import com.norlavex.example.GameActivity;
import com.norlavex.example.Player;
import com.norlavex.platform.account.AGPCheckRulesActivity;
import com.norlavex.platform.account.AGPSignInActivity;
import com.norlavex.platform.database.DatabaseManager;
import com.norlavex.platform.natives.AGPNativeHelper;
import com.norlavex.platform.views.AGPFloateBannerView;
import com.norlavex.platform.views.AGPFloateMenuGuideView;
import com.norlavex.platform.views.FloatMenuIconView;
import com.norlavex.support.activities.EglsPermissionActivity;
import com.norlavex.support.utils.FileUtil;
import com.norlavex.support.utils.ViewUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The jobs a game calls on AGPManager, through the SDK's screens, libeglsagp and the passport stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AGPManagerTest {
    /**
     * The first event of a successful init.
     */
    private static final String INIT = "onInitProcess(0, \"\")";

    private ActivityController<GameActivity> game;

    @Before
    public void newProcess() {
        Player.newProcess();
    }

    @After
    public void quitGame() {
        Player.quit(game);
    }

    private GameActivity restartGame() {
        // Waits out the login cooldown, and destroys the old activity before the new one starts,
        // so its onDestroy runs first.
        Player.wait(2);
        game.pause().stop().destroy();
        game = startGame(false);
        return game.get();
    }

    private static String last(List<String> events) {
        return events.get(events.size() - 1);
    }

    /**
     * Searches direct children only; returns the first match, or null if none.
     */
    private static <T extends View> T find(ViewGroup root, Class<T> type) {
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) {return type.cast(root.getChildAt(i));}
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are both now; idle() then runs the work the view posted.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    private static int logins(GameActivity g) {
        int n = 0;
        // Counts only successful logins, those with result 0.
        for (String event : g.events) {n += event.startsWith("onLoginProcess(0, ") ? 1 : 0;}
        return n;
    }

    @Test
    public void initShowsThePermissionScreenOnAFirstRunThenFetchesTheProfile() {
        game = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity g = game.get();
        ActivityController<EglsPermissionActivity> permission = open(EglsPermissionActivity.class);
        // Init reports nothing until the permission screen is accepted.
        assertTrue(g.events.isEmpty());
        tap(permission.get(), R.id.btn_permission_ok);
        closed(permission);
        Player.allow(g); // the system's storage prompt
        assertEquals(Arrays.asList(INIT), g.events);
        waitFor("agreement and policy", () -> !GameConfig.agreementText.isEmpty() && !GameConfig.policyText.isEmpty());
        // The passport host fetched during init is saved to shared preferences and matches the
        // native value.
        String host = FileUtil.getSPString(g, "egls_passport_host", "");
        assertFalse(host.isEmpty());
        assertEquals(AGPNativeHelper.getPassportHost(), host);
        assertTrue(GameConfig.agreementText.contains("agreement"));
        assertTrue(GameConfig.policyText.contains("policy"));
    }

    @Test
    public void firstSignInShowsTheRulesThenTheGuestButtonSignsInSavesTheAccountAndWelcomes() {
        game = startGame(true);
        GameActivity g = game.get();
        g.signIn(0);
        game.pause();
        closed(open(AGPSignInActivity.class)); // no rules accepted yet: it hands over to the rules screen
        ActivityController<AGPCheckRulesActivity> rules = open(AGPCheckRulesActivity.class);
        TextView agreement = rules.get().findViewById(R.id.tv_checkrules_agreement);
        // Waits until the agreement is fetched and is the text on screen.
        waitFor("the agreement shown", () -> !GameConfig.agreementText.isEmpty() && GameConfig.agreementText.equals(agreement.getText().toString()));
        tap(rules.get(), R.id.btn_checkrules_confirm);
        closed(rules);
        assertEquals("onAgreement(true)", last(g.events));
        ActivityController<AGPSignInActivity> signIn = open(AGPSignInActivity.class);
        tap(signIn.get(), R.id.iv_signin_confirm); // the guest button of the first page
        waitFor("onLoginProcess", () -> g.uid != null);
        closed(signIn);
        game.resume();
        String name = g.getString(R.string.egls_agp_text_guest);
        // Token, passport account id, account type 0 (guest) and the guest name, in that order.
        assertEquals("onLoginProcess(0, " + AGPNativeHelper.getLoginToken() + ", " + AGPNativeHelper.getLoginPassportAccountId() + ", 0, " + name + ")",
                last(g.events));

        DatabaseManager db = new DatabaseManager(g);
        Cursor saved = db.queryPlayerJoinLast();
        assertTrue(saved.moveToFirst());
        // Type "0" is a guest.
        assertEquals("0", saved.getString(saved.getColumnIndex("account_type")));
        assertEquals(g.uid, saved.getString(saved.getColumnIndex("egls_uid")));
        assertEquals(g.token, saved.getString(saved.getColumnIndex("egls_token")));
        saved.close();
        db.close();

        AGPFloateBannerView banner = find(ViewUtil.getRoot(g), AGPFloateBannerView.class);
        assertEquals(g.getString(R.string.egls_agp_sys_tip_72) + name, ((TextView) banner.findViewById(R.id.tv_floatebanner_hello)).getText().toString());
        // The welcome banner is gone 5 seconds later.
        Player.wait(5);
        assertNull(find(ViewUtil.getRoot(g), AGPFloateBannerView.class));
    }

    @Test
    public void decliningTheRulesReportsItAndOpensNoSignIn() {
        game = startGame(true);
        GameActivity g = game.get();
        g.signIn(0);
        closed(open(AGPSignInActivity.class));
        ActivityController<AGPCheckRulesActivity> rules = open(AGPCheckRulesActivity.class);
        tap(rules.get(), R.id.ib_checkrules_close);
        closed(rules);
        assertEquals(Arrays.asList(INIT, "onAgreement(false)"), g.events);
        // After a decline, no sign-in screen is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aSavedAccountSignsInWithoutInput() {
        game = startGame(true);
        signInAsGuest(game);
        String uid = game.get().uid;
        GameActivity g = restartGame(); // the account saved on the device is loaded by initSDK
        signInSaved(game, 2);
        assertEquals(uid, g.uid);
        // Only the init and the login events.
        assertEquals(2, g.events.size());

        // Emptied so the wait below sees a fetch made by the restarted game, not the text left
        // from the earlier one.
        GameConfig.agreementText = "";
        GameActivity offline = restartGame();
        waitFor("the profile", () -> !GameConfig.agreementText.isEmpty());
        AGPNativeHelper.setPassportHost("no network"); // the passport server cannot be reached
        try {
            offline.signIn(2);
            open(AGPSignInActivity.class);
            waitFor("the failure reported", () -> last(offline.events).startsWith("onLoginProcess(1, ")); // after one resend
        } finally {
            AGPNativeHelper.setPassportHost("");
        }
        assertEquals(offline.getString(R.string.egls_agp_sys_tip_5), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterLogoutTheSignInScreenOffersTheSavedAccountAndClosingItCancels() {
        game = startGame(true);
        signInAsGuest(game);
        GameActivity g = game.get();
        String uid = g.uid;
        AGPManager.eglsLogout();
        // Waits out the login cooldown before signing in again.
        Player.wait(2);
        g.signIn(0);
        game.pause();
        ActivityController<AGPSignInActivity> signIn = open(AGPSignInActivity.class);
        // The saved guest is offered under the guest name.
        assertEquals(g.getString(R.string.egls_agp_text_guest), ((TextView) signIn.get().findViewById(R.id.tv_signin_nickname)).getText().toString());
        tap(signIn.get(), R.id.ib_signin_close);
        closed(signIn);
        assertEquals("onLoginCancel()", last(g.events));

        Player.wait(2);
        g.signIn(0);
        signIn = open(AGPSignInActivity.class);
        tap(signIn.get(), R.id.iv_signin_confirm); // signs the shown account in
        // The second successful login is the one from this tap.
        waitFor("second onLoginProcess", () -> logins(g) == 2);
        closed(signIn);
        game.resume();
        assertEquals(uid, g.uid);
    }

    @Test
    public void exitReportsTrueForConfirmAndFalseForCancel() {
        game = startGame(true);
        GameActivity g = game.get();
        AGPManager.eglsExit(g);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming dismisses the dialog.
        assertFalse(dialog.isShowing());
        AGPManager.eglsExit(g);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Each exit reports once, in order: true for confirm, false for cancel.
        assertEquals(Arrays.asList(INIT, "onExitProcess(true)", "onExitProcess(false)"), g.events);
    }

    @Test
    public void floatMenuShowsAfterSignInHidesKeepsItsPlaceAndATapOpensTheGuide() {
        game = startGame(true);
        GameActivity g = game.get();
        ViewGroup root = ViewUtil.getRoot(g);
        AGPManager.showFloateMenu();
        assertNull(find(root, FloatMenuIconView.class)); // not before a sign-in
        signInAsGuest(game);
        assertNotNull(find(root, FloatMenuIconView.class)); // back in the game after signing in
        game.pause();
        AGPManager.onPause(); // a second pause forwarded before the game resumes
        game.resume();
        assertNotNull(find(root, FloatMenuIconView.class));
        AGPManager.hideFloateMenu();
        assertNull(find(root, FloatMenuIconView.class));
        AGPManager.showFloateMenu();
        FloatMenuIconView icon = find(root, FloatMenuIconView.class);

        // dragged to (150, 200)
        float x = icon.getX(), y = icon.getY();
        touch(icon, MotionEvent.ACTION_DOWN, x, y);
        touch(icon, MotionEvent.ACTION_MOVE, 150, 200);
        touch(icon, MotionEvent.ACTION_UP, 150, 200);
        // Exact position, with no tolerance.
        assertEquals(150, icon.getX(), 0);
        assertEquals(200, icon.getY(), 0);
        // A down and up with no move is a tap, which opens the guide.
        touch(icon, MotionEvent.ACTION_DOWN, 5, 5);
        touch(icon, MotionEvent.ACTION_UP, 5, 5);
        assertNotNull(find(root, AGPFloateMenuGuideView.class));

        g = restartGame();
        signInSaved(game, 1);
        icon = find(ViewUtil.getRoot(g), FloatMenuIconView.class);
        // The dragged position survives a restart and a new sign-in.
        assertEquals(150, icon.getX(), 0);
        assertEquals(200, icon.getY(), 0);
    }
}
