/*
 * A WebView page that opens the url passed in the intent and, when the user leaves with the back
 * key, reports through its result code which operation it was opened for. initData reads
 * clientAction and url, and initViews inflates the layout and finds the WebView. onCreate, after
 * super.onCreate, enables JavaScript and loads the page. Links tapped inside the page stay in the
 * same WebView.
 */
package com.norlavex.platform.net;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norlavex.agp.R;
import com.norlavex.platform.components.AGPBaseActivity;
import com.norlavex.support.base.Action;
import com.norlavex.support.utils.FormatUtil;

public class AGPBrowserAcitivity extends AGPBaseActivity {

    private WebView webView;

    /**
     * The Action.Step ordinal sent by the caller as clientAction, or 0 if the extra is absent; it
     * is used only to pick the result code on back.
     */
    private int action;
    private String url;

    @Override
    protected void initViews() {

        setContentView(R.layout.egls_agp_browser_layout);

        webView =  this.findViewById(R.id.wv_browser);

    }

    @Override
    protected void initData() {

        Intent intent = getIntent();

        action = intent.getIntExtra("clientAction", 0);

        url = intent.getStringExtra("url");

    }

    @Override
    protected void changeUI(View v) {}

    @Override
    protected void handleResultFromPlatform(int state, int requestAction, int responseAction, String msg) {}

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without the view or a non-empty url the activity stays open with nothing loaded.
        if (null == webView || FormatUtil.isEmpty(url)) return;

        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every navigation in this same WebView instead of handing it to another
                // app; returning true tells the WebView the load was already handled.
                view.loadUrl(url);
                // 如果不需要其他对点击链接事件的处理返回true，否则返回false
                return true;
            }
        };

        webView.setWebViewClient(webViewClient);
        webView.loadUrl(url);

    }

    @Override
    protected void onPressCross(boolean isKeyBack) {}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back event counts, so held-key repeats are ignored. Example: if the page
        // was opened with APP_RATING's ordinal, back sets APP_RATING_FINISH's ordinal as the
        // result, which AGPOperationActivity.onActivityResult checks before closing itself. Any
        // other action leaves the default result code.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            if (action == Action.Step.APP_RATING.ordinal()) {
                setResult(Action.Step.APP_RATING_FINISH.ordinal());
            } else if (action == Action.Step.FACEBOOK_JOIN_FANS.ordinal()) {
                setResult(Action.Step.FACEBOOK_JOIN_FANS_FINISH.ordinal());
            } else if (action == Action.Step.LINE_PROMOTION.ordinal()) {
                setResult(Action.Step.LINE_PROMOTION_FINISH.ordinal());
            }

            finish();

        }

        // Other keys, such as volume, get the default handling.
        return super.onKeyDown(keyCode, event);

    }

}
