/*
 * Sets up what every socialization test class shares: before each test Player gives a new process,
 * after it the game is quit, and once per class HTTPS to Facebook's Graph host is routed through a
 * wrapper. Static helpers register provider apps with Robolectric's package manager (WeChat with
 * the certificate its SDK reads, Facebook with a platform activity and a version provider), build
 * Facebook's reply intents and write pictures for sharing. Share tests call share, whose callback
 * appends to shares, then find the started app with handedTo, reply with answer and read
 * lastShare.
 */
package com.norlavex.socialization;

import static com.norlavex.example.Player.idle;
import static com.norlavex.example.Player.startGame;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.facebook.internal.NativeProtocol;
import com.norlavex.example.GameActivity;
import com.norlavex.example.Player;
import com.norlavex.platform.components.AGPManager;
import com.norlavex.support.base.Action;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;

/** What the socialization tests share: a fresh process per test, the provider apps as installed, the game. */
@RunWith(RobolectricTestRunner.class)
public abstract class SocialTest {
    /**
     * The positions of SUCCESS, CANCEL and ERROR in Action.Step as ints, for comparing with the
     * step part of share reports.
     */
    static final int OK = Action.Step.SUCCESS.ordinal(), CANCEL = Action.Step.CANCEL.ordinal(), ERROR = Action.Step.ERROR.ordinal();

