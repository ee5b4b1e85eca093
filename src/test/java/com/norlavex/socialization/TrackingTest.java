/*
 * Drives a game built with Korean-build meta-data through sign-in, a pause and resume, a paid
 * order and exit, and checks what IgawAdbrix, IgawCommon and AppsFlyerLib record at each step.
 * Sizes and session counts are read before a step, so each check looks only at what that step
 * appended. A second test hands a push message straight to AGSPushMessageService and inspects the
 * notification it posts, first with the app's meta-data present and then with none.
 */
package com.norlavex.socialization;

import static com.norlavex.example.Player.closed;
import static com.norlavex.example.Player.idle;
import static com.norlavex.example.Player.open;
import static com.norlavex.example.Player.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.gashpoint.gpclientsdk.SdkActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.igaworks.IgawCommon;
import com.igaworks.adbrix.IgawAdbrix;
import com.norlavex.example.GameActivity;
import com.norlavex.example.Player;
import com.norlavex.platform.components.AGPManager;
import com.norlavex.platform.interfaces.AGPClientPayProcessListener;
import com.norlavex.platform.payment.AGPPayActivity;
import com.norlavex.socialization.backend.AGSPushMessageService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** IGAW and AppsFlyer tracking of a KR build, and push messages. */
public class TrackingTest extends SocialTest {

    @Test
    public void aKoreanBuildTracksSignInPurchaseSessionsAndExitWithIgawAndAppsFlyer() throws Exception {
        // Meta-data entries are put into the bundle from Player.manifest() before start() is
        // called.
        Bundle meta = Player.manifest();
        meta.putInt("EGLS_SERVER_TYPE", 3);
        meta.putInt("EGLS_PAY_CHANNEL", 5);
        meta.putInt("igaworks_app_key", 123456789);
        meta.putString("igaworks_hash_key", "0a1b2c3d4e5f");
        meta.putString("appsflyer_dev_key", "AfDevKey123");
        // The Adbrix event count and session count are taken before start(), so later checks see
        // only what this test adds.
        int igaw = IgawAdbrix.getEvents().size(), sessions = IgawCommon.getSessionCount();
        start();
        // Unlike the Adbrix count, this is taken after start(), so index af is the first AppsFlyer
        // event the sign-in appends.
        int af = AppsFlyerLib.getInstance().getEvents().size(); // the sign-in's events only
        OperationTest.signInWithFacebook(game, "7201", "Eve");
        // Only Adbrix events appended since the snapshot are searched, so an event recorded before
        // it cannot satisfy the check.
        assertTrue(IgawAdbrix.getEvents().subList(igaw, IgawAdbrix.getEvents().size()).contains("retention:social_login"));
        List<AppsFlyerLib.Event> tracked = AppsFlyerLib.getInstance().getEvents();
        // The sign-in appends two AppsFlyer events in order: one_call_login at af, then login at
        // af + 1. The login event carries the uid both as its eglsUid value and as the customer
        // user id.
        assertEquals("one_call_login", tracked.get(af).name);
        AppsFlyerLib.Event login = tracked.get(af + 1);
        assertEquals("login", login.name);
        assertEquals(g.uid, login.values.get("eglsUid"));
        assertEquals(g.uid, login.customerUserId);

        // At least one new session was opened by now. Pausing ends it, and resuming opens exactly
        // one more, so the count goes from opened to opened + 1.
        int opened = IgawCommon.getSessionCount();
        assertTrue(opened > sessions && IgawCommon.isInSession());
        game.pause();
        assertFalse(IgawCommon.isInSession());
        game.resume();
        assertEquals(opened + 1, IgawCommon.getSessionCount());

        Player.wait(2);
        List<String> paid = new ArrayList<>();
        // This is set before eglsPay, so the SdkActivity started later in the flow is the one that
        // answers with it.
        SdkActivity.setNextResult("S", "0000"); // Gash's service takes the payment
        // Each callback appends a marker to paid. Success appends the order id it receives, so
        // paid.get(0) can be compared with the COID sent to the pay screen.
        AGPManager.eglsPay("30", "gem30", "30 gems", "cp-order-1", new AGPClientPayProcessListener() {
            @Override
            public void onClientPayFinish(String eglsOrderId) {
                paid.add(eglsOrderId);
            }

            @Override
            public void onClientPayCancel() {
                paid.add("cancel");
            }

            @Override
            public void onClientPayError() {
                paid.add("error");
            }
        });
        ActivityController<AGPPayActivity> pay = open(AGPPayActivity.class);
        // This is a one-element array so the lambda below can store the intent it finds, since
        // lambdas only capture effectively final locals.
        ShadowActivity.IntentForResult[] gash = new ShadowActivity.IntentForResult[1];
        // Robolectric lists every start (the game's start of this screen too): wait for Gash's own
        waitFor("the Gash pay screen", () -> (gash[0] = shadowOf(pay.get()).peekNextStartedActivityForResult()) != null
                && SdkActivity.class.getName().equals(gash[0].intent.getComponent().getClassName()));
        // This consumes the entry gash[0] already holds, taking it off the pay shadow's list of
        // started activities.
        shadowOf(pay.get()).getNextStartedActivityForResult();
        // Robolectric does not launch started activities itself, so SdkActivity is built by hand
        // from the exact intent the pay screen sent.
        ActivityController<SdkActivity> sdk = Robolectric.buildActivity(SdkActivity.class, gash[0].intent).setup();
        // Passes SdkActivity's result code and data back into the pay screen, which is how the pay
        // screen learns the outcome.
        shadowOf(pay.get()).receiveResult(gash[0].intent, shadowOf(sdk.get()).getResultCode(), shadowOf(sdk.get()).getResultIntent());
        waitFor("onClientPayFinish", () -> !paid.isEmpty());
        // The finish callback must report the COID extra that the pay screen put into the intent
        // it sent.
        String order = gash[0].intent.getStringExtra("COID");
        assertEquals(order, paid.get(0));
        closed(pay);
        // The purchase is the last Adbrix event, prefixed with the cp order id given to eglsPay.
        // The last AppsFlyer event is af_purchase with the price string 30 as revenue.
        List<String> events = IgawAdbrix.getEvents();
        assertTrue(events.get(events.size() - 1).startsWith("purchase:cp-order-1:"));
        AppsFlyerLib.Event purchase = AppsFlyerLib.getInstance().getEvents().get(AppsFlyerLib.getInstance().getEvents().size() - 1);
        assertEquals("af_purchase", purchase.name);
        assertEquals("30", purchase.values.get("af_revenue"));

        // Exit shows a confirm dialog. Pressing its positive button and draining the main looper
        // lets the exit finish before the checks.
        AGPManager.eglsExit(g);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(IgawCommon.isSessionProtected());
        assertEquals("onExitProcess(true)", g.events.get(g.events.size() - 1));
    }

