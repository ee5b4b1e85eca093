/*
 * Robolectric tests that call SocialTest's share(channel, title, text, image path, link) for
 * channels 1 to 6, which hand off to WeChat, Weibo, QQ, the Facebook app, LINE and the Naver
 * search app in that order. Each test checks the intent that is started, feeds back the app's
 * answer, and compares the "channel,code,message" entries collected in shares against OK, CANCEL
 * and ERROR. A missing app shows a toast or adds an entry, depending on the channel, and the tests
 * install the app before sharing to it.
 */
package com.norlavex.socialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.internal.NativeProtocol;
import com.norlavex.ags.R;
import com.norlavex.example.Player;
import com.norlavex.socialization.wechat.WeChatEntryActivity;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** eglsShare on each channel: the app each helper hands the share to, its answer, onShareProcess. */
public class ShareTest extends SocialTest {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void weChatSharesLinkImageAndTextOnceInstalledAndReportsWeChatsAnswer() throws Exception {
        start();
        // With WeChat missing a toast shows and nothing starts, and no entry is added, since
        // shares ends with only three entries.
        share(1, "", "Text", null, null);
        assertEquals(app().getString(R.string.egls_share_wx_uninstalled), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
        installWeChat();
        String pic = picture("wx.png", 0xff3366cc);
        int[] answers = {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_SENT_FAILED};
        // Each row is title, text, image path, link: a link wins over text (type 5), an image
        // alone gives 2, and text alone gives 1.
        String[][] asks = {{"Title", "Text", null, "https://game.example/news"}, {"", "", pic, null}, {"", "Text", null, null}};
        int[] mediaTypes = {5, 2, 1}; // link, picture, text
        for (int i = 0; i < asks.length; i++) {
            share(1, asks[i][0], asks[i][1], asks[i][2], asks[i][3]);
            Intent toWeChat = shadowOf(app()).getNextStartedActivity();
            assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
            assertEquals(mediaTypes[i], toWeChat.getIntExtra("_wxapi_sendmessagetowx_req_media_type", 0));
            // WeChat answers through the entry activity, whose onResp reports the answer and
            // finishes the activity.
            ActivityController<WeChatEntryActivity> entry = Robolectric.buildActivity(WeChatEntryActivity.class, new Intent()).create();
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = answers[i];
            // errStr is set on every answer, yet only the failed answer's entry carries it
            // ("1,ERROR,sent failed").
            resp.errStr = "sent failed";
            entry.get().onResp(resp);
            assertTrue(entry.get().isFinishing());
        }
        assertEquals(Arrays.asList("1," + OK + ",", "1," + CANCEL + ",", "1," + ERROR + ",sent failed"), shares);
    }

    @Test
    public void weiboAndQQShareLinkImageAndTextAndReportTheAppsAnswer() throws Exception {
        start();
        String pic = picture("share.png", 0xffcc3333);
        String[][] asks = {{"Title", "Text", null, "https://game.example/news"}, {"", "", pic, null}, {"Title", "Text", null, null}};
        Intent[] weibo = {new Intent().putExtra(WbShareHandler.EXTRA_RESULT, WbShareHandler.RESULT_SUCCESS),
                new Intent().putExtra(WbShareHandler.EXTRA_RESULT, WbShareHandler.RESULT_CANCEL),
                new Intent().putExtra(WbShareHandler.EXTRA_RESULT, WbShareHandler.RESULT_FAIL)};
        // QQ answers: a JSON response with ret 0 counts as OK, an empty intent as CANCEL, and an
        // error code with a message as ERROR, whose entry has no message.
        Intent[] qq = {new Intent().putExtra(Tencent.KEY_RESPONSE, "{\"ret\":0}"), new Intent(),
                new Intent().putExtra(Tencent.KEY_ERROR_CODE, -6).putExtra(Tencent.KEY_ERROR_MSG, "not sent")};
        for (int i = 0; i < asks.length; i++) {
            share(2, asks[i][0], asks[i][1], asks[i][2], asks[i][3]);
            ShadowActivity.IntentForResult toWeibo = handedTo("com.sina.weibo");
            // Weibo gets the link as actionUrl, or null when there is none.
            assertEquals(asks[i][3], toWeibo.intent.getStringExtra("actionUrl"));
            answer(toWeibo, Activity.RESULT_OK, weibo[i]);
            share(3, asks[i][0], asks[i][1], asks[i][2], asks[i][3]);
            ShadowActivity.IntentForResult toQQ = handedTo(Tencent.QQ_PACKAGE);
            // QQ's req_type is 5 when an image is shared and 1 otherwise.
            assertEquals(asks[i][2] != null ? 5 : 1, toQQ.intent.getIntExtra("req_type", 0));
            answer(toQQ, Activity.RESULT_OK, qq[i]);
        }
        // Entries alternate Weibo and QQ for each row, in the order OK, CANCEL, ERROR.
        assertEquals(Arrays.asList("2," + OK + ",", "3," + OK + ",", "2," + CANCEL + ",", "3," + CANCEL + ",", "2," + ERROR + ",",
                "3," + ERROR + ","), shares);

        Player.wait(2);
        game.pause().stop().destroy(); // the game's next activity shares
        // g is pointed at the new activity so the next share goes through it.
        game = Player.startGame(false);
        g = game.get();
        share(2, "", "Text", null, null);
        answer(handedTo("com.sina.weibo"), Activity.RESULT_OK, weibo[0]);
        assertEquals("2," + OK + ",", lastShare());
    }

