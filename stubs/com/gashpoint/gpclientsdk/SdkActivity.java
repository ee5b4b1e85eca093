// Stand-in for the Gash client SDK's pay screen SdkActivity (not served). Started with extras COID
// (order) and TOKEN, it finishes at once: with what a test decided for the next payment
// (setNextResult, as Gash's service would answer) it returns RESULT_SDK (1) and extra SDKRESULT =
// {"PAY_STATUS","PAY_RCODE","COID"}; with no decision, or no COID/TOKEN, it is cancelled
// (RESULT_CANCELED), as a user backing out.
package com.gashpoint.gpclientsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkActivity extends Activity {
    public static final int RESULT_SDK = 1;
    private static String[] next;

    /** Test entry: how Gash answers the next payment, e.g. ("S", "0000") paid, ("F", code) failed. */
    public static synchronized void setNextResult(String payStatus, String rcode) {
        next = new String[] {payStatus, rcode};
    }

    private static synchronized String[] take() {
        String[] r = next;
        next = null;
        return r;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String coid = getIntent().getStringExtra("COID");
        String token = getIntent().getStringExtra("TOKEN");
        String[] r = TextUtils.isEmpty(coid) || TextUtils.isEmpty(token) ? null : take();
        if (r == null) {
            setResult(RESULT_CANCELED);
        } else {
            try {
                JSONObject json = new JSONObject().put("PAY_STATUS", r[0]).put("PAY_RCODE", r[1]).put("COID", coid);
                setResult(RESULT_SDK, new Intent().putExtra("SDKRESULT", json.toString()));
            } catch (JSONException e) {
                setResult(RESULT_CANCELED);
            }
        }
        finish();
    }
}