    ActivityController<GameActivity> game;
    GameActivity g;
    /**
     * Each share callback appends "channel,step,msg", in the order the callbacks arrive.
     */
    final List<String> shares = new ArrayList<>();

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Runs once per test class; androidHttpForGraph itself installs the handler only once per
        // JVM.
        androidHttpForGraph();
    }

    @Before
    public void newProcess() {
        Player.newProcess();
    }

    @After
    public void quitGame() {
        Player.quit(game);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowPackageManager packages() {
        return shadowOf(app().getPackageManager());
    }

    /** Installs an app as the store would, signed with the given certificate. */
    static void install(String pkg, Signature... certificate) {
        // Only the package name, the signatures and an ApplicationInfo of the same package are
        // filled; with no certificate given, signatures is an empty array.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = certificate;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        packages().installPackage(info);
    }

    /** WeChat as installed from its store: the SDK accepts only WeChat's own certificate; it declares where the SDK sends a PayReq. */
    public static void installWeChat() throws ClassNotFoundException {
        // The certificate is read by reflection from the SDK's own WX_APP_SIGNATURE field, so it
        // is the one the SDK checks against.
        Class<?> comm = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm");
        install("com.tencent.mm", new Signature((String) ReflectionHelpers.getStaticField(comm, "WX_APP_SIGNATURE")));
        Bundle meta = new Bundle();
        meta.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        // The meta-data goes on the installed package's info after install, since install builds
        // its ApplicationInfo without it.
        packages().getInternalMutablePackageInfo("com.tencent.mm").applicationInfo.metaData = meta;
    }

    /**
     * The Facebook app: its platform activity and the provider that lists the protocol versions it
     * speaks. A developer's emulator (generic, debuggable app) is where the SDK accepts an app that
     * is not signed by Facebook.
     */
    static void installFacebook() {
        install("com.facebook.katana");
        ComponentName platform = new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
        packages().addActivityIfNotPresent(platform);
        // The platform activity answers the PLATFORM_ACTIVITY action; CATEGORY_DEFAULT is needed
        // for an implicit intent to resolve to it.
        IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages().addIntentFilterForActivity(platform, filter);
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.facebook.katana.provider.PlatformProvider";
        provider.packageName = "com.facebook.katana";
        // The provider is registered under the PlatformProvider authority, and the Versions
        // instance created next answers queries made there.
        provider.name = Versions.class.getName();
        packages().addOrUpdateProvider(provider);
        Robolectric.buildContentProvider(Versions.class).create(provider);
        // BRAND is a static final field, so it is set by reflection.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "generic");
        app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /** The Facebook app's list of the protocol versions it speaks. */
    public static class Versions extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the uri and every argument and returns one "version" column with one row per
            // number below, in the order listed.
            MatrixCursor versions = new MatrixCursor(new String[] {"version"});
            for (int v : new int[] {20130502, 20130618, 20131107, 20140204, 20140324, 20140701, 20141001, 20141028, 20141107, 20141218, 20150401, 20150702, 20160327, 20161017, 20170213, 20170411, 20170417}) {versions.addRow(new Object[] {v});}
            return versions;
        }

        @Override
        public String getType(Uri uri) {
            // Only query returns data; the other operations do nothing and report null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The device's HTTP stack for Facebook's Graph host. The Facebook SDK asks every request for
     * chunked streaming, which Android's HttpURLConnection allows on a GET and the JVM's refuses
     * (it then wants a body): the JVM's connection is used without it.
     */
    static void androidHttpForGraph() throws IOException {
        // URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a
        // second call, so a system property records that it is already set for later test classes.
        if (System.getProperty("socialtest.graph") != null) {return;}
        System.setProperty("socialtest.graph", "set");
        // Created before the factory is set, this URL keeps the JVM's own https handler; new
        // URL(jvm, spec) with an https spec reuses that handler, so opening it does not come back
        // through the factory.
        URL jvm = new URL("https://graph.facebook.com/");
        // For any protocol but https the factory returns null and the JVM's default handler is
        // used.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                HttpURLConnection real = (HttpURLConnection) new URL(jvm, url.toString()).openConnection();
                // Only Graph host connections are wrapped; other https hosts get the JVM
                // connection unchanged.
                return url.getHost().equals("graph.facebook.com") ? new Unchunked(url, real) : real;
            }
        });
    }

    /**
     * Forwards the overridden calls to the real connection and drops setChunkedStreamingMode; any
     * HttpURLConnection method not overridden here acts on the wrapper's own fields and never
     * reaches the real connection.
     */
    static class Unchunked extends HttpURLConnection {
        final HttpURLConnection real;

        Unchunked(URL url, HttpURLConnection real) {
            // super(url) only records the URL in the wrapper; the network state lives in real.
            super(url);
            this.real = real;
        }

        /**
         * Ignoring the chunk size leaves the real connection in its default mode, so the JVM
         * accepts a GET without a body.
         */
        @Override
        public void setChunkedStreamingMode(int chunk) {
        }

        @Override
        public void setRequestMethod(String method) throws ProtocolException {
            real.setRequestMethod(method);
        }

        @Override
        public String getRequestMethod() {
            return real.getRequestMethod();
        }

        @Override
        public void setRequestProperty(String key, String value) {
            real.setRequestProperty(key, value);
        }

        @Override
        public String getRequestProperty(String key) {
            return real.getRequestProperty(key);
        }

        @Override
        public void setConnectTimeout(int timeout) {
            real.setConnectTimeout(timeout);
        }

        @Override
        public void setReadTimeout(int timeout) {
            real.setReadTimeout(timeout);
        }

        @Override
        public void setDoOutput(boolean output) {
            real.setDoOutput(output);
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return real.getOutputStream();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return real.getInputStream();
        }

        @Override
        public InputStream getErrorStream() {
            return real.getErrorStream();
        }

        @Override
        public int getResponseCode() throws IOException {
            return real.getResponseCode();
        }

        @Override
        public String getHeaderField(String name) {
            return real.getHeaderField(name);
        }

        @Override
        public void connect() throws IOException {
            real.connect();
        }

        @Override
        public void disconnect() {
            real.disconnect();
        }

        @Override
        public boolean usingProxy() {
            return real.usingProxy();
        }
    }

    /** The Facebook app's answer to a dialog it was started with: the call's id and the result. */
    static Intent facebookAnswer(Intent request, Bundle results) {
        // Only the action id is copied into the new bridge bundle; the request must carry the
        // bridge-args bundle, or getBundleExtra returns null and the call throws.
        Bundle bridge = new Bundle();
        bridge.putString(NativeProtocol.BRIDGE_ARG_ACTION_ID_STRING,
                request.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_BRIDGE_ARGS).getString(NativeProtocol.BRIDGE_ARG_ACTION_ID_STRING));
        // The reply repeats the request's protocol version, 0 when it has none, and carries the
        // given results.
        return new Intent().putExtra(NativeProtocol.EXTRA_PROTOCOL_VERSION, request.getIntExtra(NativeProtocol.EXTRA_PROTOCOL_VERSION, 0))
                .putExtra(NativeProtocol.EXTRA_PROTOCOL_BRIDGE_ARGS, bridge).putExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_RESULTS, results);
    }

    /** A picture the game saved to share. */
    static String picture(String name, int color) throws IOException {
        File file = new File(app().getCacheDir(), name);
        // A 40 by 30 bitmap filled with one color, written as PNG into the cache directory under
        // the name; an existing file of that name is overwritten.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // try-with-resources closes the stream even when compress throws; PNG is lossless, so
            // the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    void share(int channel, String subject, String content, String picture, String link) {
        // The callback records each share step in shares; idle then runs the work the share posted
        // so handedTo can see the start.
        AGPManager.eglsShare(g, channel, subject, content, picture, link, false, (c, step, msg) -> shares.add(c + "," + step + "," + msg));
        idle();
    }

    /** The app the share went to, started for a result by the game. */
    ShadowActivity.IntentForResult handedTo(String pkg) {
        ShadowActivity.IntentForResult started = shadowOf(g).getNextStartedActivityForResult();
        // The target is the intent's package when set, else its component's package; it must equal
        // pkg.
        assertEquals(pkg, started.intent.getPackage() != null ? started.intent.getPackage() : started.intent.getComponent().getPackageName());
        return started;
    }

    /**
     * Unlike the static answer in SocialSignInTest, this one replies to the game activity for a
     * request already taken by handedTo.
     */
    void answer(ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        shadowOf(g).receiveResult(request.intent, resultCode, data);
        idle();
    }

    String lastShare() {
        // null when no share has reported yet.
        return shares.isEmpty() ? null : shares.get(shares.size() - 1);
    }

    /** Starts the game on a device without Google Play's billing service. */
    void start() {
        // The billing bind is declared unbindable before the game starts so it fails from the
        // start; no region is set, unlike SocialSignInTest.startGameIn.
        shadowOf(app()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        game = startGame(true);
        g = game.get();
    }
}
