/*
 * Drives the SDK's pay entry point through each pay channel and checks what reaches this test's
 * own pay listener. Each test sets the build's meta-data, starts the game and signs in, then calls
 * pay, which clears the shared results list and calls AGPManager.eglsPay with this test as
 * listener. The three callbacks append "finish <order>", "cancel" or "error" to results. Each
 * screen is built on its own by Robolectric.buildActivity, so nothing links it to the screen that
 * started it: next takes the started intent and builds the screen, and handBack passes a closed
 * screen's result code and intent to its caller. Store services are registered through
 * installStore before the game starts, and quitGame restores the meta-data after every test.
 */
package com.norlavex.platform.payment;

import static com.norlavex.example.Player.closed;
import static com.norlavex.example.Player.idle;
import static com.norlavex.example.Player.open;
import static com.norlavex.example.Player.signInAsGuest;
import static com.norlavex.example.Player.signInSaved;
import static com.norlavex.example.Player.startGame;
import static com.norlavex.example.Player.tap;
import static com.norlavex.example.Player.waitFor;
import static com.norlavex.platform.account.AccountScreensTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingService;
import com.appsflyer.AppsFlyerLib;
import com.gashpoint.gpclientsdk.SdkActivity;
import com.igaworks.adbrix.IgawAdbrix;
import com.norlavex.agp.R;
import com.norlavex.example.GameActivity;
import com.norlavex.example.Player;
import com.norlavex.platform.account.AGPGuestBindActivity;
import com.norlavex.platform.account.AGPSignInActivity;
import com.norlavex.platform.account.AccountScreensTest;
import com.norlavex.platform.components.AGPManager;
import com.norlavex.platform.interfaces.AGPClientPayProcessListener;
import com.norlavex.platform.net.AGPBrowserAcitivity;
import com.norlavex.socialization.SocialTest;
import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.google.play.GooglePlayActivity;
import com.norlavex.socialization.google.play.GooglePlayHelper;
import com.norlavex.socialization.google.play.IabDBManager;
import com.norlavex.socialization.interfaces.OnAGSDataSubmitCallback;
import com.norlavex.socialization.mycard.MyCardDBManager;
import com.norlavex.socialization.mycard.MyCardHelper;
import com.norlavex.socialization.onestore.OneStoreDBManager;
import com.norlavex.socialization.onestore.OneStoreHelperV5;
import com.norlavex.socialization.wechat.WeChatEntryActivity;
import com.norlavex.socialization.wechat.WeChatHelper;
import com.norlavex.support.base.Action;
import com.norlavex.support.utils.ViewUtil;
import com.norlavex.support.views.EglsFloateProgress;
import com.onestore.extern.iap.InAppPurchaseService;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/** eglsPay through the pay screen, libeglsagp, the pay centre stand-in and each channel's helper and store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest implements AGPClientPayProcessListener {
    /**
     * A thread-safe list, so callbacks can append to it while waitFor polls it from the test
     * thread.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The live meta-data bundle the game reads; start and some tests write keys into it.
     */
    private final Bundle meta = Player.manifest();
    /**
     * A copy of the meta-data taken when the test instance is built, used by quitGame to put meta
     * back as it was.
     */
    private final Bundle manifest = new Bundle(meta);
    private ActivityController<GameActivity> game;

    @Before
    public void newProcess() {
        Player.newProcess();
    }

    @After
    public void quitGame() {
        // clear comes first so keys a test added (such as EGLS_SERVER_TYPE or the igaworks keys)
        // are removed; putAll alone would keep them.
        meta.clear();
        meta.putAll(manifest);
        Player.quit(game); // after the pay cooldown
    }

    @Override
    public void onClientPayFinish(String eglsOrderId) {
        // The order id is appended as given, so an empty id yields "finish " (the WeChat test
        // relies on this).
        results.add("finish " + eglsOrderId);
    }

    @Override
    public void onClientPayCancel() {
        results.add("cancel");
    }

    @Override
    public void onClientPayError() {
        results.add("error");
    }

    /** A build with this pay channel (and the extra meta-data given as pairs), then a first start and a mail account. */
    private GameActivity start(int channel, Object... extra) {
        // The channel is written before startGame, so the game starts with it.
        meta.putInt("EGLS_PAY_CHANNEL", channel);
        // Extra arguments are read as key/value pairs: start(2, "appsflyer_dev_key", "af-key")
        // stores the string "af-key". An Integer value goes through putInt and any other value is
        // cast to String, so a value of another type throws ClassCastException, and an odd count
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extra.length; i += 2) {
            if (extra[i + 1] instanceof Integer) {meta.putInt((String) extra[i], (Integer) extra[i + 1]);} else {meta.putString((String) extra[i], (String) extra[i + 1]);}
        }
        game = startGame(true);
        GameActivity g = game.get();
        // nanoTime gives a new address on each call, so registration never meets an account that
        // already exists.
        String mail = "payer" + System.nanoTime() + "@example.com";
        g.signIn(0);
        // The game is paused while the sign-in screen is in front and resumed only after that
        // screen closes.
        game.pause();
        ActivityController<AGPSignInActivity> signIn = Player.acceptRules();
        AGPSignInActivity s = signIn.get();
        tap(s, R.id.btn_signin_channel);
        tap(s, R.id.btn_signin_register);
        type(s, R.id.et_signin_input1, mail);
        // The verification code is the one AccountScreensTest.code reads for this address after
        // tapping the get-code view.
        type(s, R.id.et_signin_input2, AccountScreensTest.code(s, R.id.asmstv_signin_getverifycode, mail));
        type(s, R.id.et_signin_input3, "secret123");
        tap(s, R.id.iv_signin_confirm);
        // Registration counts as done only once the game's login callback has set uid.
        waitFor("onLoginProcess", () -> g.uid != null);
        closed(signIn);
        game.resume();
        return g;
    }

    private void pay(String price, String channel) {
        // Pay calls made too soon after the previous one are dropped (see the guest test), so
        // every pay waits first.
        Player.wait(2);
        // Cleared before the call, so assertions see only this call's callbacks.
        results.clear();
        // The price builds every other argument: "30" gives product "gem.30", name "30 gems" and
        // CP order "cp-30"; the IGAW check later expects "purchase:cp-1000:" from pay("1000").
        AGPManager.eglsPay(price, "gem." + price, price + " gems", "cp-" + price, channel, this);
    }

    /** The screen started next (waits for it), built with its intent. */
    private <T extends Activity> T next(Class<T> screen) {
        // A one-slot array holds the intent because the lambda cannot assign a local variable;
        // getNextStartedActivity removes the intent it returns, so each call takes the next screen
        // in order.
        Intent[] started = new Intent[1];
        waitFor(screen.getSimpleName(), () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // A different screen fails here instead of being built from the wrong intent.
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        // setup drives the screen through create, start and resume with the captured intent.
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }

    /** A screen that closed itself hands its result to the screen that started it. */
    private static void handBack(Activity screen, Activity caller, int requestCode) {
        // Only a screen that has called finish has a final result code and intent to pass on.
        waitFor(screen.getClass().getSimpleName() + " to close", screen::isFinishing);
        shadowOf(caller).callOnActivityResult(requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private void waitForResult() {
        waitFor("the pay listener", () -> !results.isEmpty());
    }

    private int rows(Cursor cursor) {
        // The cursor is closed after counting, so repeated polls in waitFor leave no cursors open.
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    private static boolean progressShown(Activity screen) {
        // Only the root's direct children are checked; a progress view nested deeper is not found.
        ViewGroup root = ViewUtil.getRoot(screen);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof EglsFloateProgress) {return true;}
        }
        return false;
    }

    /** Counts the resends (AGAIN) of a notify that the pay screen is told of. */
    private static AtomicInteger resends() {
        AtomicInteger resends = new AtomicInteger();
        // The pay screen's current callback is kept and wrapped, so this must run after the pay
        // screen is open and has set it.
        OnAGSDataSubmitCallback screen = AGSHelper.onAGSDataSubmitCallback;
        AGSHelper.onAGSDataSubmitCallback = (step, values) -> {
            // Only AGAIN steps are counted; every step, counted or not, is still forwarded so the
            // pay screen behaves as before.
            if (step == Action.Step.AGAIN.ordinal()) {resends.incrementAndGet();}
            screen.onDataSubmit(step, values);
        };
        return resends;
    }

    /** With no network, the failed notify is sent again at once, then only after the resend interval. */
    private static void resentOnceAtOnce(AtomicInteger resends) {
        // The deadline is set only after the second resend, so the 1.5 s window starts from that
        // resend. If a third resend came within the window, the count would be 3 and the assertion
        // fails.
        waitFor("the resend", () -> resends.get() >= 2);
        long until = System.currentTimeMillis() + 1500;
        waitFor("a while", () -> System.currentTimeMillis() > until);
        assertEquals(2, resends.get());
    }

    private void installStore(android.content.ComponentName component, String action, android.os.IBinder binder) {
        // The service and its intent filter are registered so a lookup of the action resolves, and
        // binding to the component returns the given binder.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addServiceIfNotPresent(component);
        pm.addIntentFilterForService(component, new IntentFilter(action));
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
    }

    @Test
    public void googlePlayPaysConsumesNotifiesTracksAndRemovesTheRowUnpaidCancels() {
        // The store is registered before start, so it is present when the game starts.
        installStore(InAppBillingService.COMPONENT, InAppBillingService.ACTION, new InAppBillingService.StoreBinder(app));
        // The AppsFlyer key is set so purchase events are recorded; the last one is checked below.
        start(2, "appsflyer_dev_key", "af-key");

        InAppBillingService.setNextPurchasePaid();
        pay("30", "");
        AGPPayActivity screen = open(AGPPayActivity.class).get();
        GooglePlayActivity purchase = next(GooglePlayActivity.class);
        // The request code and order id come from the purchase screen's intent; the order must
        // later appear both in the finish callback and in af_order_id.
        int code = purchase.getIntent().getIntExtra("requestCode", -1);
        String order = purchase.getIntent().getStringExtra("orderId");
        // Two hand-backs with the same code: the store's purchase screen to GooglePlayActivity,
        // then GooglePlayActivity to the pay screen.
        handBack(next(InAppBillingService.PurchaseActivity.class), purchase, code);
        handBack(purchase, screen, code);
        waitForResult();
        assertEquals(Arrays.asList("finish " + order), results);
        assertTrue(screen.isFinishing());
        // After a successful notify the purchase's row is gone from the GooglePlay table.
        assertEquals(0, rows(new IabDBManager(app).tableSelectAll("GooglePlay")));
        // The last recorded event is the one made for this purchase.
        AppsFlyerLib.Event event = AppsFlyerLib.getInstance().getEvents().get(AppsFlyerLib.getInstance().getEvents().size() - 1);
        assertEquals("af_purchase", event.name);
        assertEquals(order, event.values.get("af_order_id"));
        assertEquals("30", event.values.get("af_revenue"));

        pay("30", ""); // the store answers unpaid
        screen = open(AGPPayActivity.class).get();
        purchase = next(GooglePlayActivity.class);
        code = purchase.getIntent().getIntExtra("requestCode", -1);
        handBack(next(InAppBillingService.PurchaseActivity.class), purchase, code);
        handBack(purchase, screen, code);
        waitForResult();
        assertEquals(Arrays.asList("cancel"), results);
    }

    @Test
    public void aGooglePurchaseWhoseResultIsLostIsNotifiedOnTheNextGameEntry() {
        installStore(InAppBillingService.COMPONENT, InAppBillingService.ACTION, new InAppBillingService.StoreBinder(app));
        start(2);
        InAppBillingService.setNextPurchasePaid();
        pay("50", "");
        open(AGPPayActivity.class);
        GooglePlayActivity purchase = next(GooglePlayActivity.class);
        String order = purchase.getIntent().getStringExtra("orderId");
        // The result goes back only to GooglePlayActivity and never reaches the pay screen, so no
        // callback is made.
        handBack(next(InAppBillingService.PurchaseActivity.class), purchase, purchase.getIntent().getIntExtra("requestCode", -1));
        // the game ends before the pay screen gets the result: the consumed purchase stays in the table
        assertEquals(1, rows(new IabDBManager(app).tableSelectAll("GooglePlay")));
        assertTrue(results.isEmpty());

        // Entering the game again handles the row left behind and reports the order to the
        // listener.
        AGPManager.onEnterGame();
        waitForResult();
        assertEquals(Arrays.asList("finish " + order), results);
        // The row may be removed after the callback, so its removal is polled.
        waitFor("the row removed", () -> rows(new IabDBManager(app).tableSelectAll("GooglePlay")) == 0);

        pay("50", "TYPE_FLAG_MYCARD_WEB"); // MyCard's web pay from a Google Play build
        open(AGPPayActivity.class);
        AGPBrowserAcitivity browser = next(AGPBrowserAcitivity.class);
        // The browser screen gets a pay centre URL that carries an EG order number.
        assertTrue(browser.getIntent().getStringExtra("url").matches("http://uspassport\\.vendor\\.example/paycenter/web\\?order=EG\\d+"));
    }

    /**
     * A paid purchase whose notify first finds no network (resent once at once, then after the
     * interval), then an empty answer from the pay centre (no payment); store plays the store's part.
     */
    private void noNetworkThenAnEmptyAnswer(Object helper, String notify, Consumer<AGPPayActivity> store) throws IOException {
        // The helper's notifyUrl field is replaced by reflection; the channel's notify path is
        // kept after the host.
        ReflectionHelpers.setField(helper, "notifyUrl", "http://127.0.0.1:1" + notify); // nothing listens there
        pay("30", "");
        AGPPayActivity screen = open(AGPPayActivity.class).get();
        // Installed after the pay screen is open, so the callback wrapped is the one that screen
        // set.
        AtomicInteger resends = resends();
        store.accept(screen);
        resentOnceAtOnce(resends);

        // Port 0 lets the system pick a free port, which is read back with getAddress.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            // A length of -1 sends status 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        ReflectionHelpers.setField(helper, "notifyUrl", "http://127.0.0.1:" + empty.getAddress().getPort() + notify);
        pay("30", "");
        // A fresh pay screen is opened for the second purchase, and the store's part is played
        // again on it.
        store.accept(open(AGPPayActivity.class).get());
        waitForResult();
        // The server is stopped only after the result has arrived.
        empty.stop(0);
        ReflectionHelpers.setField(helper, "notifyUrl", ""); // the pending resend ends
        // An empty answer from the pay centre becomes an error and not a finish.
        assertEquals(Arrays.asList("error"), results);
    }

    @Test
    public void aGoogleNotifyWithoutNetworkIsResentAloneAndAnEmptyAnswerIsNoPayment() throws IOException {
        installStore(InAppBillingService.COMPONENT, InAppBillingService.ACTION, new InAppBillingService.StoreBinder(app));
        start(2);
        noNetworkThenAnEmptyAnswer(GooglePlayHelper.getInstance(), "/paycenter/google/notify", screen -> {
            InAppBillingService.setNextPurchasePaid();
            GooglePlayActivity purchase = next(GooglePlayActivity.class);
            int code = purchase.getIntent().getIntExtra("requestCode", -1);
            // The same two hand-backs as the paid Google purchase: the store screen to
            // GooglePlayActivity, then to the pay screen.
            handBack(next(InAppBillingService.PurchaseActivity.class), purchase, code);
            handBack(purchase, screen, code);
        });
    }

    @Test
    public void aOneStoreNotifyWithoutNetworkIsResentAloneAndAnEmptyAnswerIsNoPayment() throws IOException {
        installStore(InAppPurchaseService.COMPONENT, InAppPurchaseService.ACTION, new InAppPurchaseService.StoreBinder());
        start(4);
        noNetworkThenAnEmptyAnswer(OneStoreHelperV5.getInstance(), "/paycenter/tstore/notify", screen -> {
            InAppPurchaseService.setNextPurchasePaid();
            Activity store = next(InAppPurchaseService.PurchaseActivity.class);
            // The pay screen starts the store's purchase screen directly for a result, so the
            // request code is read from the pay screen's started-for-result record.
            handBack(store, screen, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        });
    }

    @Test
    public void oneStorePaysThroughTheBoundServiceAndACancelledPurchaseCancels() {
        installStore(InAppPurchaseService.COMPONENT, InAppPurchaseService.ACTION, new InAppPurchaseService.StoreBinder());
        start(4);
        pay("1000", ""); // the store answers unpaid
        AGPPayActivity screen = open(AGPPayActivity.class).get();
        Activity store = next(InAppPurchaseService.PurchaseActivity.class);
        // Read after next has taken the intent; this record is kept separately from the
        // application's started-activity queue.
        int code = shadowOf(screen).getNextStartedActivityForResult().requestCode;
        handBack(store, screen, code);
        waitForResult();
        assertEquals(Arrays.asList("cancel"), results);

        meta.putInt("EGLS_SERVER_TYPE", 3); // the game starts again as a KR build, with IGAW
        meta.putInt("igaworks_app_key", 1);
        meta.putString("igaworks_hash_key", "igaw-hash");
        Player.wait(2);
        // The meta-data changes above were made before this restart, so the new start sees them.
        game.pause().stop().destroy();
        game = startGame(false);
        // The saved player signs in again instead of registering a new account.
        signInSaved(game, 2);
        InAppPurchaseService.setNextPurchasePaid();
        pay("1000", "");
        screen = open(AGPPayActivity.class).get();
        store = next(InAppPurchaseService.PurchaseActivity.class);
        code = shadowOf(screen).getNextStartedActivityForResult().requestCode;
        // The order id travels in the store intent's developerPayload and is expected back in the
        // finish callback.
        String order = store.getIntent().getStringExtra("developerPayload");
        handBack(store, screen, code);
        waitForResult();
        assertEquals(Arrays.asList("finish " + order), results);
        waitFor("the row removed", () -> rows(new OneStoreDBManager(app).tableSelect("OneStore")) == 0);
        // The last IGAW event carries the CP order built by pay("1000"); the event list is the
        // failure message.
        assertTrue(IgawAdbrix.getEvents().toString(), IgawAdbrix.getEvents().get(IgawAdbrix.getEvents().size() - 1).startsWith("purchase:cp-1000:"));
    }

    /** MyCard's pay screen, opened by the pay screen with the order's auth code. */
    private String myCardAuthCode() {
        // peekNextStartedActivity leaves the intent queued, so next can still take it afterwards.
        waitFor("MyCard's pay screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).peekNextStartedActivity().getStringExtra("authCode");
    }

    @Test
    public void myCardPaysTheOrdersAuthCodeAndNotifiesUnpaidCancelsAndANotifyWithoutNetworkIsResentAlone() {
        start(3);
        pay("150", "");
        AGPPayActivity screen = open(AGPPayActivity.class).get();
        String authCode = myCardAuthCode();
        assertTrue(authCode.startsWith("MC"));
        // setPaid marks this auth code as paid with trade id FTS-150; the finish callback reports
        // that id and not an EG order.
        tw.com.mycard.paymentsdk.MyCardSDK.setPaid(authCode, "FTS-150", "150", "TWD");
        ReflectionHelpers.setField(MyCardHelper.getInstance(), "authCode", null); // lost while MyCard's screen was shown
        // The request code 9999 is the one this hand-back uses to reach the pay screen.
        handBack(next(tw.com.mycard.paymentsdk.MyCardSDK.PayActivity.class), screen, 9999);
        waitForResult();
        assertEquals(Arrays.asList("finish FTS-150"), results);
        waitFor("the row removed", () -> rows(new MyCardDBManager(app).tableSelect("Mycard")) == 0);

        pay("150", "");
        screen = open(AGPPayActivity.class).get();
        // No setPaid call this time, so MyCard's screen returns unpaid and the listener gets
        // cancel.
        handBack(next(tw.com.mycard.paymentsdk.MyCardSDK.PayActivity.class), screen, 9999);
        waitForResult();
        assertEquals(Arrays.asList("cancel"), results);

        ReflectionHelpers.setField(MyCardHelper.getInstance(), "notifyUrl", "http://127.0.0.1:1/paycenter/mycard/notify"); // nothing listens there
        pay("150", "");
        screen = open(AGPPayActivity.class).get();
        // Installed after the pay screen is open, so it wraps that screen's callback.
        AtomicInteger resends = resends();
        // The auth code is peeked from the new MyCard intent before next takes it.
        tw.com.mycard.paymentsdk.MyCardSDK.setPaid(myCardAuthCode(), "FTS-151", "150", "TWD");
        handBack(next(tw.com.mycard.paymentsdk.MyCardSDK.PayActivity.class), screen, 9999);
        resentOnceAtOnce(resends);
        ReflectionHelpers.setField(MyCardHelper.getInstance(), "checkState", false); // the pending resend ends
    }

    @Test
    public void gashPaysTheOrdersCommandAndAFailedPaymentIsAnError() {
        start(5);
        // "S" with "0000" is the result the Gash screen returns next; the later "F" with "9999"
        // gives the failing case.
        SdkActivity.setNextResult("S", "0000");
        pay("90", "");
        AGPPayActivity screen = open(AGPPayActivity.class).get();
        SdkActivity gash = next(SdkActivity.class);
        // The order goes to Gash under the COID extra and must come back in the finish callback.
        String order = gash.getIntent().getStringExtra("COID");
        assertTrue(order.matches("EG\\d+"));
        // The Gash screen's result reaches the pay screen under request code 1.
        handBack(gash, screen, 1);
        waitForResult();
        assertEquals(Arrays.asList("finish " + order), results);

        SdkActivity.setNextResult("F", "9999");
        pay("90", "");
        screen = open(AGPPayActivity.class).get();
        handBack(next(SdkActivity.class), screen, 1);
        waitForResult();
        assertEquals(Arrays.asList("error"), results);
    }

    @Test
    public void eglsBuildAlipayReportsItsErrorCardPayShowsThePayCentreAndAFailedWeChatOrderDropsTheProgress() {
        start(1);
        pay("30", "");
        AGPPayActivity screen = open(AGPPayActivity.class).get();
        tap(screen, R.id.ib_pay_alipay); // the Alipay SDK answers 5000 here
        waitForResult();
        assertEquals(Arrays.asList("error"), results);

        pay("30", "");
        screen = open(AGPPayActivity.class).get();
        tap(screen, R.id.ib_pay_mobile);
        // Submitting before the card fields are filled shows the egls_agp_sys_tip_46 toast and
        // sends nothing.
        tap(screen, R.id.btn_pay_submit);
        assertEquals(screen.getString(R.string.egls_agp_sys_tip_46), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.et_pay_number, "1234567890");
        type(screen, R.id.et_pay_password, "secret");
        tap(screen, R.id.btn_pay_submit);
        // Effectively final copies (card, and wx below) are needed because screen is reassigned
        // and a lambda can read only effectively final locals.
        AGPPayActivity card = screen;
        // The pay centre has answered once an alert dialog exists and the progress view is gone
        // from the screen.
        waitFor("the pay centre's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null && !progressShown(card));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().matches("Card order EG\\d+ of 30 taken.*"));

        pay("0", ""); // the pay centre refuses an order of 0
        screen = open(AGPPayActivity.class).get();
        tap(screen, R.id.ib_pay_wechat);
        AGPPayActivity wx = screen;
        // A refused WeChat order removes the progress view and shows the pay centre's message as a
        // toast; the screen stays open and no callback is made.
        waitFor("the progress to go", () -> !progressShown(wx));
        assertEquals("invalid product or amount", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertTrue(results.isEmpty());
    }

    /** WeChat's answer: a PayResp in the intent it starts the game's pay entry with, checked by handleIntent. */
    private void weChatAnswers(int errCode, String prepayId) {
        // The answer carries the error code under test and the prepayId from the request, so it
        // matches the pending order.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = prepayId;
        Bundle extras = new Bundle();
        // The PayResp fields go into the extras through toBundle, the same form fromBundle reads
        // back.
        resp.toBundle(extras);
        String content = "weixin://pay";
        // The target is the game's WXPayEntryActivity name, while the screen built below is
        // WeChatEntryActivity with this intent. The checksum extra takes the value that call
        // returns for the same content, version 1 and package as the other extras.
        Intent answer = new Intent().setClassName(app, "com.norlavex.agp.wxapi.WXPayEntryActivity").putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_appPackage", "com.tencent.mm").putExtra("_mmessage_content", content)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 1, "com.tencent.mm"));
        // The entry screen handles the intent and must close itself.
        closed(Robolectric.buildActivity(WeChatEntryActivity.class, answer).setup());
    }

    @Test
    public void weChatPayFinishesCancelsOrErrs() throws Exception {
        SocialTest.installWeChat();
        ReflectionHelpers.setStaticField(WeChatHelper.class, "instance", null); // a new process
        start(1);
        List<String> outcomes = new ArrayList<>();
        // One pay per error code, so the three outcomes come out in the order OK, user cancel,
        // communication error.
        for (int errCode : new int[]{BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_COMM}) {
            pay("30", "");
            AGPPayActivity screen = open(AGPPayActivity.class).get();
            tap(screen, R.id.ib_pay_wechat);
            Intent[] sent = new Intent[1];
            // WeChat's pay screen must be the next screen started after tapping the WeChat button.
            waitFor("the PayReq sent to WeChat", () -> (sent[0] = shadowOf(app).getNextStartedActivity()) != null);
            assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.PayEntry"), sent[0].getComponent());
            PayReq req = new PayReq();
            // The request fields are read back from the sent extras with fromBundle and checked
            // one by one.
            req.fromBundle(sent[0].getExtras());
            assertEquals("wx0000000000000000", req.appId);
            assertTrue(req.prepayId, req.prepayId.matches("wxEG\\d+"));
            assertEquals("Sign=WXPay", req.packageValue);
            // The sign is 32 characters long.
            assertEquals(32, req.sign.length());
            weChatAnswers(errCode, req.prepayId);
            waitForResult();
            assertTrue(screen.isFinishing());
            // Each round's callbacks are collected here, because pay clears results at the start
            // of the next round.
            outcomes.addAll(results);
        }
        assertEquals(Arrays.asList("finish ", "cancel", "error"), outcomes); // WeChat's answer names no EGLS order
    }

    @Test
    public void aGuestGetsTheBindScreenMissingFieldsWarnAndACallInTheCooldownIsDropped() {
        game = startGame(true);
        // A guest account is signed in, so pay opens the guest bind screen instead of the pay
        // screen.
        signInAsGuest(game);
        GameActivity g = game.get();
        pay("30", "");
        open(AGPGuestBindActivity.class);

        Player.wait(2);
        // An empty product name gets the egls_agp_sys_tip_45 toast; this overload takes no channel
        // argument.
        AGPManager.eglsPay("30", "gem.30", "", "cp", this);
        idle();
        assertEquals(g.getString(R.string.egls_agp_sys_tip_45), ShadowToast.getTextOfLatestToast());
        // The toast is reset so the next assertion shows that the dropped call showed none.
        ShadowToast.reset();
        AGPManager.eglsPay("30", "gem.30", "30 gems", "cp", this); // within 1.5 s of the last call
        idle();
        assertNull(ShadowToast.getLatestToast());
        // A dropped call also starts no screen and calls no listener method.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(results.isEmpty());
    }
}
