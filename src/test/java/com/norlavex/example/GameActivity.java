package com.norlavex.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.norlavex.platform.components.AGPManager;
import com.norlavex.platform.interfaces.AGPExitProcessListener;
import com.norlavex.platform.interfaces.AGPInitProcessListener;
import com.norlavex.platform.interfaces.AGPLoginProcessListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part of the example: a game's main activity as a game embeds the SDK. It starts the
 * SDK, forwards its lifecycle to AGPManager and prints every callback the SDK makes.
 */
public class GameActivity extends Activity implements AGPInitProcessListener, AGPLoginProcessListener, AGPExitProcessListener {
    /**
     * The game id handed to initSDK.
     */
    public static final String GAME_ID = "1001";

    /** The SDK's callbacks in the order they came, as printed. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /** The signed-in player, as the game keeps it (null until a sign-in succeeds). */
    public String token, uid, accountType, name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this)); // the game's own view
        // This activity is the init listener; Player.startGame waits for onInitProcess(0, "") from
        // it.
        AGPManager.initSDK(this, GAME_ID, this);
    }

    /** 0 shows the sign-in screen; 1 and 2 sign the saved account in without asking. */
    public void signIn(int platformType) {
        AGPManager.eglsLogin(platformType, this);
    }

    private void report(String event) {
        System.out.println("[game] " + event);
        // Kept in a list that tests may read while callbacks add to it.
        events.add(event);
    }

    @Override
    public void onInitProcess(int step, String msg) {
        report("onInitProcess(" + step + ", \"" + msg + "\")");
    }

    @Override
    public void onLoginCancel() {
        report("onLoginCancel()");
    }

    @Override
    public void onLoginProcess(int type, String account, String ext, String password, String token) {
        // Only type 0 carries the signed-in player, and the values do not follow the parameter
        // names: account holds the token, ext the uid, password the account type, token the name.
        if (type == 0) {
            this.token = account;
            this.uid = ext;
            this.accountType = password;
            this.name = token;
        }
        report("onLoginProcess(" + type + ", " + account + ", " + ext + ", " + password + ", " + token + ")");
    }

    @Override
    public void onAgreement(boolean agree) {
        report("onAgreement(" + agree + ")");
    }

    @Override
    public void onTokenFailure() {
        report("onTokenFailure()");
    }

    @Override
    public void onExitProcess(boolean exit) {
        report("onExitProcess(" + exit + ")");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AGPManager.onResume();
    }

    @Override
    protected void onPause() {
        // The SDK is told before super, and likewise in onDestroy, so it still sees the activity
        // as running.
        AGPManager.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        AGPManager.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of screens the SDK starts for the game reach it only through this forward.
        AGPManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AGPManager.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this forward the SDK's own permission requests never get a result.
        AGPManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
