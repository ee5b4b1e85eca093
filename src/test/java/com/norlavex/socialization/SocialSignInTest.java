/*
 * Drives the game's sign-in screen through each provider and checks what the game ends up holding.
 * Each test starts the game for a region with startGameIn, turns one or two providers on through
 * AGPManager, opens the screen with openSignIn and taps a button. A helper such as googleAnswers,
 * facebookAnswers, qqAnswers or weChatAnswers then hands back the provider's reply. signedIn waits
 * for the game's login callback and compares its account type, name, token and uid with the native
 * side. Cancelled steps are checked with usable, guest binds through the binds list the game
 * fills, and the last test follows Games achievements across a switch to a guest.
 */
package com.norlavex.socialization;

import static com.norlavex.example.Player.closed;
import static com.norlavex.example.Player.idle;
import static com.norlavex.example.Player.open;
import static com.norlavex.example.Player.startGame;
import static com.norlavex.example.Player.tap;
import static com.norlavex.example.Player.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.norlavex.agp.R;
import com.norlavex.example.Player;
import com.norlavex.platform.account.AGPGuestBindActivity;
import com.norlavex.platform.account.AGPSignInActivity;
import com.norlavex.platform.account.AccountScreensTest;
import com.norlavex.platform.components.AGPManager;
import com.norlavex.platform.components.AgpManager;
import com.norlavex.platform.components.GameConfig;
import com.norlavex.platform.database.DatabaseManager;
import com.norlavex.platform.natives.AGPNativeHelper;
import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.crunchyroll.CRSignInActivity;
import com.norlavex.socialization.facebook.FacebookSignInActivity;
import com.norlavex.socialization.wechat.WeChatEntryActivity;
import com.norlavex.stubs.PassportStub;
import com.norlavex.support.utils.ViewUtil;
import com.norlavex.support.views.EglsFloateProgress;
import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Sign-in with Google, Facebook, WeChat, QQ and CrunchyRoll, a guest's binding to them and the Games
 * achievements: the provider's answer is handed in as its app would, the rest runs through the SDK,
 * libeglsagp and the passport stand-in.
 */
public class SocialSignInTest extends SocialTest {
    /**
     * Region values handed to AccountScreensTest.region: US is used by the Google, Facebook,
     * CrunchyRoll and achievement tests, CN by the WeChat and QQ tests.
     */
    private static final int US = 5, CN = 1;

    /**
     * The game's guest-bind reports, fetched anew after each start; the tests compare its entries
     * with strings such as "17 null null" and "0 3 Faye", so each new entry means the bind screen
     * answered once more.
     */
    private List<String> binds;

    /** Starts a game built for a region (EGLS_SERVER_TYPE) on a first run; the game listens for guest binds. */
    private void startGameIn(int region) {
        // The region is set before startGame so the game starts built for it; binds is read only
        // after the start, from the game just created.
        AccountScreensTest.region(region);
        game = startGame(true);
        g = game.get();
        binds = AccountScreensTest.guestBinds();
    }

    /** eglsLogin(0): the sign-in screen, after the rules on a first sign-in. */
    private ActivityController<AGPSignInActivity> openSignIn() {
        Player.wait(2); // the login cooldown
        // Clearing accountType lets signedIn wait for this login alone; a value left from an
        // earlier sign-in would otherwise pass its wait at once.
        g.accountType = null;
        g.signIn(0);
        // The game is paused as it would be under the sign-in screen; signedIn resumes it.
        game.pause();
        // With no cached account and the rules not yet accepted, the rules screen comes first and
        // Player.acceptRules yields the sign-in screen after it; otherwise the sign-in screen is
        // opened directly.
        return AgpManager.getInstance().getCachedAccount() == null && !GameConfig.isRulesAccepted ? Player.acceptRules() : open(AGPSignInActivity.class);
    }

    private void signedIn(ActivityController<AGPSignInActivity> signIn, String accountType, String name) {
        // Waits until the game's login callback has set accountType again; the sign-in screen must
        // have finished by then.
        waitFor("onLoginProcess", () -> g.accountType != null);
        closed(signIn);
        game.resume();
        // Token and uid are not known in advance, so the game's values are compared with the ones
        // the native helper holds for the same login.
        assertEquals(Arrays.asList(accountType, name, AGPNativeHelper.getLoginToken(), AGPNativeHelper.getLoginPassportAccountId()),
                Arrays.asList(g.accountType, g.name, g.token, g.uid));
    }

