package com.norlavex.platform.account;

import static com.norlavex.example.Player.allow;
import static com.norlavex.example.Player.closed;
import static com.norlavex.example.Player.idle;
import static com.norlavex.example.Player.open;
import static com.norlavex.example.Player.signInAsGuest;
import static com.norlavex.example.Player.startGame;
import static com.norlavex.example.Player.tap;
import static com.norlavex.example.Player.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norlavex.agp.R;
import com.norlavex.example.GameActivity;
import com.norlavex.example.Player;
import com.norlavex.platform.components.AGPManager;
import com.norlavex.platform.components.AgpManager;
import com.norlavex.platform.components.GameConfig;
import com.norlavex.platform.database.DatabaseManager;
import com.norlavex.platform.interfaces.AGPGuestBindProcessListener;
import com.norlavex.platform.interfaces.AGPInitProcessListener;
import com.norlavex.platform.model.AccountInfo;
import com.norlavex.platform.natives.AGPNativeHelper;
import com.norlavex.stubs.PassportStub;
import com.norlavex.support.activities.EglsPermissionActivity;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FormatUtil;
import com.norlavex.support.utils.ViewUtil;
import com.norlavex.support.views.EglsFloateProgress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Sign-in, register, retrieve, switch and guest-bind jobs through the SDK's account screens, libeglsagp and the passport stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * Shared by every test in the class and never reset by newProcess; mail() and mobile() bump it
     * so that two values made in the same clock tick still differ.
     */
    private static int serial;
    /**
     * Each test that starts the game assigns this, so quitGame can pause, stop and destroy it; a
     * test that leaves it null only gets the state reset.
     */
    private ActivityController<GameActivity> game;
    private GameActivity g;

    /**
     * Runs before every test, so init flags, accepted rules, the cached account and helper
     * singletons left by an earlier test do not leak into this one.
     */
    @Before
    public void newProcess() {
        Player.newProcess();
    }

    /**
     * Player.quit waits two seconds first, so the SDK's cooldowns have run out before the activity
     * is destroyed and state is reset for the next test.
     */
    @After
    public void quitGame() {
        Player.quit(game);
    }

    /** A build for another region: the manifest's EGLS_SERVER_TYPE (1 CN, 3 KR), set before the game starts. */
    public static void region(int serverType) {
        // Edits the manifest meta-data bundle that the SDK reads, so it only takes effect when
        // called before startGame; the CN tests call region(1) first.
        Player.manifest().putInt("EGLS_SERVER_TYPE", serverType);
    }

    public static String mail() {
        return "p" + (++serial) + "x" + System.nanoTime() % 1000000000L + "@mail.example";
    }

    public static String mobile() {
        // Microseconds plus the serial, taken mod 10^8 and zero-padded by %08d, fill the eight
        // digits after "139"; for example, a remainder of 4321 gives "13900004321".
        return "139" + String.format("%08d", (System.nanoTime() / 1000 + ++serial) % 100000000L);
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static boolean shown(Activity screen, int id) {
        // isShown is true only when the view and every ancestor are visible, so a control on a
        // hidden page of the screen counts as not shown.
        return screen.findViewById(id).isShown();
    }

    public static String toast() {
        // Idling the main looper first lets a toast that was posted there (as LogUtil.toast does)
        // appear; the latest toast may still be one left over from an earlier step.
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    public static boolean progressShown(Activity screen) {
        // Only direct children of the content frame are checked, which is where the floating
        // progress overlay is expected to be added.
        ViewGroup root = ViewUtil.getRoot(screen);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof EglsFloateProgress) {return true;}
        }
        return false;
    }

    public static String last(List<String> events) {
        return events.get(events.size() - 1);
    }

    /** The code a get-code control had sent to a mail or mobile, as its owner reads it. */
    public static String code(Activity screen, int getCode, String target) {
        // Taking the last code before tapping means the wait below needs a new code; a code sent
        // earlier to the same target is not mistaken for this one.
        String before = PassportStub.lastSent(target);
        tap(screen, getCode);
        waitFor("code sent to " + target, () -> PassportStub.lastSent(target) != null && !PassportStub.lastSent(target).equals(before));
        return PassportStub.lastSent(target);
    }

    /** eglsLogin(0): the sign-in screen, after the rules screen on a first sign-in. */
    public static ActivityController<AGPSignInActivity> signInScreen(ActivityController<GameActivity> game) {
        Player.wait(2); // the login cooldown
        game.get().signIn(0);
        // newProcess resets isRulesAccepted, so the first call in a test goes through the rules
        // screen, and later calls open the sign-in screen directly.
        return GameConfig.isRulesAccepted ? open(AGPSignInActivity.class) : Player.acceptRules();
    }

    /** From the first page or the saved player's page to the register page. */
    public static void registerPage(AGPSignInActivity s) {
        // The register button is missing on the saved player's page, so the account form is opened
        // first: through ib_signin_egls in a CN build, or btn_signin_channel otherwise.
        if (!shown(s, R.id.btn_signin_register)) {tap(s, EglsBase.isCNPublishment() ? R.id.ib_signin_egls : R.id.btn_signin_channel);}
        tap(s, R.id.btn_signin_register);
    }

    /** Registers a mail (or a mobile in a CN build) on the sign-in screen; the new account is then signed in. */
    public static void register(ActivityController<GameActivity> game, String account, String password) {
        GameActivity g = game.get();
        ActivityController<AGPSignInActivity> s = signInScreen(game);
        game.pause(); // under the SDK's screen
        registerPage(s.get());
        type(s.get(), R.id.et_signin_input1, account);
        type(s.get(), R.id.et_signin_input2, code(s.get(), R.id.asmstv_signin_getverifycode, account));
        type(s.get(), R.id.et_signin_input3, password);
        // The event count before confirming makes the wait need a new callback; g.name equals the
        // account only after a type 0 onLoginProcess.
        int events = g.events.size();
        tap(s.get(), R.id.iv_signin_confirm);
        waitFor("signed in as " + account, () -> g.events.size() > events && account.equals(g.name));
        closed(s);
        game.resume();
    }

    /** The saved accounts are gone, as on another device. */
    public static void newDevice(GameActivity g) {
        // Clears both the in-memory cached account and the saved accounts database, so the next
        // sign-in screen has no saved player.
        AgpManager.getInstance().setCachedAccount(null);
        g.deleteDatabase("egls_agp.db");
    }

    @Test
    public void registerByMailReportsSignsInAndAWrongCodeIsRefused() {
        game = startGame(true);
        g = game.get();
        List<String> results = new ArrayList<>();
        AGPManager.setRegisterProcessListener((result, msg) -> results.add(result + " " + msg));
        ActivityController<AGPSignInActivity> s = signInScreen(game);
        registerPage(s.get());
        // Asking for a code with the mail field still empty must be refused with the tip 18
        // string.
        tap(s.get(), R.id.asmstv_signin_getverifycode);
        assertEquals(g.getString(R.string.egls_agp_sys_tip_18), toast());

        tap(s.get(), R.id.tv_signin_agreement2); // the agreement the profile pointed to
        // The agreement screen covers the sign-in screen, so the sign-in screen is paused while it
        // is open and resumed after it closes.
        s.pause();
        ActivityController<AGPAgreementActivity> agreement = open(AGPAgreementActivity.class);
        assertTrue(text(agreement.get(), R.id.tv_agreement_content).startsWith("User agreement of the game"));
        tap(agreement.get(), R.id.ib_agreement_close);
        closed(agreement);
        s.resume();

        String mail = mail();
        type(s.get(), R.id.et_signin_input1, mail);
        String code = code(s.get(), R.id.asmstv_signin_getverifycode, mail);
        type(s.get(), R.id.et_signin_input2, "x");
        type(s.get(), R.id.et_signin_input3, "secret1");
        tap(s.get(), R.id.ib_signin_check); // agreement unchecked
        // With the box unchecked the confirm is refused with tip 27 before any request, so results
        // stays empty and the wait below can only be met by the register request.
        tap(s.get(), R.id.iv_signin_confirm);
        assertEquals(g.getString(R.string.egls_agp_sys_tip_27), toast());
        tap(s.get(), R.id.ib_signin_check);
        tap(s.get(), R.id.iv_signin_confirm);
        waitFor("refused", () -> results.size() == 1);
        assertEquals("30 wrong verification code", results.get(0));
        // After a refusal the code field is cleared, while the mail and password fields are kept
        // for the next try.
        assertEquals("", text(s.get(), R.id.et_signin_input2));
        assertEquals("wrong verification code", toast());

        type(s.get(), R.id.et_signin_input2, code);
        tap(s.get(), R.id.iv_signin_confirm);
        waitFor("signed in", () -> g.uid != null);
        closed(s);
        // The second report follows the successful register, and account type "1" is what an
        // account registered by mail reports, unlike "0" for a guest.
        assertTrue(results.get(1).startsWith("0 "));
        assertEquals("1", g.accountType);
        assertEquals(mail, g.name);
    }

    @Test
    public void signInWithAnEglsAccountOnAnotherDevice() {
        game = startGame(true);
        g = game.get();
        String mail = mail();
        register(game, mail, "secret1");
        String uid = g.uid;
        newDevice(g);
        ActivityController<AGPSignInActivity> s = signInScreen(game);
        tap(s.get(), R.id.btn_signin_channel); // the account form
        int events = g.events.size();
        type(s.get(), R.id.et_signin_input3, "secret1");
        tap(s.get(), R.id.iv_signin_confirm);
        // An empty account field is refused locally with tip 1, and the missing progress overlay
        // shows that no request was sent.
        assertEquals(g.getString(R.string.egls_agp_sys_tip_1), toast());
        assertFalse(progressShown(s.get())); // no request

        type(s.get(), R.id.et_signin_input1, mail);
        type(s.get(), R.id.et_signin_input3, "secret2");
        tap(s.get(), R.id.iv_signin_confirm);
        // The raw latest toast is polled because the refusal arrives asynchronously, after the
        // request returns.
        waitFor("refused", () -> "wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(mail, text(s.get(), R.id.et_signin_input1)); // the form again
        assertEquals("", text(s.get(), R.id.et_signin_input3));
        // A refused sign-in reports nothing to the game's listener.
        assertEquals(events, g.events.size());

        type(s.get(), R.id.et_signin_input3, "secret1");
        tap(s.get(), R.id.iv_signin_confirm);
        waitFor("signed in", () -> g.events.size() > events);
        closed(s);
        // Signing in on a new device returns the same uid that register produced.
        assertEquals(uid, g.uid);
    }

    @Test
    public void retrieveByMailMailsANewPasswordThatSignsInAndAWrongCodeTakesTheProgressDown() {
        game = startGame(true);
        g = game.get();
        String mail = mail();
        register(game, mail, "secret1");
        newDevice(g); // the account is not saved here
        ActivityController<AGPSignInActivity> s = signInScreen(game);
        tap(s.get(), R.id.btn_signin_channel);
        tap(s.get(), R.id.btn_signin_forget);
        s.pause();
        ActivityController<AGPRetrieveActivity> r = open(AGPRetrieveActivity.class);
        tap(r.get(), R.id.btn_retrieve_email);
        tap(r.get(), R.id.btn_retrieve_confirm);
        // Confirming with no account typed is refused with tip 10.
        assertEquals(g.getString(R.string.egls_agp_sys_tip_10), toast());
        type(r.get(), R.id.et_retrieve_account, mail);
        String code = code(r.get(), R.id.asmstv_retrieve_verify, mail);
        type(r.get(), R.id.et_retrieve_verify, "x");
        tap(r.get(), R.id.btn_retrieve_confirm);
        waitFor("refused", () -> "wrong verification code".equals(ShadowToast.getTextOfLatestToast()));
        // After the server refuses the code, the progress overlay has been removed again, and the
        // screen stays open for another try.
        assertFalse(progressShown(r.get()));

        type(r.get(), R.id.et_retrieve_verify, code);
        tap(r.get(), R.id.btn_retrieve_confirm);
        // The retrieve screen finishes itself once the reset succeeds; the new password is then
        // sent to the mail.
        waitFor("reset", () -> r.get().isFinishing());
        closed(r);
        s.resume();
        String password = PassportStub.lastSent(mail); // the mail with the new password
        type(s.get(), R.id.et_signin_input1, mail);
        type(s.get(), R.id.et_signin_input3, password);
        int events = g.events.size();
        tap(s.get(), R.id.iv_signin_confirm);
        waitFor("signed in", () -> g.events.size() > events);
        closed(s);
        assertEquals(mail, g.name);
    }

    @Test
    public void cnBuildRegistersAndRetrievesByMobileAndShowsWeChatAndQQWhenSwitchedOn() {
        // The region and both switches must be set before startGame, because the sign-in screen is
        // checked for the WeChat and QQ buttons right after.
        region(1);
        AGPManager.setEnableWeChatSignIn(true);
        AGPManager.setEnableQQSignIn(true);
        game = startGame(true);
        g = game.get();
        ActivityController<AGPSignInActivity> s = signInScreen(game);
        assertTrue(shown(s.get(), R.id.ib_signin_wechat));
        assertTrue(shown(s.get(), R.id.ib_signin_qq));
        tap(s.get(), R.id.ib_signin_close);
        closed(s);

        String mobile = mobile();
        register(game, mobile, "secret1");
        newDevice(g);
        s = signInScreen(game);
        // In a CN build the account form sits behind ib_signin_egls instead of btn_signin_channel.
        tap(s.get(), R.id.ib_signin_egls);
        tap(s.get(), R.id.btn_signin_forget);
        s.pause();
        ActivityController<AGPRetrieveActivity> r = open(AGPRetrieveActivity.class);
        tap(r.get(), R.id.btn_retrieve_mobile);
        type(r.get(), R.id.et_retrieve_account, "mobile");
        tap(r.get(), R.id.asmstv_retrieve_verify);
        // A value that is not a mobile number is refused with tip 21 before any code is sent.
        assertEquals(g.getString(R.string.egls_agp_sys_tip_21), toast());
        type(r.get(), R.id.et_retrieve_account, mobile);
        type(r.get(), R.id.et_retrieve_verify, code(r.get(), R.id.asmstv_retrieve_verify, mobile));
        tap(r.get(), R.id.btn_retrieve_confirm);
        waitFor("reset", () -> r.get().isFinishing());
        closed(r);
        s.resume();
        type(s.get(), R.id.et_signin_input1, mobile);
        type(s.get(), R.id.et_signin_input3, PassportStub.lastSent(mobile)); // the SMS with the new password
        int events = g.events.size();
        tap(s.get(), R.id.iv_signin_confirm);
        waitFor("signed in", () -> g.events.size() > events);
        closed(s);
        assertEquals(mobile, g.name);
    }

    @Test
    public void switchAccountSignsInTheSavedPlayerChosen() {
        game = startGame(true);
        g = game.get();
        String first = mail(), second = mail();
        register(game, first, "secret1");
        String uid = g.uid;
        register(game, second, "secret2");
        assertNotEquals(uid, g.uid);

        // Switching opens the sign-in screen on the last signed-in player, whose mail is shown
        // masked by FormatUtil.hideEmail.
        AGPManager.eglsSwitch();
        ActivityController<AGPSignInActivity> s = open(AGPSignInActivity.class);
        assertEquals(FormatUtil.hideEmail(second), text(s.get(), R.id.tv_signin_nickname));
        tap(s.get(), R.id.btn_signin_channel);
        tap(s.get(), R.id.ib_signin_egls);
        ListView list = s.get().findViewById(R.id.lv_signin_list);
        assertEquals(2, list.getAdapter().getCount());
        // The list order is not assumed; the row whose uid matches the first account is picked, so
        // 0 or 1.
        int position = uid.equals(((AccountInfo) list.getAdapter().getItem(0)).getEglsUid()) ? 0 : 1;
        list.performItemClick(null, position, position);
        waitFor("switched", () -> uid.equals(g.uid));
        closed(s);
        assertEquals(first, g.name);
    }

    @Test
    public void signInButtonsFollowTheGamesSwitches() {
        game = startGame(true);
        g = game.get();
        AGPManager.setEnableGoogleSignIn(true);
        AGPManager.setEnableFacebookSignIn(true);
        AGPManager.setEnableCRSignIn(true);
        ActivityController<AGPSignInActivity> s = signInScreen(game);
        assertTrue(shown(s.get(), R.id.btn_signin_google));
        assertTrue(shown(s.get(), R.id.btn_signin_facebook));
        // With the CR switch on, the register button carries the index_text_6 string.
        assertEquals(g.getString(R.string.egls_agp_index_text_6), text(s.get(), R.id.btn_signin_register));
        tap(s.get(), R.id.ib_signin_close);
        closed(s);
        // Closing the sign-in screen reports onLoginCancel as the game's latest event.
        assertEquals("onLoginCancel()", last(g.events));

        AGPManager.setEnableGoogleSignIn(false);
        AGPManager.setEnableFacebookSignIn(false);
        AGPManager.setEnableCRSignIn(false);
        s = signInScreen(game);
        assertFalse(shown(s.get(), R.id.btn_signin_google));
        assertFalse(shown(s.get(), R.id.btn_signin_facebook));
        // With all three switches off, neither provider button nor the register button is shown.
        assertFalse(shown(s.get(), R.id.btn_signin_register));
    }

    /** The guest binds the game is told of (a new listener). */
    public static List<String> guestBinds() {
        List<String> binds = new ArrayList<>();
        // Replaces the SDK's guest-bind listener; each report is stored as "result accountType
        // displayName", or as "cancel".
        AGPManager.setGuestBindProcessListener(new AGPGuestBindProcessListener() {
            @Override
            public void onGuestBindProcess(int result, String accountType, String displayName) {
                binds.add(result + " " + accountType + " " + displayName);
            }

            @Override
            public void onGuestBindCancel() {
                binds.add("cancel");
            }
        });
        return binds;
    }

    /** Binds the signed-in guest to a mail (or a mobile in a CN build) on the guest-bind screen. */
    private void guestBind(String account) {
        // The bind screen opens on a list; ib_guestbind_egls leads to the form, and the screen
        // finishes itself once the bind succeeds.
        AGPManager.eglsGuestBind();
        ActivityController<AGPGuestBindActivity> b = open(AGPGuestBindActivity.class);
        tap(b.get(), R.id.ib_guestbind_egls);
        type(b.get(), R.id.et_guestbind_input1, account);
        type(b.get(), R.id.et_guestbind_input2, code(b.get(), R.id.asmstv_guestbind_getverifycode, account));
        type(b.get(), R.id.et_guestbind_input3, "secret1");
        tap(b.get(), R.id.btn_guestbind_confirm);
        waitFor("bound", () -> b.get().isFinishing());
        closed(b);
    }

    /**
     * A converted guest keeps its uid: the last saved player row must have account type "1", the
     * same egls_uid and, once decoded by AppUtil.deCode, the bound account. The cached account
     * must also be an Egls account.
     */
    private void assertConverted(String uid, String account) {
        DatabaseManager db = new DatabaseManager(g);
        Cursor saved = db.queryPlayerJoinLast();
        assertTrue(saved.moveToFirst());
        assertEquals("1", saved.getString(saved.getColumnIndex("account_type")));
        assertEquals(uid, saved.getString(saved.getColumnIndex("egls_uid")));
        assertEquals(account, AppUtil.deCode(saved.getString(saved.getColumnIndex("user_account"))));
        saved.close();
        db.close();
        assertTrue(AgpManager.getInstance().getCachedAccount().isEglsAccount());
    }

    @Test
    public void guestBindByMailConvertsTheSavedGuestAndClosingCancels() {
        game = startGame(true);
        g = game.get();
        signInAsGuest(game);
        List<String> binds = guestBinds();
        AGPManager.eglsGuestBind();
        ActivityController<AGPGuestBindActivity> b = open(AGPGuestBindActivity.class);
        tap(b.get(), R.id.ib_guestbind_egls);
        // Confirming an empty form is refused with tip 20.
        tap(b.get(), R.id.btn_guestbind_confirm);
        assertEquals(g.getString(R.string.egls_agp_sys_tip_20), toast());
        tap(b.get(), R.id.ib_guestbind_close); // back to the list
        // Leaving the form for the list reports nothing; only closing the screen itself does.
        assertTrue(binds.isEmpty());
        tap(b.get(), R.id.ib_guestbind_close);
        closed(b);
        // Closing from the list finishes the screen and reports exactly one cancel.
        assertEquals("[cancel]", binds.toString());

        String mail = mail();
        guestBind(mail);
        assertEquals("0 1 " + mail, last(binds));
        assertConverted(g.uid, mail);
    }

    @Test
    public void cnGuestBindByMobileConvertsTheSavedGuest() {
        region(1);
        game = startGame(true);
        g = game.get();
        signInAsGuest(game);
        List<String> binds = guestBinds();
        String mobile = mobile();
        guestBind(mobile);
        assertEquals("0 1 " + mobile, last(binds));
        assertConverted(g.uid, mobile);
    }

    /** A game in web mode: its page is the SDK's WebView. */
    public static class WebGame extends Activity implements AGPInitProcessListener {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AGPManager.initSDK(this, GameActivity.GAME_ID, true, this);
        }

        @Override
        public void onInitProcess(int step, String msg) {
        }

        /**
         * allow() calls this method, and forwarding it to AGPManager lets the SDK's storage
         * request finish so init can go on in web mode.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            AGPManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }

        @Override
        protected void onDestroy() {
            AGPManager.onDestroy();
            super.onDestroy();
        }
    }

    @Test
    public void webModeLoadsThePortalAndTheEscapedJavaScriptCalls() {
        ActivityController<WebGame> web = Robolectric.buildActivity(WebGame.class).setup();
        ActivityController<EglsPermissionActivity> permission = open(EglsPermissionActivity.class);
        tap(permission.get(), com.norlavex.support.R.id.btn_permission_ok);
        closed(permission);
        allow(web.get());
        // The portal is loaded after init, which only proceeds once the permission is granted, so
        // it is waited for.
        waitFor("portal", () -> shadowOf(AgpManager.getInstance().getWebView()).getLastLoadedUrl() != null);
        WebView view = AgpManager.getInstance().getWebView();
        assertEquals(AGPNativeHelper.getPortalURL(), shadowOf(view).getLastLoadedUrl());
        // The SDK's WebView must be the first child of the content frame, as the game's page.
        assertEquals(view, ((ViewGroup) web.get().findViewById(android.R.id.content)).getChildAt(0));

        AGPManager.callJSMethodWithJsonStr("onPay", "{\"item\":\"it's\"}");
        // The JSON goes inside single quotes, so its own quote is escaped: {"item":"it's"} becomes
        // javascript:onPay('{"item":"it\'s"}').
        assertEquals("javascript:onPay('{\"item\":\"it\\'s\"}')", shadowOf(view).getLastLoadedUrl());
        AGPManager.callJSMethodWithParams("onRole", new String[]{"a\\b", "two\nlines"});
        // Each parameter is single-quoted and they are joined by commas; a backslash is doubled
        // and a newline becomes the two characters \n.
        assertEquals("javascript:onRole('a\\\\b','two\\nlines')", shadowOf(view).getLastLoadedUrl());
        // This test leaves the game field null, so quitGame only resets the state.
        web.pause().stop().destroy();
    }
}
