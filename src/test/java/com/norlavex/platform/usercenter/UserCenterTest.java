/*
 * Drives the user centre, its child screens, role info and the float-menu guide, and checks screen
 * text and the requests sent. Most tests sign up a fresh account with the register helper from
 * AccountScreensTest and open the user centre through AGPManager.eglsUserCenter or the float-menu
 * guide. Screens are built one at a time, so a child screen's result is passed back by hand: back
 * sends the child's result code to the user centre, resumes it and waits for the account query to
 * finish. PassportStub keeps the last request form of each kind, and a test notices a new request
 * when a different map object replaces the one it saved.
 */
package com.norlavex.platform.usercenter;

import static com.norlavex.example.Player.closed;
import static com.norlavex.example.Player.idle;
import static com.norlavex.example.Player.open;
import static com.norlavex.example.Player.startGame;
import static com.norlavex.example.Player.tap;
import static com.norlavex.example.Player.waitFor;
import static com.norlavex.platform.account.AccountScreensTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.norlavex.agp.R;
import com.norlavex.example.GameActivity;
import com.norlavex.example.Player;
import com.norlavex.platform.account.AGPAgreementActivity;
import com.norlavex.platform.account.AGPGuestBindActivity;
import com.norlavex.platform.account.AGPPolicyActivity;
import com.norlavex.platform.account.AGPSignInActivity;
import com.norlavex.platform.components.AGPManager;
import com.norlavex.platform.components.AgpManager;
import com.norlavex.platform.components.GameConfig;
import com.norlavex.platform.natives.AGPNativeHelper;
import com.norlavex.platform.payment.AGPPayActivity;
import com.norlavex.platform.views.AGPFloateMenuGuideView;
import com.norlavex.platform.views.FloatMenuIconView;
import com.norlavex.stubs.PassportStub;
import com.norlavex.support.base.Action;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FormatUtil;
import com.norlavex.support.utils.ViewUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** The user centre's jobs (security, records, binds, real-name, password), role info and the float-menu guide. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    /**
     * Set by signedUp or directly by a test, and ended by quitGame.
     */
    private ActivityController<GameActivity> game;
    private GameActivity g;

    @Before
    public void newProcess() {
        Player.newProcess();
    }

    @After
    public void quitGame() {
        Player.quit(game);
    }

    private void signedUp(String account) {
        game = startGame(true);
        g = game.get();
        // Every signed-up account uses the password "secret1"; the password test depends on this
        // value.
        register(game, account, "secret1");
    }

    /** eglsUserCenter(): the user centre, on the security page once the account query answered. */
    private static ActivityController<AGPUserCenterActivity> userCenter() {
        AGPManager.eglsUserCenter();
        ActivityController<AGPUserCenterActivity> uc = open(AGPUserCenterActivity.class);
        // Waits until the change-password button is shown.
        waitFor("security page", () -> shown(uc.get(), R.id.ib_usercenter_bottommodify));
        return uc;
    }

    /** A screen the user centre started for a result closed itself: the result goes back, the user centre resumes. */
    private static void back(ActivityController<? extends Activity> child, ActivityController<AGPUserCenterActivity> uc) {
        waitFor(child.get().getClass().getSimpleName() + " closes", () -> child.get().isFinishing());
        // Only the result code is passed back; the data intent is always null.
        int result = shadowOf(child.get()).getResultCode();
        // The child's own intent serves as the request, so the user centre receives the request it
        // made.
        Intent request = child.getIntent();
        closed(child);
        shadowOf(uc.get()).receiveResult(request, result, null);
        // The user centre runs its resume logic again, which queries the account; waiting until
        // the progress view is gone lets the next check see the new data.
        uc.resume();
        waitFor("account queried again", () -> !progressShown(uc.get()));
    }

    /** Bind or rebind on the info-bind screen: a code to the bound mail or mobile first, then one to the new value. */
    private static void bind(ActivityController<AGPUserCenterActivity> uc, int row, String bound, String value) {
        tap(uc.get(), row);
        uc.pause();
        ActivityController<AGPInfoBindActivity> b = open(AGPInfoBindActivity.class);
        // An empty submit shows the egls_agp_sys_tip_11 toast before any code is sent.
        tap(b.get(), R.id.btn_infobind_submit);
        assertEquals(b.get().getString(R.string.egls_agp_sys_tip_11), toast());
        // The first code goes to the value already bound, which proves ownership.
        type(b.get(), R.id.et_infobind_input_second, code(b.get(), R.id.asmstv_infobind_get_verifycode, bound));
        tap(b.get(), R.id.btn_infobind_submit);
        // The first field becomes editable only after that code is accepted, so the new value
        // cannot be typed before then.
        waitFor("captcha passed", () -> b.get().findViewById(R.id.et_infobind_input_first).isEnabled());
        type(b.get(), R.id.et_infobind_input_first, value);
        // A second code goes to the new value and confirms it.
        type(b.get(), R.id.et_infobind_input_second, code(b.get(), R.id.asmstv_infobind_get_verifycode, value));
        tap(b.get(), R.id.btn_infobind_submit);
        back(b, uc);
    }

    private static <T extends View> T find(ViewGroup root, Class<T> type) {
        // Only direct children are searched; the first view of the type is returned, or null if
        // none.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) {return type.cast(root.getChildAt(i));}
        }
        return null;
    }

    /** Taps an entry of the float-menu guide, opened by a tap on the float icon. */
    private void guide(int entry) {
        ViewGroup root = ViewUtil.getRoot(g);
        // The guide is opened by a tap on the float icon only if it is not already on screen, so
        // calling guide twice in a row does not close it.
        if (find(root, AGPFloateMenuGuideView.class) == null) {
            View icon = find(root, FloatMenuIconView.class);
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                // Each event is stamped with the current uptime and the loop runs the main looper
                // after it, so down and up reach the icon in order as one tap.
                long now = SystemClock.uptimeMillis();
                icon.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
                idle();
            }
        }
        find(root, AGPFloateMenuGuideView.class).findViewById(entry).performClick();
        idle();
    }

    @Test
    public void securityPageFromTheGuideShowsTheQueriedAccountAndTheBasePageClosesWithoutASession() {
        String mail = mail();
        signedUp(mail);
        guide(R.id.ib_floatemenu_guide_usercenter);
        ActivityController<AGPUserCenterActivity> uc = open(AGPUserCenterActivity.class);
        waitFor("security page", () -> shown(uc.get(), R.id.ib_usercenter_bottommodify));
        // The nickname and the mail row both show the masked address from FormatUtil.hideEmail.
        assertEquals(FormatUtil.hideEmail(mail), text(uc.get(), R.id.tv_usercenter_nickname));
        assertEquals(FormatUtil.hideEmail(mail), text(uc.get(), R.id.asmstv_security_infobind_mail_content));
        assertTrue(shown(uc.get(), R.id.ib_security_infobind_mail));
        assertFalse(shown(uc.get(), R.id.ib_security_infobind_mobile)); // a CN row
        tap(uc.get(), R.id.ib_usercenter_close);
        closed(uc);

        Player.wait(2);
        // A short wait comes first so the restart is not caught by a time limit; the new start
        // signs nobody in.
        game.pause().stop().destroy(); // the session ends with the game
        game = startGame(false);
        g = game.get();
        AGPManager.eglsUserCenter();
        ActivityController<AGPUserCenterActivity> base = open(AGPUserCenterActivity.class); // no account query
        // Without a session the security page's change-password button never appears.
        assertFalse(shown(base.get(), R.id.ib_usercenter_bottommodify));
        tap(base.get(), R.id.ib_usercenter_close);
        closed(base);
    }

    private static void assertRole(Map<String, String> form) {
        // The form keys differ from the Bundle keys: serverId "s7" is sent as subgame and
        // roleLevel 12 as level "12".
        assertEquals("s7", form.get("subgame"));
        assertEquals("r42", form.get("roleId"));
        assertEquals("12", form.get("level"));
        assertEquals("3", form.get("vipLevel"));
    }

    @Test
    public void roleInfoGoesWithTheEnterGameRequestAndTheNextOrderWhichTheRechargeRecordsList() {
        Application app = RuntimeEnvironment.getApplication(); // the device has the Play store (stubs/)
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(InAppBillingService.COMPONENT);
        shadowOf(app.getPackageManager()).addIntentFilterForService(InAppBillingService.COMPONENT, new IntentFilter(InAppBillingService.ACTION));
        shadowOf(app).setComponentNameAndServiceForBindService(InAppBillingService.COMPONENT, new InAppBillingService.StoreBinder(app));
        signedUp(mail());
        ActivityController<AGPUserCenterActivity> uc = userCenter();
        tap(uc.get(), R.id.asmstv_usercenter_rechargerecord);
        waitFor("records", () -> !progressShown(uc.get()));
        // The egls_agp_sys_tip_59 toast means there are no records yet.
        assertEquals(g.getString(R.string.egls_agp_sys_tip_59), toast()); // none yet
        tap(uc.get(), R.id.ib_usercenter_close);
        closed(uc);

        Bundle role = new Bundle();
        role.putString("serverId", "s7");
        role.putString("serverName", "Seven");
        role.putString("roleId", "r42");
        role.putString("roleName", "Ann");
        role.putInt("roleLevel", 12);
        role.putInt("roleBalance", 300);
        role.putInt("vipLevel", 3);
        AGPManager.setRoleInfo(role);
        // The last form is saved, and the wait below compares by reference, so any newly recorded
        // form counts even if it holds the same values.
        Map<String, String> before = PassportStub.lastRequest(Action.Request.SDK_ACTIVITY.ordinal());
        AGPManager.onEnterGame();
        waitFor("SDK activities requested", () -> PassportStub.lastRequest(Action.Request.SDK_ACTIVITY.ordinal()) != before);
        assertRole(PassportStub.lastRequest(Action.Request.SDK_ACTIVITY.ordinal()));

        Player.wait(2);
        Map<String, String> lastOrder = PassportStub.lastRequest(Action.Request.GOOGLE.ordinal());
        AGPManager.eglsPay("0.99", "gem.small", "Small gems", "cp-1", "", null); // the store step is not this job's
        ActivityController<AGPPayActivity> pay = open(AGPPayActivity.class);
        // The order request is detected the same way, by a new map object, and must carry the same
        // role fields.
        waitFor("order", () -> PassportStub.lastRequest(Action.Request.GOOGLE.ordinal()) != lastOrder);
        assertRole(PassportStub.lastRequest(Action.Request.GOOGLE.ordinal()));
        pay.pause().stop().destroy();
        // Screens queued by the pay flow are drained, running the looper after each, so the user
        // centre opened next is the next started screen.
        while (shadowOf(app).getNextStartedActivity() != null) {
            idle();
        }

        ActivityController<AGPUserCenterActivity> again = userCenter();
        tap(again.get(), R.id.asmstv_usercenter_rechargerecord);
        ListView records = again.get().findViewById(R.id.lv_rechargerecord_list);
        waitFor("records", () -> records.getAdapter() != null);
        // The record list holds the single order made above, still unpaid, with its cost 0.99.
        assertEquals(1, records.getAdapter().getCount());
        Map<?, ?> record = (Map<?, ?>) records.getAdapter().getItem(0);
        assertTrue(FormatUtil.isEGLSOrderId((String) record.get("purchaseOrder")));
        assertEquals("unpaid", record.get("purchaseStatus"));
        assertEquals("0.99", record.get("purchaseCost"));
    }

    @Test
    public void cnBuildBindsAMailAndRebindsTheMobileAfterTheCaptchaCheck() {
        region(1);
        String mobile = mobile();
        signedUp(mobile);
        ActivityController<AGPUserCenterActivity> uc = userCenter();
        // Registered with a mobile number, so the mobile row shows it masked and the mail row
        // shows the unbound text.
        assertEquals(FormatUtil.hidePhoneNumber(mobile), text(uc.get(), R.id.asmstv_security_infobind_mobile_content));
        assertEquals(g.getString(R.string.egls_agp_text_unbind), text(uc.get(), R.id.asmstv_security_infobind_mail_content));

        String mail = mail();
        // The mail is bound after a code to the registered mobile.
        bind(uc, R.id.ib_security_infobind_mail, mobile, mail);
        assertEquals(FormatUtil.hideEmail(mail), text(uc.get(), R.id.asmstv_security_infobind_mail_content));

        String newMobile = mobile();
        bind(uc, R.id.ib_security_infobind_mobile, mail, newMobile); // a rebind: the code goes to the bound mail first
        assertEquals(FormatUtil.hidePhoneNumber(newMobile), text(uc.get(), R.id.asmstv_security_infobind_mobile_content));
        // The cached account name, decoded, is now the new mobile number.
        assertEquals(newMobile, AppUtil.deCode(AgpManager.getInstance().getCachedAccount().getAccountName())); // signs in with it now
    }

    @Test
    public void cnRealNameAuthenticationTakesTheIdentityRowAway() {
        region(1);
        signedUp(mail());
        ActivityController<AGPUserCenterActivity> uc = userCenter();
        tap(uc.get(), R.id.ib_security_identity);
        uc.pause();
        ActivityController<AGPAuthenticationActivity> auth = open(AGPAuthenticationActivity.class);
        tap(auth.get(), R.id.btn_authentication_submit);
        // Submitting with empty fields shows the egls_agp_sys_tip_62 toast.
        assertEquals(g.getString(R.string.egls_agp_sys_tip_62), toast());
        type(auth.get(), R.id.et_authentication_realname, "Li Lei");
        type(auth.get(), R.id.et_authentication_number, "11010519491231002X");
        tap(auth.get(), R.id.btn_authentication_submit);
        back(auth, uc);
        // After a successful check the native helper holds an identity number and the identity row
        // is gone.
        assertFalse(AGPNativeHelper.getIdentityNumber().isEmpty());
        assertFalse(shown(uc.get(), R.id.ib_security_identity));
    }

    @Test
    public void changePasswordChecksTheOldOneAndTheNextSignInNeedsTheNewOne() {
        String mail = mail();
        signedUp(mail);
        ActivityController<AGPUserCenterActivity> uc = userCenter();
        tap(uc.get(), R.id.ib_usercenter_bottommodify);
        // "secret9" is not the registered "secret1", so the first submit fails with the
        // egls_agp_sys_tip_55 toast and the screen stays open.
        type(uc.get(), R.id.et_modify_old_password, "secret9");
        type(uc.get(), R.id.et_modify_new_password, "secret2");
        type(uc.get(), R.id.et_modify_recheck_password, "secret2");
        tap(uc.get(), R.id.btn_modify_submit);
        assertEquals(g.getString(R.string.egls_agp_sys_tip_55), toast());
        assertFalse(uc.get().isFinishing());
        type(uc.get(), R.id.et_modify_old_password, "secret1");
        tap(uc.get(), R.id.btn_modify_submit);
        waitFor("changed", () -> uc.get().isFinishing());
        closed(uc);
        // A successful change shows the egls_agp_sys_tip_53 toast and ends the session, which the
        // game sees as onTokenFailure().
        assertEquals(g.getString(R.string.egls_agp_sys_tip_53), toast());
        assertEquals("onTokenFailure()", last(g.events));

        ActivityController<AGPSignInActivity> s = signInScreen(game);
        // Confirming the saved player with the old stored password fails with the
        // egls_agp_sys_tip_9 toast and leaves the address filled in.
        tap(s.get(), R.id.iv_signin_confirm); // the saved player
        assertEquals(g.getString(R.string.egls_agp_sys_tip_9), toast());
        assertEquals(mail, text(s.get(), R.id.et_signin_input1));
        type(s.get(), R.id.et_signin_input3, "secret2");
        // The event count is taken before confirming, so any new event means the sign-in answered.
        int events = g.events.size();
        tap(s.get(), R.id.iv_signin_confirm);
        waitFor("signed in", () -> g.events.size() > events);
        closed(s);
        assertTrue(last(g.events).startsWith("onLoginProcess(0, "));
    }

    @Test
    public void krGuideOpensAgreementPolicyAndForAGuestTheGuestBindAsTheUserCentreDoes() {
        region(3);
        // With guest sign-in disabled, the KR guest button is present but invisible.
        AGPManager.setEnableGuestSignIn(false);
        game = startGame(true);
        g = game.get();
        ActivityController<AGPSignInActivity> s = signInScreen(game);
        assertEquals(View.INVISIBLE, s.get().findViewById(R.id.btn_signin_guest_kr).getVisibility());
        tap(s.get(), R.id.ib_signin_close);
        closed(s);
        AGPManager.setEnableGuestSignIn(true);
        s = signInScreen(game);
        // The game is paused while the sign-in screen is in front and resumed after it closes.
        game.pause();
        tap(s.get(), R.id.btn_signin_guest_kr);
        waitFor("signed in", () -> g.uid != null);
        closed(s);
        game.resume();

        guide(R.id.ib_floatemenu_guide_agreement);
        ActivityController<AGPAgreementActivity> agreement = open(AGPAgreementActivity.class);
        // The agreement screen shows GameConfig.agreementText as it is.
        assertEquals(GameConfig.agreementText, text(agreement.get(), R.id.tv_agreement_content));
        assertTrue(GameConfig.agreementText.startsWith("User agreement of the game"));
        tap(agreement.get(), R.id.ib_agreement_close);
        closed(agreement);
        guide(R.id.ib_floatemenu_guide_op);
        ActivityController<AGPPolicyActivity> policy = open(AGPPolicyActivity.class);
        assertTrue(text(policy.get(), R.id.tv_policy_content).startsWith("Privacy policy of the game"));
        tap(policy.get(), R.id.ib_policy_close);
        closed(policy);

        guide(R.id.ib_floatemenu_guide_usercenter);
        // For a guest, the guide's user-centre entry opens the guest bind screen.
        ActivityController<AGPGuestBindActivity> bind = open(AGPGuestBindActivity.class);
        tap(bind.get(), R.id.ib_guestbind_close);
        closed(bind);
        AGPManager.eglsUserCenter();
        // eglsUserCenter also opens the guest bind screen for a guest.
        assertNotNull(open(AGPGuestBindActivity.class).get());
    }
}