    /** After a provider step was cancelled: no progress, the screen stays with the button shown. */
    private static void usable(Activity screen, int button) {
        // Runs pending work first so the progress view and screen state left by the cancel are
        // settled before the checks.
        idle();
        ViewGroup root = ViewUtil.getRoot(screen);
        // Only the root's direct children are checked for the floating progress view.
        for (int i = 0; i < root.getChildCount(); i++) {
            assertFalse(root.getChildAt(i) instanceof EglsFloateProgress);
        }
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(button).isShown());
    }

    /** The provider's app answers the request the screen started last. */
    private static Intent answer(Activity screen, int resultCode, Intent data) {
        // The request the screen started for a result, such as Google's sign-in intent; null fails
        // the test because the tap started nothing.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("no provider step started", asked);
        // Also pops the application's next started intent, so it is not left behind for later
        // getNextStartedActivity checks such as the one in weChatAnswers.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Delivers the reply to the screen's onActivityResult under the request's own code, as the
        // provider app would.
        shadowOf(screen).receiveResult(asked.intent, resultCode, data);
        idle();
        return asked.intent;
    }

    /** Google's sign-in screen returns the account the player picked (null: cancelled). */
    private static void googleAnswers(Activity screen, String id, String name) throws Exception {
        Intent data = new Intent();
        // A cancel comes back as RESULT_OK carrying a SIGN_IN_CANCELLED status, so the cancel
        // shows only in the data.
        if (id == null) {
            data.putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        } else {
            // For id "g-100" the account gets tokenId "idtoken-g-100", which the Google test
            // expects as the passport request's channelToken; expirationTime is now in seconds
            // plus 3600, one hour ahead.
            data.putExtra("googleSignInAccount", GoogleSignInAccount.zaa("{\"id\":\"" + id + "\",\"tokenId\":\"idtoken-" + id + "\",\"displayName\":\"" + name
                    + "\",\"expirationTime\":" + (System.currentTimeMillis() / 1000 + 3600) + ",\"grantedScopes\":[\"profile\"],\"obfuscatedIdentifier\":\"" + id + "\"}"));
        }
        answer(screen, Activity.RESULT_OK, data);
    }

    /** Facebook's login screen (started by FacebookSignInActivity) returns a token for the user, or is cancelled (null). */
    private static void facebookAnswers(String userId, String name) throws Exception {
        // The FacebookSignInActivity the tap started; its own start of Facebook's login screen is
        // what gets answered below.
        ActivityController<FacebookSignInActivity> fb = open(FacebookSignInActivity.class);
        if (userId == null) {
            answer(fb.get(), Activity.RESULT_CANCELED, null);
        } else {
            // Peeks rather than pops, so answer can still take this request afterwards; the login
            // request inside it is needed to build the result.
            Intent asked = shadowOf(fb.get()).peekNextStartedActivityForResult().intent;
            Parcelable request = asked.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
            AccessToken token = new AccessToken("fbtoken-" + userId, FacebookSdk.getApplicationId(), userId,
                    Arrays.asList("public_profile", "user_friends", "email"), null, AccessTokenSource.FACEBOOK_APPLICATION_NATIVE, null, null, null);
            Class<?> result = Class.forName("com.facebook.login.LoginClient$Result"); // the result FacebookActivity returns
            // createTokenResult is reached by reflection and pairs the original request with the
            // new token, which holds "fbtoken-" plus the user id, the user id and three
            // permissions.
            Parcelable tokenResult = ReflectionHelpers.callStaticMethod(result, "createTokenResult",
                    ReflectionHelpers.ClassParameter.from(request.getClass(), request), ReflectionHelpers.ClassParameter.from(AccessToken.class, token));
            // The current Profile supplies the display name, so signedIn can expect the name
            // passed in, e.g. "Fiona".
            Profile.setCurrentProfile(new Profile(userId, null, null, null, name, null));
            answer(fb.get(), Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result", tokenResult));
        }
        // FacebookSignInActivity must have finished after either answer.
        closed(fb);
    }

    /** The QQ app answers its login (null: cancelled); the QQ service knows the user's nickname. */
    private static void qqAnswers(Activity screen, String openId, String nickname) {
        if (openId == null) {
            answer(screen, Activity.RESULT_CANCELED, null);
            return;
        }
        // Registers the nickname for this openid before answering, so after the login the game
        // gets e.g. "Qiu" for "qq-500".
        UserInfo.setProfile(openId, "{\"nickname\":\"" + nickname + "\"}");
        // The reply is the JSON string under Tencent.KEY_RESPONSE: an access token "qqtoken-" plus
        // the openid, an expiry and the openid itself.
        answer(screen, Activity.RESULT_OK, new Intent().putExtra(Tencent.KEY_RESPONSE,
                "{\"access_token\":\"qqtoken-" + openId + "\",\"expires_in\":\"7776000\",\"openid\":\"" + openId + "\"}"));
    }

    /** WeChat (installed with its own certificate) answers the SendAuth request at the game's entry activity. */
    private static void weChatAnswers(int errCode, String code) {
        // The SendAuth request shows as an activity start on the application, which must target
        // the com.tencent.mm package.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", started.getComponent().getPackageName());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "egls";
        // The reply reaches the game through a freshly built WeChatEntryActivity whose onResp gets
        // the response; the entry screen must close afterwards.
        ActivityController<WeChatEntryActivity> entry = Robolectric.buildActivity(WeChatEntryActivity.class).setup();
        entry.get().onResp(resp);
        closed(entry);
        // Runs the work onResp posted, so the sign-in screen has the result before the caller's
        // checks.
        idle();
    }

    /** The player leaves a channel account and signs in as a guest from the sign-in screen's channel page. */
    private void switchToGuest() {
        AGPManager.eglsLogout();
        ActivityController<AGPSignInActivity> signIn = openSignIn();
        // Guest sign-in sits on the channel page, so the channel button is tapped before the guest
        // one; a guest has account type "0" and the guest text as its name.
        tap(signIn.get(), R.id.btn_signin_channel);
        tap(signIn.get(), R.id.ib_signin_guest);
        signedIn(signIn, "0", g.getString(R.string.egls_agp_text_guest));
    }

    private ActivityController<AGPGuestBindActivity> openGuestBind() {
        // eglsGuestBind starts the bind screen over the game, which is paused as under any screen;
        // the caller resumes it.
        AGPManager.eglsGuestBind();
        game.pause();
        return open(AGPGuestBindActivity.class);
    }

    private String savedAccountType() {
        DatabaseManager db = new DatabaseManager(g);
        Cursor last = db.queryPlayerJoinLast();
        // Reads the latest row of the player-join records from the game's database; with no row
        // the test fails here.
        assertTrue(last.moveToFirst());
        String type = last.getString(last.getColumnIndex("account_type"));
        // Cursor and database are closed before returning, so each call opens them afresh.
        last.close();
        db.close();
        return type;
    }

    /**
     * Signs in with Google from the sign-in screen in one pass and expects account type "2" with
     * the given name.
     */
    private void signInWithGoogle(String id, String name) throws Exception {
        ActivityController<AGPSignInActivity> signIn = openSignIn();
        tap(signIn.get(), R.id.btn_signin_google);
        googleAnswers(signIn.get(), id, name);
        signedIn(signIn, "2", name);
    }

    @Test
    public void googleSignInShowsOnlyWhenTurnedOnCancelKeepsTheScreenThenSignsInAndMarksGames() throws Exception {
        startGameIn(US);
        AGPManager.setEnableGoogleSignIn(true);
        ActivityController<AGPSignInActivity> signIn = openSignIn();
        // With only Google turned on, the Facebook and CrunchyRoll buttons must be hidden.
        assertEquals(View.GONE, signIn.get().findViewById(R.id.btn_signin_facebook).getVisibility());
        assertEquals(View.GONE, signIn.get().findViewById(R.id.btn_signin_register).getVisibility()); // CrunchyRoll's
        tap(signIn.get(), R.id.btn_signin_google);
        // A cancelled Google step leaves the screen usable and does not mark a Google sign-in in
        // AGSHelper.
        googleAnswers(signIn.get(), null, null);
        usable(signIn.get(), R.id.btn_signin_google);
        assertFalse(AGSHelper.getInstance().isSignInWithGoogle());

        tap(signIn.get(), R.id.btn_signin_google);
        googleAnswers(signIn.get(), "g-100", "Gina");
        signedIn(signIn, "2", "Gina");
        // The recorded passport request must carry the Google id as uid and its id token as
        // channelToken, and "2" must be saved as the last player join's account type.
        assertEquals("g-100", PassportStub.lastRequest(9).get("uid"));
        assertEquals("idtoken-g-100", PassportStub.lastRequest(9).get("channelToken"));
        assertTrue(AGSHelper.getInstance().isSignInWithGoogle());
        assertEquals("2", savedAccountType());
    }

    @Test
    public void facebookSignInCancelKeepsTheScreenThenTheLoginResultSignsIn() throws Exception {
        startGameIn(US);
        AGPManager.setEnableFacebookSignIn(true);
        ActivityController<AGPSignInActivity> signIn = openSignIn();
        // With only Facebook turned on, the Google button is hidden.
        assertEquals(View.GONE, signIn.get().findViewById(R.id.btn_signin_google).getVisibility());
        tap(signIn.get(), R.id.btn_signin_facebook);
        // A cancelled Facebook login keeps the sign-in screen usable with its Facebook button
        // shown.
        facebookAnswers(null, null);
        usable(signIn.get(), R.id.btn_signin_facebook);

        tap(signIn.get(), R.id.btn_signin_facebook);
        facebookAnswers("fb-200", "Fiona");
        // Facebook signs in as account type "3", and the Facebook user id reaches the recorded
        // passport request as uid.
        signedIn(signIn, "3", "Fiona");
        assertEquals("fb-200", PassportStub.lastRequest(10).get("uid"));
    }

    /** A request of the sign-in page for one of its parts, such as its icon. */
    private static WebResourceRequest partOfThePage(String url) {
        // Not for the main frame, so an error on it stands for a failed part of the page, as the
        // CrunchyRoll test needs; the other answers are plain defaults.
        return new WebResourceRequest() {
            public Uri getUrl() {return Uri.parse(url);}
            public boolean isForMainFrame() {return false;}
            public boolean isRedirect() {return false;}
            public boolean hasGesture() {return false;}
            public String getMethod() {return "GET";}
            public Map<String, String> getRequestHeaders() {return Collections.emptyMap();}
        };
    }

    @Test
    public void crunchyRollSignInBackCancelsThenThePageAnswerSignsIn() {
        startGameIn(US);
        AGPManager.setEnableCRSignIn(true);
        ActivityController<AGPSignInActivity> signIn = openSignIn();
        tap(signIn.get(), R.id.btn_signin_register);
        ActivityController<CRSignInActivity> cr = open(CRSignInActivity.class);
        // The CrunchyRoll screen is given the passport host's crunchyroll page as its url extra.
        assertEquals("https://" + AGPNativeHelper.getPassportHost() + "/passport/crunchyroll", cr.get().getIntent().getStringExtra("url"));
        // Back on the CrunchyRoll page cancels: the page closes and the sign-in screen stays
        // usable.
        cr.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        closed(cr);
        usable(signIn.get(), R.id.btn_signin_register);

        tap(signIn.get(), R.id.btn_signin_register);
        cr = open(CRSignInActivity.class);
        // The page's WebView is taken as the first child of the content view; its WebViewClient
        // then gets an error for the icon with a null error object.
        WebView page = (WebView) ((ViewGroup) cr.get().findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(page).getWebViewClient().onReceivedError(page, partOfThePage("https://cr.example/favicon.ico"), null);
        assertFalse(cr.get().isFinishing()); // the page's icon failed, not the page
        // The page's callback JSON with code 200 signs in: account type "6" under a fixed name,
        // with userId as uid and sign as extra in the recorded passport request.
        cr.get().onCallback("{\"code\":200,\"oauthToken\":\"croauth-1\",\"userId\":\"cr-300\",\"sign\":\"crsign-1\"}");
        closed(cr);
        signedIn(signIn, "6", "Crunchyroll Player");
        assertEquals("cr-300", PassportStub.lastRequest(13).get("uid"));
        assertEquals("crsign-1", PassportStub.lastRequest(13).get("extra"));
    }

    @Test
    public void weChatSignInCancelKeepsTheScreenThenTheCodeSignsInWithTheWeChatNickname() throws Exception {
        // WeChat is installed before the game starts; with WeChat turned on in the CN game the QQ
        // button is hidden.
        installWeChat();
        startGameIn(CN);
        AGPManager.setEnableWeChatSignIn(true);
        ActivityController<AGPSignInActivity> signIn = openSignIn();
        assertEquals(View.GONE, signIn.get().findViewById(R.id.ib_signin_qq).getVisibility());
        tap(signIn.get(), R.id.ib_signin_wechat);
        // ERR_USER_CANCEL from WeChat keeps the screen usable.
        weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        usable(signIn.get(), R.id.ib_signin_wechat);

        tap(signIn.get(), R.id.ib_signin_wechat);
        weChatAnswers(BaseResp.ErrCode.ERR_OK, "wxcode-400");
        // With ERR_OK the code becomes the recorded request's channelToken, and the name is
        // "WeChat " followed by the code.
        signedIn(signIn, "4", "WeChat wxcode-400");
        assertEquals("wxcode-400", PassportStub.lastRequest(11).get("channelToken"));
    }

    @Test
    public void qqSignInCancelKeepsTheScreenThenSignsInWithTheQQNickname() {
        startGameIn(CN);
        AGPManager.setEnableQQSignIn(true);
        ActivityController<AGPSignInActivity> signIn = openSignIn();
        assertEquals(View.GONE, signIn.get().findViewById(R.id.ib_signin_wechat).getVisibility());
        tap(signIn.get(), R.id.ib_signin_qq);
        // A cancelled QQ login keeps the screen usable with its QQ button; with QQ turned on the
        // WeChat button is hidden.
        qqAnswers(signIn.get(), null, null);
        usable(signIn.get(), R.id.ib_signin_qq);

        tap(signIn.get(), R.id.ib_signin_qq);
        qqAnswers(signIn.get(), "qq-500", "Qiu");
        // QQ signs in as account type "5" with the nickname registered in qqAnswers, and its
        // openid becomes the uid.
        signedIn(signIn, "5", "Qiu");
        assertEquals("qq-500", PassportStub.lastRequest(12).get("uid"));
    }

    @Test
    public void guestBindsToFacebookAfterTheGoogleAccountProvesBoundElsewhere() throws Exception {
        startGameIn(US);
        AGPManager.setEnableGoogleSignIn(true);
        AGPManager.setEnableFacebookSignIn(true);
        // Google account g-600 is signed in first, so it already belongs to a player when the
        // guest later tries to bind it.
        signInWithGoogle("g-600", "Gabe");
        switchToGuest();
        // Kept to check that a bind leaves the guest's uid in place.
        String guestUid = g.uid;

        ActivityController<AGPGuestBindActivity> bind = openGuestBind();
        tap(bind.get(), R.id.ib_guestbind_google);
        // Binding the same Google account yields one report "17 null null", toast tip 31 and a
        // bind screen still usable with its Facebook button.
        googleAnswers(bind.get(), "g-600", "Gabe");
        waitFor("bind answer", () -> !binds.isEmpty());
        assertEquals(Arrays.asList("17 null null"), binds);
        assertEquals(g.getString(R.string.egls_agp_sys_tip_31), ShadowToast.getTextOfLatestToast());
        usable(bind.get(), R.id.ib_guestbind_facebook);

        tap(bind.get(), R.id.ib_guestbind_facebook);
        facebookAnswers("fb-600", "Faye");
        // The Facebook bind adds a second report "0 3 Faye"; afterwards the cached and saved
        // account type is "3" while the uid is still the guest's.
        waitFor("bind success", () -> binds.size() == 2);
        assertEquals("0 3 Faye", binds.get(1));
        closed(bind);
        game.resume();
        assertEquals("3", savedAccountType());
        assertEquals("3", AgpManager.getInstance().getCachedAccount().getAccountType());
        assertEquals(guestUid, AgpManager.getInstance().getCachedAccount().getEglsUid());
    }

    @Test
    public void guestBindsToWeChatAfterTheQQAccountProvesBoundElsewhere() throws Exception {
        installWeChat();
        startGameIn(CN);
        AGPManager.setEnableWeChatSignIn(true);
        AGPManager.setEnableQQSignIn(true);
        ActivityController<AGPSignInActivity> signIn = openSignIn();
        // QQ account qq-700 is signed in first and then left for a guest, so binding it again is
        // refused with tip 66.
        tap(signIn.get(), R.id.ib_signin_qq);
        qqAnswers(signIn.get(), "qq-700", "Qing");
        signedIn(signIn, "5", "Qing");
        switchToGuest();

        ActivityController<AGPGuestBindActivity> bind = openGuestBind();
        tap(bind.get(), R.id.ib_guestbind_qq);
        qqAnswers(bind.get(), "qq-700", "Qing");
        waitFor("bind answer", () -> !binds.isEmpty());
        assertEquals(Arrays.asList("17 null null"), binds);
        assertEquals(g.getString(R.string.egls_agp_sys_tip_66), ShadowToast.getTextOfLatestToast());
        usable(bind.get(), R.id.ib_guestbind_wechat);

        tap(bind.get(), R.id.ib_guestbind_wechat);
        weChatAnswers(BaseResp.ErrCode.ERR_OK, "wxcode-700");
        // the bind's answer comes on the thread that asked WeChat for the user's info: the screen closes last
        waitFor("bind success", () -> bind.get().isFinishing());
        assertEquals("0 4 WeChat wxcode-700", binds.get(1));
        closed(bind);
        game.resume();
        assertEquals("4", savedAccountType());
    }

    @Test
    public void achievementsReachGamesAfterAGoogleSignInAndEnterGameSignsOutForAGuest() throws Exception {
        // Set before the start, so the game never reaches the billing service.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND"); // no Play Store
        startGameIn(US);
        AGPManager.setEnableGoogleSignIn(true);
        signInWithGoogle("g-800", "Gwen");
        // Entering the game after a Google sign-in starts Games' own sign-in.
        AGPManager.onEnterGame();
        // no Games account on the device yet: Games' sign-in resolution is started, the Games app answers OK
        ShadowActivity.IntentSenderRequest resolution = null;
        // Polls for up to 20 seconds, running pending work every 10 ms, until the game has started
        // an IntentSender request.
        for (long end = System.currentTimeMillis() + 20000; resolution == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            resolution = shadowOf(g).getLastIntentSenderRequest();
        }
        assertNotNull("no Games sign-in resolution", resolution);
        // The resolution's start shows on the application with Games' sign-in action.
        assertEquals(Games.ACTION_SIGN_IN, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // Games gets player p-800 before the resolution's OK reaches the game, so the connection
        // that follows finds that account.
        Games.setAccount("p-800", "Gwen");
        shadowOf(g).callOnActivityResult(resolution.requestCode, Activity.RESULT_OK, null);
        waitFor("Games connected", () -> AGSHelper.getInstance().getGoogleGamesHelper().isSignInAchievement());

        // Once connected, an unlock, three steps of an incremental achievement and the
        // achievements screen all reach Games for p-800.
        AGPManager.unlockAchievement("first-win");
        AGPManager.incrementAchievement("ten-wins", 3);
        AGPManager.openAchievement();
        assertEquals(Arrays.asList("first-win"), new ArrayList<>(Games.Achievements.unlockedOf("p-800")));
        assertEquals(3, Games.Achievements.stepsOf("p-800", "ten-wins"));
        assertEquals(Games.ACTION_VIEW_ACHIEVEMENTS, shadowOf(g).getNextStartedActivityForResult().intent.getAction());

        // After switching to a guest, entering the game signs Games out, and a new unlock no
        // longer reaches p-800's list.
        switchToGuest();
        AGPManager.onEnterGame();
        waitFor("Games signed out", () -> !AGSHelper.getInstance().getGoogleGamesHelper().isSignInAchievement());
        AGPManager.unlockAchievement("second-win");
        assertEquals(Arrays.asList("first-win"), new ArrayList<>(Games.Achievements.unlockedOf("p-800")));
    }
}
