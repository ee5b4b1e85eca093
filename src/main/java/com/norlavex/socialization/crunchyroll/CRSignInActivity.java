/*
 * Shows a sign-in page in a full-screen WebView and reports how it ends through the callback
 * stored in CrunchyRollHelper. The page's script calls onCallback through the JavaScript object
 * named CRSignInCallback and passes a JSON string. A code of 200 with non-empty oauthToken, userId
 * and sign leads to onSuccess. Any other code, an empty field or unparsable JSON leads to onError,
 * as does a failed main-frame load, while the back key leads to onCancel. Every outcome also
 * closes the activity.
 */
package com.norlavex.socialization.crunchyroll;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.norlavex.socialization.components.AGSTester;
import com.norlavex.support.utils.FormatUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CRSignInActivity extends AppCompatActivity {

    /**
     * Read from the "url" extra that CrunchyRollHelper.requestLogin puts on the intent. When
     * FormatUtil.isEmpty reports it empty, no client is set and nothing loads.
     */
    private String url;

    private WebView mWebView;

    /**
     * The page's script invokes this on a WebView background thread rather than the main thread.
     * It ends the sign-in for any payload: the activity finishes on every path before the callback
     * hears about the result. For example, {"code":200,"oauthToken":"a","userId":"","sign":"s"}
     * calls onError because userId is empty.
     */
    @JavascriptInterface
    public void onCallback(String result) {
        AGSTester.printDebug("CRSignInActivity -> onCallback()");

        try {
            JSONObject json = new JSONObject(result);

            // A missing or non-numeric code reads as 0 and takes the error branch.
            int code = json.optInt("code", 0);
            if (code == 200) {
                String oauthToken = json.optString("oauthToken", "");

                String userId = json.optString("userId", "");

                String sign = json.optString("sign", "");

                // The activity finishes before the field check, so both the success outcome and
                // the error outcome close the page.
                finish();

                if (!FormatUtil.isEmpty(oauthToken) &&
                        !FormatUtil.isEmpty(userId) &&
                        !FormatUtil.isEmpty(sign)) {
                    if (CrunchyRollHelper.getInstance().getCRSignInCallback() != null) {
                        CrunchyRollHelper.getInstance().getCRSignInCallback().onSuccess(oauthToken,
                                userId, sign);
                    }
                } else {
                    if (CrunchyRollHelper.getInstance().getCRSignInCallback() != null) {
                        CrunchyRollHelper.getInstance().getCRSignInCallback().onError();
                    }
                }
            } else {
                finish();
                if (CrunchyRollHelper.getInstance().getCRSignInCallback() != null) {
                    CrunchyRollHelper.getInstance().getCRSignInCallback().onError();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            if (CrunchyRollHelper.getInstance().getCRSignInCallback() != null) {
                CrunchyRollHelper.getInstance().getCRSignInCallback().onError();
            }
        }
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        url = getIntent().getStringExtra("url");

        mWebView = new WebView(this);

        mWebView.getSettings().setJavaScriptEnabled(true);

        // This exposes the activity to the page as window.CRSignInCallback. From API 17 on, only
        // methods annotated @JavascriptInterface can be called, which here means only onCallback.
        mWebView.addJavascriptInterface(this, "CRSignInCallback");

        setContentView(mWebView);

        if (mWebView != null && !FormatUtil.isEmpty(url)) {
            mWebView.setWebViewClient(new WebViewClient() {

                // Loading each navigation in this same view and returning true keeps redirects and
                // links inside the sign-in page instead of handing them to another app.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }


                // A failed load of the page itself ends the sign-in with onError; a failed image,
                // icon or script of the page does not. HTTP errors below are only logged and do
                // not end it.
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    AGSTester.printDebug("WebViewClient -> onReceivedError()");
                    if (!request.isForMainFrame()) {
                        return;
                    }
                    CRSignInActivity.this.finish();
                    if (CrunchyRollHelper.getInstance().getCRSignInCallback() != null) {
                        CrunchyRollHelper.getInstance().getCRSignInCallback().onError();
                    }
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    AGSTester.printDebug("WebViewClient -> onReceivedHttpError()");
                }
            });

            mWebView.loadUrl(url);
        }
    }

    /**
     * Only the first back-key event cancels the sign-in. Held-key repeats fall through to the
     * default handling. Here onCancel is called before finish.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (CrunchyRollHelper.getInstance().getCRSignInCallback() != null) {
                CrunchyRollHelper.getInstance().getCRSignInCallback().onCancel();
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
