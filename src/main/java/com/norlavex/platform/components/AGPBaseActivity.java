package com.norlavex.platform.components;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norlavex.support.utils.ViewUtil;
import com.norlavex.support.views.EglsFloateProgress;

/**
 * Base of the SDK's screens. It hands its lifecycle to AgpManager, which builds the screen
 * (initData, initViews, changeUI(null)) and routes the passport results to the current one; the
 * back key is a press on the screen's close button. Progress is a blocking overlay over the
 * content, and may be asked for from any thread.
 */
public abstract class AGPBaseActivity extends Activity {

    private EglsFloateProgress progress = null;

    protected abstract void initData();

    protected abstract void initViews();

    protected abstract void changeUI(View view);

    /**
     * @param state          0 or 2 for a failed request, 1 for an answer
     * @param requestAction  Action.Request ordinal
     * @param responseAction Action.Response ordinal
     * @param msg            the server's message
     */
    protected abstract void handleResultFromPlatform(int state, int requestAction, int responseAction, String msg);

    /**
     * @param isKeyBack true for the back key, false for the close button
     */
    protected abstract void onPressCross(boolean isKeyBack);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager builds the screen here (initData, initViews, changeUI(null)). A subclass's
        // own onCreate code after super already has its views.
        AgpManager.getInstance().onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AgpManager.getInstance().onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AgpManager.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AgpManager.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AgpManager.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        // The manager is told before super.onDestroy, while the activity is still in its stack.
        AgpManager.getInstance().onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AgpManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AgpManager.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the first key-down fires, so holding the key does not close several times. The
            // key is always consumed, so the default finish never runs and each screen's
            // onPressCross decides what to do.
            if (event.getRepeatCount() == 0) {onPressCross(true);}
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private EglsFloateProgress getProgress() {
        // Created lazily. Every call site runs on the UI thread, so the view is built there.
        if (progress == null) {progress = new EglsFloateProgress(this);}
        return progress;
    }

    public void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout root = ViewUtil.getRoot(AGPBaseActivity.this);
                // Does nothing when there is no root, or when the overlay is already on this root,
                // so repeated calls add it only once.
                if (root == null || getProgress().getParent() == root) {return;}
                // A view can have only one parent, so the overlay is detached from any other
                // parent before it is added.
                if (progress.getParent() != null) {((ViewGroup) progress.getParent()).removeView(progress);}
                root.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // with the focus the overlay takes the keys too, the back key included
                progress.setFocusableInTouchMode(true);
                progress.requestFocus();
            }
        });
    }

    public void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing to do if the overlay was never created or is not attached.
                if (progress != null && progress.getParent() != null) {((ViewGroup) progress.getParent()).removeView(progress);}
            }
        });
    }

    /**
     * Shows the progress; when submitting it draws the submitting state.
     */
    public void setSubmitProgress(final boolean isSubmit) {
        // showProgress posts first. setSubmit runs after it, because runOnUiThread keeps the order
        // of the calls.
        showProgress();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getProgress().setSubmit(isSubmit);
            }
        });
    }

    public void setProgressRootBgColor(final int color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Creates the overlay if needed, so the color can be set before it is first shown.
                getProgress().setRootBgColor(color);
            }
        });
    }
}
