/*
 * Robolectric tests that drive the SDK's operation pages, Facebook sign-in, Facebook graph calls
 * and the float menu guide from the game activity that start() brings up (game and g). Calls on
 * AGPManager open the next activity, and open() then returns its controller. signInWithFacebook
 * plays the Facebook app's part in the login by building the SDK's login result through
 * reflection. browseAndGoBack plays the browser that an operation page starts, then returns that
 * browser's result code to the page. Users and friendships go into FacebookGraphStub before
 * sign-in, and loadActivities must run before an operation page is opened.
 */
package com.norlavex.socialization;

import static com.norlavex.example.Player.closed;
import static com.norlavex.example.Player.idle;
import static com.norlavex.example.Player.open;
import static com.norlavex.example.Player.tap;
import static com.norlavex.example.Player.waitFor;
import static com.norlavex.socialization.SocialTest.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.internal.NativeProtocol;
import com.norlavex.agp.R;
import com.norlavex.example.GameActivity;
import com.norlavex.example.Player;
import com.norlavex.platform.account.AGPSignInActivity;
import com.norlavex.platform.adapter.AGPSimpleUriPagerAdapter;
import com.norlavex.platform.components.AGPManager;
import com.norlavex.platform.natives.AGPNativeHelper;
import com.norlavex.platform.net.AGPBrowserAcitivity;
import com.norlavex.platform.others.AGPOperationActivity;
import com.norlavex.platform.views.AGPFloateMenuGuideView;
import com.norlavex.platform.views.FloatMenuIconView;
import com.norlavex.socialization.facebook.FacebookInvitedFriend;
import com.norlavex.socialization.facebook.FacebookSignInActivity;
import com.norlavex.socialization.facebook.FacebookUser;
import com.norlavex.socialization.facebook.FacebookUserFriend;
import com.norlavex.stubs.FacebookGraphStub;
import com.norlavex.support.utils.ViewUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The operation page (rating, Facebook fans and share, LINE promotion), Facebook's user, friends and invitations, the Naver cafe. */
public class OperationTest extends SocialTest {

    /** A KR build: the region as the manifest's meta-data would give it. */
    static void koreanBuild() {
        Player.manifest().putInt("EGLS_SERVER_TYPE", 3);
    }