    @Test
    public void facebookSharesImageAndLinkThroughItsAppAndCancelsWhenItIsMissing() throws Exception {
        start();
        // With the Facebook app missing a toast shows and CANCEL is recorded, unlike WeChat, which
        // records nothing.
        share(4, "", "", null, "https://game.example/news");
        assertEquals(app().getString(R.string.egls_share_fb_uninstalled), ShadowToast.getTextOfLatestToast());
        assertEquals("4," + CANCEL + ",", lastShare());
        installFacebook();
        share(4, "", "", picture("fb.png", 0xff2255aa), null);
        ShadowActivity.IntentForResult photo = handedTo("com.facebook.katana");
        Bundle post = new Bundle();
        post.putString(NativeProtocol.RESULT_ARGS_DIALOG_COMPLETION_GESTURE_KEY, "post");
        answer(photo, Activity.RESULT_OK, facebookAnswer(photo.intent, post));
        assertEquals("4," + OK + ",", lastShare());
        share(4, "", "", null, "https://game.example/news");
        ShadowActivity.IntentForResult link = handedTo("com.facebook.katana");
        Bundle cancel = new Bundle();
        cancel.putString(NativeProtocol.RESULT_ARGS_DIALOG_COMPLETION_GESTURE_KEY, "cancel");
        answer(link, Activity.RESULT_OK, facebookAnswer(link.intent, cancel));
        assertEquals("4," + CANCEL + ",", lastShare());
        // Text alone starts nothing and adds no entry, so shares stays at CANCEL, OK, CANCEL.
        share(4, "", "Text only", null, null); // Facebook takes no text alone
        assertEquals(3, shares.size());
    }

    @Test
    public void lineAndNaverShareThroughTheirAppsAndTellWhenTheAppIsMissing() throws Exception {
        start();
        // With LINE missing only a toast shows, while the missing Naver app records ERROR, the
        // only entry so far.
        share(5, "", "Hello", null, null);
        assertEquals(app().getString(R.string.egls_share_ln_uninstalled), ShadowToast.getTextOfLatestToast());
        share(6, "Subject", "Hello", null, null);
        assertEquals(Arrays.asList("6," + ERROR + ","), shares);
        install("jp.naver.line.android");
        install("com.nhn.android.search");
        String pic = picture("line.png", 0xff33aa33);
        share(5, "", "Hello world", null, null);
        assertEquals(Uri.parse("line://msg/text/Hello+world"), shadowOf(app()).getNextStartedActivity().getData());
        share(5, "", "", pic, null);
        assertEquals(Uri.parse("line://msg/image/" + pic), shadowOf(app()).getNextStartedActivity().getData());
        share(5, "", "", null, "https://game.example/news");
        assertEquals("line://msg/text/https%3A%2F%2Fgame.example%2Fnews", shadowOf(app()).getNextStartedActivity().getDataString());
        share(6, "Subject", "", null, "https://game.example/news");
        Intent naver = shadowOf(app()).getNextStartedActivity();
        // Naver receives an intent aimed at its package, with the link as EXTRA_TEXT when no text
        // is given and the image file's URI as EXTRA_STREAM.
        assertEquals("com.nhn.android.search", naver.getPackage());
        assertEquals("https://game.example/news", naver.getStringExtra(Intent.EXTRA_TEXT));
        share(6, "Subject", "Look", pic, null);
        assertEquals(Uri.fromFile(new File(pic)), shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
        // Each LINE and Naver share that is handed over records OK straight away, with no answer
        // from the app.
        assertEquals(Arrays.asList("6," + ERROR + ",", "5," + OK + ",", "5," + OK + ",", "5," + OK + ",", "6," + OK + ",", "6," + OK + ","), shares);
    }
}