    @Test
    public void aPushMessagePostsANotificationWithItsTitleAndBody() {
        // GameActivity is registered as a MAIN/LAUNCHER activity in the shadow package manager.
        // This is the component the notification's tap intent is later expected to point at.
        ComponentName launcher = new ComponentName(app(), GameActivity.class);
        packages().addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packages().addIntentFilterForActivity(launcher, main);
        // The bundle is laid out as a Firebase notification message, wrapped in a RemoteMessage
        // and passed directly to onMessageReceived.
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.notification.title", "Event");
        message.putString("gcm.notification.body", "Double gems today");
        message.putString("from", "1234567890");
        app().getApplicationInfo().metaData = Player.manifest(); // the app's meta-data: a tap gets an action
        // Creating the service through Robolectric runs its onCreate and gives it a Context before
        // any message is handled.
        AGSPushMessageService service = Robolectric.buildService(AGSPushMessageService.class).create().get();
        service.onMessageReceived(new RemoteMessage(message));
        // Notification id 0 is read on both passes, so the second message is expected to replace
        // the first under the same id.
        Notification posted = shadowOf((NotificationManager) app().getSystemService(app().NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Event", shadowOf(posted).getContentTitle().toString());
        assertEquals("Double gems today", shadowOf(posted).getContentText().toString());
        assertTrue(shadowOf(posted.contentIntent).isActivityIntent()); // a tap opens the game
        assertEquals(launcher, shadowOf(posted.contentIntent).getSavedIntent().getComponent());

        // Meta-data is cleared on the package manager's own ApplicationInfo for this package. The
        // finally block restores it even if onMessageReceived throws.
        ApplicationInfo info = packages().getInternalMutablePackageInfo(app().getPackageName()).applicationInfo;
        Bundle meta = info.metaData;
        info.metaData = null; // an app whose manifest has no meta-data
        // The new title lets the second check tell the reposted notification from the first one.
        message.putString("gcm.notification.title", "Event 2");
        try {
            service.onMessageReceived(new RemoteMessage(message));
        } finally {
            info.metaData = meta;
        }
        posted = shadowOf((NotificationManager) app().getSystemService(app().NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Event 2", shadowOf(posted).getContentTitle().toString());
    }
}