    /** Signs in with Facebook from the sign-in screen; the Facebook app's login answers with a token of the user. */
    static void signInWithFacebook(ActivityController<GameActivity> game, String id, String name) throws ClassNotFoundException {
        GameActivity g = game.get();
        // The stub must know the user before the token is made, because the login answer carries a
        // token built for this id.
        FacebookGraphStub.addUser(id, name);
        AGPManager.setEnableFacebookSignIn(true);
        // The game is paused while the sign-in screen is in front, and acceptRules returns that
        // screen's controller.
        g.signIn(0);
        game.pause();
        ActivityController<AGPSignInActivity> signIn = Player.acceptRules();
        tap(signIn.get(), R.id.btn_signin_facebook);
        ActivityController<FacebookSignInActivity> facebook = open(FacebookSignInActivity.class);
        // The Facebook sign-in activity starts the Facebook login for a result, and the request it
        // packed is read back so the answer can be tied to it.
        ShadowActivity.IntentForResult login = shadowOf(facebook.get()).getNextStartedActivityForResult();
        Bundle asked = login.intent.getBundleExtra("com.facebook.LoginFragment:Request");
        // The login request and result classes are reached by name, and the bundle needs their
        // class loader or getParcelable cannot unmarshal the request.
        Class<?> request = Class.forName("com.facebook.login.LoginClient$Request");
        asked.setClassLoader(request.getClassLoader());
        // The token uses the stub's token string for this id, grants public_profile, user_friends
        // and email, and leaves the remaining arguments null.
        AccessToken token = new AccessToken(FacebookGraphStub.tokenFor(id), FacebookSdk.getApplicationId(), id,
                Arrays.asList("public_profile", "user_friends", "email"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // createTokenResult builds the success result for the original request, so the login
        // fragment reads it as the answer to what it asked.
        Parcelable result = ReflectionHelpers.callStaticMethod(Class.forName("com.facebook.login.LoginClient$Result"), "createTokenResult",
                ReflectionHelpers.ClassParameter.from(request, asked.getParcelable("request")),
                ReflectionHelpers.ClassParameter.from(AccessToken.class, token));
        // The result goes under the key the login fragment reads, as if the Facebook app had
        // returned RESULT_OK.
        shadowOf(facebook.get()).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result", result));
        // Sign-in completes asynchronously, and g.uid becomes non-null only when it has finished.
        waitFor("onLoginProcess", () -> g.uid != null);
        // Both the Facebook activity and the sign-in screen must have finished before the game is
        // resumed.
        closed(facebook);
        closed(signIn);
        game.resume();
    }

    /**
     * onEnterGame starts loading the operation activities, and images for LINE_PROMOTION are taken
     * as the sign that they have arrived; every test that opens an operation page calls this
     * first.
     */
    void loadActivities() {
        AGPManager.onEnterGame();
        waitFor("SDK activities", () -> AGPNativeHelper.getActivityImages("LINE_PROMOTION").length > 0);
    }

    /** Opens the browser the operation page started, presses back there and hands its result back. */
    static void browseAndGoBack(ActivityController<AGPOperationActivity> page, String link) {
        // The page must have started the SDK's browser for a result, passing the activity's link
        // as the "url" extra.
        ShadowActivity.IntentForResult started = shadowOf(page.get()).getNextStartedActivityForResult();
        assertEquals(AGPBrowserAcitivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(link, started.intent.getStringExtra("url"));
        ActivityController<AGPBrowserAcitivity> browser = Robolectric.buildActivity(AGPBrowserAcitivity.class, started.intent).setup();
        // A volume key returns false so the system can handle it, while back finishes the browser.
        assertFalse(browser.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))); // left to the system
        browser.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(browser.get().isFinishing());
        // The browser's result code goes back to the page under the same intent, and idle() runs
        // the work this posts so the caller's callback has already run.
        shadowOf(page.get()).receiveResult(started.intent, shadowOf(browser.get()).getResultCode(), null);
        idle();
    }

    @Test
    public void ratingAndLinePromotionShowTheActivityOpenItsLinkAndCallBackWhenTheBrowserCloses() {
        start();
        loadActivities();
        List<String> finished = new ArrayList<>();
        // Index 0 drives the rating page and index 1 the LINE page, and titles and confirms are
        // lined up by the same index.
        String[] types = {"APP_RATING", "LINE_PROMOTION"};
        int[] titles = {R.id.tv_rate_title, R.id.tv_line_title}, confirms = {R.id.btn_rate_confirm, R.id.btn_line_confirm};
        for (int i = 0; i < types.length; i++) {
            String type = types[i];
            if (i == 0) {
                AGPManager.openFiveStarReview(g, () -> finished.add(type));
            } else {
                AGPManager.openLINEPromotion(g, () -> finished.add(type));
            }
            ActivityController<AGPOperationActivity> page = open(AGPOperationActivity.class);
            assertEquals(AGPNativeHelper.getActivityTitle(type), ((TextView) page.get().findViewById(titles[i])).getText().toString());
            // Both kinds share one activity, so the other kind's title must be hidden: for i = 0
            // the LINE title, titles[1], has to be GONE.
            assertEquals(View.GONE, page.get().findViewById(titles[1 - i]).getVisibility());
            tap(page.get(), confirms[i]);
            browseAndGoBack(page, AGPNativeHelper.getActivityLink(type));
            // The newest callback entry must be this type, which shows that each page calls its
            // own finish listener once the browser closes.
            assertEquals(type, finished.get(finished.size() - 1));
            closed(page);
        }
    }

    /**
     * Quality 100 JPEG bytes let the shown bitmap be compared with the bytes the Facebook SDK
     * passes on for sharing.
     */
    static byte[] jpeg(Bitmap image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /**
     * The adapter's bitmap provider holds one slot per image, and a slot stays null until its
     * image loads, which is why the tests wait on it.
     */
    static Bitmap[] images(ViewPager pager) {
        return ((AGPSimpleUriPagerAdapter) pager.getAdapter()).getBitmapProvider().getBitmaps();
    }

    @Test
    public void facebookOperationJoinsTheFanPageAndSharesThePickedImage() throws Exception {
        start();
        loadActivities();
        installFacebook();
        List<String> finished = new ArrayList<>();
        // The first callback is for joining the fans page and the second for sharing.
        AGPManager.openFacebookOperation(g, true, true, () -> finished.add("fans"), () -> finished.add("share"));
        ActivityController<AGPOperationActivity> page = open(AGPOperationActivity.class);
        ViewPager fans = page.get().findViewById(R.id.apvp_fb_image);
        // After three seconds the fans tab has moved on by itself from item 0 to item 1.
        Player.wait(3);
        assertEquals(1, fans.getCurrentItem()); // the fans tab plays its images
        tap(page.get(), R.id.btn_fb_confirm); // the fans tab comes first
        browseAndGoBack(page, AGPNativeHelper.getActivityLink("FACEBOOK_FANS"));
        assertEquals(Arrays.asList("fans"), finished);
        closed(page);
        Player.wait(3);
        // The pager reference is kept after close, and it still shows item 1 after a further three
        // seconds.
        assertEquals(1, fans.getCurrentItem()); // and stops once the page is closed

        // The page is opened again so the share tab can be tested.
        AGPManager.openFacebookOperation(g, true, true, () -> finished.add("fans"), () -> finished.add("share"));
        page = open(AGPOperationActivity.class);
        Activity p = page.get();
        ViewPager pager = p.findViewById(R.id.apvp_fb_image);
        tap(p, R.id.btn_fb_dailyshare);
        waitFor("the share images", () -> images(pager)[0] != null && images(pager)[1] != null);
        Bitmap[] shown = images(pager);
        // The right arrow moves to item 1, and there the right arrow is hidden.
        tap(p, R.id.ib_fb_right);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, p.findViewById(R.id.ib_fb_right).getVisibility());
        tap(p, R.id.btn_fb_joinfans);
        tap(p, R.id.btn_fb_dailyshare); // back on the share tab, which shows its first image again
        assertEquals(0, pager.getCurrentItem());
        waitFor("the share images", () -> images(pager)[0] != null);
        // Confirm on the share tab shares the image now shown, item 0, through the Facebook app.
        tap(p, R.id.btn_fb_confirm);
        ShadowActivity.IntentForResult toFacebook = shadowOf(p).getNextStartedActivityForResult();
        assertEquals("com.facebook.katana", toFacebook.intent.getPackage());
        Bundle args = toFacebook.intent.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS);
        // the Facebook SDK hands the image over as a JPEG (the stream stays open: Robolectric cannot close a provider's file here)
        byte[] shared = app().getContentResolver().openInputStream(Uri.parse(args.getStringArrayList("PHOTOS").get(0))).readAllBytes();
        // The shared bytes must equal image 0 and differ from image 1, which proves the shown
        // image was picked and not simply any image.
        assertArrayEquals(jpeg(shown[0]), shared);
        assertFalse(Arrays.equals(jpeg(shown[1]), shared));
        Bundle post = new Bundle();
        post.putString(NativeProtocol.RESULT_ARGS_DIALOG_COMPLETION_GESTURE_KEY, "post");
        // The completion gesture "post" makes facebookAnswer reply as a posted share, which fires
        // the share callback.
        shadowOf(p).receiveResult(toFacebook.intent, Activity.RESULT_OK, facebookAnswer(toFacebook.intent, post));
        idle();
        // Fans was reported by the first opening and share by this one, in that order.
        assertEquals(Arrays.asList("fans", "share"), finished);
        closed(page);
    }

