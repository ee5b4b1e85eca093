// Stand-in for the MyCard pay SDK (not served). StartPayActivityForResult starts PayActivity (request
// REQUEST_CODE) with the auth code; PayActivity finishes at once. An auth code a test marked paid
// (setPaid, as MyCard's service would answer) returns RESULT_OK with Config.PaySDK_Result = JSON
// {returnCode "1", payResult "3", facTradeSeq, amount, currency, myCardTradeNO, ...}; any other is
// unpaid: RESULT_CANCELED with returnCode "0", payResult "0".
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.baseLib.Config;

public class MyCardSDK {
    public static final int REQUEST_CODE = 9999;
    private static final Map<String, String[]> paid = new HashMap<>();
    private static int tradeNo;
    private final Activity activity;

    public MyCardSDK(Activity activity) {
        this.activity = activity;
    }

    /** Test entry: the user pays the order behind authCode. */
    public static synchronized void setPaid(String authCode, String facTradeSeq, String amount, String currency) {
        paid.put(authCode, new String[] {facTradeSeq, amount, currency});
    }

    private static synchronized String[] take(String authCode) {
        return authCode == null ? null : paid.remove(authCode);
    }

    public void StartPayActivityForResult(boolean sandbox, String... authCodes) {
        Intent intent = new Intent(activity, PayActivity.class).putExtra("sandbox", sandbox)
                .putExtra("authCode", authCodes.length > 0 ? authCodes[0] : null);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static class PayActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String authCode = getIntent().getStringExtra("authCode");
            String[] p = take(authCode);
            JSONObject json = new JSONObject();
            try {
                json.put("authCode", authCode);
                if (p != null) {
                    synchronized (MyCardSDK.class) {
                        tradeNo++;
                    }
                    json.put("returnCode", "1").put("returnMsg", "paid").put("payResult", "3").put("facTradeSeq", p[0])
                            .put("amount", p[1]).put("currency", p[2]).put("myCardTradeNO", "MC" + tradeNo)
                            .put("myCardType", "1").put("promoCode", "").put("paymentType", "INGAME");
                } else {
                    json.put("returnCode", "0").put("returnMsg", "cancelled").put("payResult", "0");
                }
            } catch (JSONException e) {
                p = null;
            }
            setResult(p != null ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra(Config.PaySDK_Result, json.toString()));
            finish();
        }
    }
}
