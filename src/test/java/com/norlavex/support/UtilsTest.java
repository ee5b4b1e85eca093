/*
 * Checks the support utilities one per test, each against a fixture it builds itself: strings to
 * validate and mask, a temp prop file and the preference store, a local HTTP server, in-memory
 * bitmaps, a package with no launcher, and a worker thread. Results are read back through the same
 * utility or through Robolectric shadows.
 */
package com.norlavex.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FileUtil;
import com.norlavex.support.utils.FormatUtil;
import com.norlavex.support.utils.ImageUtil;
import com.norlavex.support.utils.LogUtil;
import com.norlavex.support.utils.NetUtil;
import com.norlavex.support.utils.StringUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void formatUtilChecksAndMasksAccounts() {
        assertTrue(FormatUtil.isEmpty(null));
        assertTrue(FormatUtil.isEmpty("  "));
        assertFalse(FormatUtil.isEmpty("a"));
        // As these cases show, an address needs a dotted domain after the @, and digits alone are
        // not an email.
        assertTrue(FormatUtil.isEmail("player.one@mail.example.com"));
        assertFalse(FormatUtil.isEmail("player@mail"));
        assertFalse(FormatUtil.isEmail("13812345678"));
        assertTrue(FormatUtil.isPhoneNumber("13812345678"));
        // A leading + is accepted, but a letter among the digits is not.
        assertTrue(FormatUtil.isPhoneNumber("+886912345678"));
        assertFalse(FormatUtil.isPhoneNumber("1381234567a"));
        // Masking keeps the first two characters of the email name plus the domain. A phone number
        // keeps its first three and last four digits, so 13812345678 becomes 138****5678. Input
        // that is not a phone number comes back unchanged.
        assertEquals("pl****@mail.com", FormatUtil.hideEmail("player@mail.com"));
        assertEquals("138****5678", FormatUtil.hidePhoneNumber("13812345678"));
        assertEquals("guest", FormatUtil.hidePhoneNumber("guest"));
        // A 20-character id of digits and capitals passes, while order-1 and the empty string do
        // not.
        assertTrue(FormatUtil.isEGLSOrderId("20240101123456789ABC"));
        assertFalse(FormatUtil.isEGLSOrderId("order-1"));
        assertFalse(FormatUtil.isEGLSOrderId(""));
        // Splitting drops leading, trailing and repeated spaces, so no empty tokens appear.
        assertArrayEquals(new String[]{"ab", "c"}, FormatUtil.spliteWithSpace(" ab  c "));
    }

    @Test
    public void fileUtilKeepsPropFilesAndOnePreferenceFile() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = File.createTempFile("player", ".prop");
        HashMap<String, String> data = new HashMap<>();
        data.put("left", "12");
        // A value containing a space and an = sign must come back intact after the save and load
        // round trip.
        data.put("serialNumber", "A B=C");
        FileUtil.savePropFile(file, data);
        HashMap<String, String> loaded = new HashMap<>();
        FileUtil.loadPropFile(file, loaded);
        assertEquals(data, loaded);
        // a null file (gamePropFile before loadPropFiles) leaves the map alone
        FileUtil.loadPropFile(null, loaded);
        FileUtil.savePropFile(null, loaded);
        assertEquals(data, loaded);

        // With nothing stored under the key, the given default is returned.
        assertEquals("true", FileUtil.getSPString(activity, "isFirstRun", "true"));
        FileUtil.setSPString(activity, "isFirstRun", "false");
        // another context of the same app sees the value
        assertEquals("false", FileUtil.getSPString(activity.getApplicationContext(), "isFirstRun", "true"));
    }

    @Test
    public void netUtilAndStringUtilFetchFromLocalServer() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back for the base URL. Only
        // /agreement answers 200 with a JSON body; every other path gets 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/agreement");
            byte[] body = (found ? "{\"openid\":\"o1\"}" : "missing").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The array is checked straight after doGet, so the test expects the callback to have
            // run by the time doGet returns.
            final Object[] answer = new Object[4];
            NetUtil.doGet(7, base + "/agreement", (requestCode, status, content, source) -> {
                answer[0] = requestCode;
                answer[1] = status;
                answer[2] = content;
                answer[3] = source;
            });
            assertArrayEquals(new Object[]{7, 200, "{\"openid\":\"o1\"}", base + "/agreement"}, answer);
            NetUtil.doGet(0, base + "/nothing", (requestCode, status, content, source) -> answer[1] = status);
            assertEquals(404, answer[1]);

            // uriToString answers through a callback, so results go through a blocking queue
            // polled with a timeout. Their order is not fixed, so the two texts are checked
            // together.
            BlockingQueue<String> texts = new ArrayBlockingQueue<>(2);
            StringUtil.uriToString(base + "/agreement", string -> texts.add(String.valueOf(string)));
            StringUtil.uriToString(base + "/nothing", string -> texts.add(String.valueOf(string)));
            String first = texts.poll(10, TimeUnit.SECONDS);
            String second = texts.poll(10, TimeUnit.SECONDS);
            assertTrue(first + second, (first + second).contains("{\"openid\":\"o1\"}"));
            // The failed fetch shows up as the text null.
            assertTrue(first + second, (first + second).contains("null"));
        } finally {
            server.stop(0);
        }
        // After server.stop the port refuses connections, and doGet reports status -1 to its
        // callback.
        final int[] status = {0};
        NetUtil.doGet(1, base + "/agreement", (requestCode, code, content, source) -> status[0] = code);
        assertEquals(-1, status[0]);
    }

    @Test
    public void imageUtilConvertsBitmapsAndDrawables() {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // With true, the source bitmap ends up recycled, while the returned bytes still decode to
        // the 4x3 image.
        byte[] png = ImageUtil.bitmapToByteArray(bitmap, true);
        assertTrue(bitmap.isRecycled());
        Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(4, decoded.getWidth());
        assertEquals(3, decoded.getHeight());

        // A ColorDrawable has no intrinsic size, yet the result is one pixel wide and filled with
        // the drawable's color.
        Bitmap fromColor = ImageUtil.drawableToBitmap(new ColorDrawable(Color.BLUE));
        assertEquals(1, fromColor.getWidth());
        assertEquals(Color.BLUE, fromColor.getPixel(0, 0));
    }

    @Test
    public void anAppWithoutALauncherHasNoLaunchIntent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A package installed with no activities has no launcher entry, so no launch intent is
        // found.
        PackageInfo service = new PackageInfo();
        service.packageName = "com.norlavex.pushonly";
        shadowOf(activity.getPackageManager()).installPackage(service);
        assertNull(AppUtil.getLaunchIntent(activity, "com.norlavex.pushonly"));
    }

    @Test
    public void toastFromWorkerThreadShowsOnMainThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The toast is requested off the main thread. join ensures the request has been made
        // before the main looper is idled, which is where the toast shows.
        Thread worker = new Thread(() -> LogUtil.toast(activity, "paid"));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("paid", ShadowToast.getTextOfLatestToast());
    }
}