    @Test
    public void facebookUserFriendsAndInvitedFriendsComeFromTheGraph() throws Exception {
        // Ann (7001) is friends with Bob (7002) and Cid (7003), and Bob and Cid are not friends
        // with each other.
        FacebookGraphStub.addUser("7001", "Ann");
        FacebookGraphStub.addUser("7002", "Bob");
        FacebookGraphStub.addUser("7003", "Cid");
        FacebookGraphStub.befriend("7001", "7002");
        FacebookGraphStub.befriend("7001", "7003");
        start();
        // INTERNET is granted so the SDK's graph requests can run.
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET);
        signInWithFacebook(game, "7001", "Ann");
        FacebookUser me = AGPManager.getFacebookUser();
        assertEquals(Arrays.asList("7001", "Ann", "http://graph.facebook.com/7001/picture?type=large"),
                Arrays.asList(me.getUid(), me.getNickName(), me.getPicUrl()));
        Profile.setCurrentProfile(null); // as right after a login, before the SDK loaded the profile
        // Even with no current profile the user still has its uid.
        assertEquals("7001", AGPManager.getFacebookUser().getUid());

        List<Object> results = new ArrayList<>();
        // Friends arrive asynchronously as one list in results[0], in the order they were
        // befriended.
        AGPManager.getFacebookUserFriends(g, results::add);
        waitFor("the friends", () -> !results.isEmpty());
        List<String> friends = new ArrayList<>();
        for (Object f : (List<?>) results.get(0)) {friends.add(((FacebookUserFriend) f).getUid() + " " + ((FacebookUserFriend) f).getNickName());}
        assertEquals(Arrays.asList("7002 Bob", "7003 Cid"), friends);

