// Stand-in for Google Play Games' Games entry point (play-services-games is not served). Games.API
// plugs into the real GoogleApiClient of play-services-base; its client connects when the device has
// a Games account, which a test hands in with setAccount (as the Games app would after sign-in),
// else it fails with SIGN_IN_REQUIRED and a resolution. Achievements are kept per player.
package com.google.android.gms.games;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class Games {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";
    public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    private static final Api.ClientKey<GamesClient> KEY = new Api.ClientKey<>();
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Games.API",
            new Api.AbstractClientBuilder<GamesClient, Api.ApiOptions.NoOptions>() {
                @Override
                public GamesClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                        GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failed) {
                    return new GamesClient(context, looper, callbacks);
                }
            }, KEY);
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    private static Player account;
    private static final Map<String, Set<String>> unlocked = new HashMap<>();
    private static final Map<String, Map<String, Integer>> steps = new HashMap<>();

    private Games() {
    }

    /** Test entry: the Games account on the device (null: none), as the Games app hands it over. */
    public static synchronized void setAccount(String playerId, String displayName) {
        account = playerId == null ? null : new Player(playerId, displayName);
    }

    /**
     * Play Games' signOut returns a PendingResult; this one returns nothing. It also drops the
     * device account, so later connects fail with SIGN_IN_REQUIRED.
     */
    public static void signOut(GoogleApiClient client) {
        connected(client).player = null;
        setAccount(null, null);
    }

    private static GamesClient connected(GoogleApiClient client) {
        GamesClient c = client.getClient(KEY);
        if (!c.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return c;
    }

    private static String playerId(GoogleApiClient client) {
        Player p = connected(client).player;
        if (p == null) {
            throw new IllegalStateException("Signed out");
        }
        return p.getPlayerId();
    }

    public static final class Players {
        public static Player getCurrentPlayer(GoogleApiClient client) {
            return connected(client).player;
        }
    }

    public static final class Achievements {
        public static void unlock(GoogleApiClient client, String id) {
            String player = playerId(client);
            synchronized (Games.class) {
                unlocked.computeIfAbsent(player, k -> new LinkedHashSet<>()).add(id);
            }
        }

        public static void increment(GoogleApiClient client, String id, int numSteps) {
            if (numSteps <= 0) {
                throw new IllegalArgumentException("numSteps must be positive");
            }
            String player = playerId(client);
            synchronized (Games.class) {
                steps.computeIfAbsent(player, k -> new HashMap<>()).merge(id, numSteps, Integer::sum);
            }
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            String player = playerId(client);
            return new Intent(ACTION_VIEW_ACHIEVEMENTS).putExtra("playerId", player)
                    .putStringArrayListExtra("unlocked", new ArrayList<>(unlockedOf(player)));
        }

        /** For tests: the achievements a player unlocked, in order. */
        public static synchronized Set<String> unlockedOf(String playerId) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(unlocked.getOrDefault(playerId, Collections.emptySet())));
        }

        /** For tests: the steps a player has on an incremental achievement. */
        public static synchronized int stepsOf(String playerId, String id) {
            return steps.getOrDefault(playerId, Collections.emptyMap()).getOrDefault(id, 0);
        }
    }

    /** The Api.Client that GoogleApiClient drives; connects asynchronously on its looper. */
    static final class GamesClient implements Api.Client {
        private final Context context;
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks callbacks;
        private boolean connected;
        private boolean connecting;
        Player player;

        GamesClient(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            this.context = context;
            this.handler = new Handler(looper);
            this.callbacks = callbacks;
        }

        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks report) {
            connecting = true;
            handler.post(() -> {
                connecting = false;
                synchronized (Games.class) {
                    player = account;
                }
                if (player == null) {
                    Intent signIn = new Intent(ACTION_SIGN_IN).setPackage(context.getPackageName());
                    report.onReportServiceBinding(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                            PendingIntent.getActivity(context, 0, signIn, PendingIntent.FLAG_IMMUTABLE)));
                    return;
                }
                connected = true;
                report.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                callbacks.onConnected(null);
            });
        }

        @Override
        public void disconnect() {
            connected = false;
            connecting = false;
            player = null;
        }

        @Override public boolean isConnected() { return connected; }
        @Override public boolean isConnecting() { return connecting; }
        @Override public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) { }
        @Override public boolean requiresSignIn() { return false; }
        @Override public void onUserSignOut(BaseGmsClient.SignOutCallbacks done) { player = null; done.onSignOutComplete(); }
        @Override public boolean requiresAccount() { return false; }
        @Override public boolean requiresGooglePlayServices() { return false; }
        @Override public boolean providesSignIn() { return false; }
        @Override public Intent getSignInIntent() { return new Intent(ACTION_SIGN_IN); }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        @Override public IBinder getServiceBrokerBinder() { return null; }
        @Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
        @Override public String getEndpointPackageName() { return context.getPackageName(); }
        @Override public int getMinApkVersion() { return 0; }
        @Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
        @Override public Set<Scope> getScopesForConnectionlessNonSignIn() { return Collections.emptySet(); }
    }
}