        // The invitation opens the Facebook game-request dialog from the game activity, and the
        // answer carries a request id and recipients under to[0], to[1].
        AGPManager.openFacebookGameInvitation(g, "Join me", "Come and play", results::add);
        ShadowActivity.IntentForResult dialog = shadowOf(g).getNextStartedActivityForResult();
        Bundle sent = new Bundle();
        sent.putString("request", "9001");
        sent.putString("to[0]", "7003");
        sent.putString("to[1]", "7002");
        shadowOf(g).receiveResult(dialog.intent, Activity.RESULT_OK, facebookAnswer(dialog.intent, sent));
        waitFor("the invited friends", () -> results.size() == 2);
        List<String> invited = new ArrayList<>();
        for (Object f : (List<?>) results.get(1)) {
            FacebookInvitedFriend friend = (FacebookInvitedFriend) f;
            invited.add(friend.getUid() + " " + friend.getNickName() + " " + friend.getPicUrl());
        }
        // Invited friends keep the order of the to[] keys, so 7003 comes before 7002; names come
        // from the graph, and these picture URLs use https with no type.
        assertEquals(Arrays.asList("7003 Cid https://graph.facebook.com/7003/picture", "7002 Bob https://graph.facebook.com/7002/picture"), invited);
    }

    /**
     * Only direct children of root are checked, and the first match is returned, or null if there
     * is none.
     */
    static <T extends View> T find(ViewGroup root, Class<T> type) {
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) {return type.cast(root.getChildAt(i));}
        }
        return null;
    }

    @Test
    public void theFloatMenuGuideOfAKoreanBuildOpensTheNaverCafe() throws Exception {
        // The manifest value is set before start(), ready for when the game starts.
        koreanBuild();
        start();
        signInWithFacebook(game, "7101", "Dan");
        FloatMenuIconView icon = find(ViewUtil.getRoot(g), FloatMenuIconView.class);
        // A down and then an up at (5, 5) form a tap on the icon, and idle() after each runs
        // posted work; the tap brings up the guide view in the root.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            icon.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
            idle();
        }
        AGPFloateMenuGuideView guide = find(ViewUtil.getRoot(g), AGPFloateMenuGuideView.class);
        assertNotNull(guide);
        guide.findViewById(R.id.ib_floatemenu_guide_navercafe).performClick();
        // The guide's Naver cafe button starts an ACTION_VIEW on the manifest's naver_cafe_url.
        Intent cafe = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, cafe.getAction());
        assertEquals(Player.manifest().getString("naver_cafe_url"), cafe.getDataString());
    }
}
