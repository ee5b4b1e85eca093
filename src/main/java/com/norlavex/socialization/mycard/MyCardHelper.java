/*
 * Drives MyCard payments for the game. requestPurchase stores the token and opens the MyCard SDK
 * payment screen, and onActivityResult turns a paid result into an order record. sendOrderNotify
 * saves that record to the local Mycard table and reports it to the notify URL on a background
 * thread. checkState must run first, because it sets the notify URL and the ready flag that the
 * purchase, result and replay methods test. Rows left in the table are replayed by
 * checkUnFinishedPurchase, and the retry delay in notifyResendTime is shared by every notify
 * thread.
 */
package com.norlavex.socialization.mycard;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.components.AGSSystem;
import com.norlavex.socialization.components.AGSTester;
import com.norlavex.support.base.Action;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FileUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.MyCardSDK;
import tw.com.mycard.paymentsdk.baseLib.Config;

/**
 * MyCard的sdk接口的封装类 <br>
 * 该类提定了一些标准的将调用sdk接口，并返回结果 <br>
 * 
 */
public class MyCardHelper {

	public static final String TYPE_TRADE_SDK = "1";
	public static final String TYPE_TRADE_WEB = "2";
	/**
	 * Request code that onActivityResult requires; a result with any other code is reported as
	 * ERROR.
	 */
	public static final int REQUEST_CODE = 9999;
	/**
	 * The value -1 equals Activity.RESULT_OK, and it is the only result code accepted.
	 */
	public static final int RESULT_CODE = -1;

	/**
	 * These codes are only written to the debug log by checkState.
	 */
	private static final int RESULT_INIT_MYCARD_SUCCESS = 0;
	private static final int RESULT_INIT_MYCARD_WITHOUT_PARAM = 1;
	private static final int RESULT_INIT_MYCARD_WITHOUT_ABLE = 2;
	private static final int RESULT_INIT_MYCARD_WITHOUT_APP = 3;
	private static final int RESULT_INIT_MYCARD_WITHOUT_NOTIFY_URL = 4;

	/**
	 * Created lazily; getInstance is synchronized, so concurrent first calls build just one
	 * instance.
	 */
	private static MyCardHelper instance;
	private String notifyUrl;// Api验证地址
	private String authCode;// 点卡授权码
	private boolean checkState;// 商品配置状态
	/**
	 * Multiplied by 30 seconds to give the wait before a failed notify is resent; it starts at 0,
	 * rises by one per failure up to 10, and resets to 0 on a success response.
	 */
	private int notifyResendTime = 0;// 补单间隔

	private MyCardHelper() {
		checkState = false;
	}

	public synchronized static MyCardHelper getInstance() {
		if (instance == null)
			instance = new MyCardHelper();

		return instance;
	}

	/**
	 * Builds the GET query from authCode and facTradeSeq only, URL-encoded as UTF-8; for example,
	 * authCode "a b" and facTradeSeq "7" give "authCode=a+b&facTradeSeq=7". Null or empty values
	 * give an empty string, and a missing key throws inside the try, so only what was appended
	 * before it is returned.
	 */
	private String getUrlParamString(ContentValues values) {
		StringBuffer sbData = new StringBuffer();
		try {
			if (values != null && values.size() > 0) {
				sbData.append("authCode=" + URLEncoder.encode(values.get("authCode").toString(), "utf-8") + "&");
				sbData.append("facTradeSeq=" + URLEncoder.encode(values.get("facTradeSeq").toString(), "utf-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sbData.toString();
	}

	/**
	 * 保存订单并以GET请求发送订单通知，根据返回结果回调数据
	 * 
	 * @param activity
	 *            游戏所运行的Activity
	 * @param contentValues
	 *            商品订单数据
	 * @param deleteField
	 *            修改数据的字段名
	 * @param deleteValue
	 *            修改数据的字段值
	 */
	private void sendOrderNotify(final Activity activity, final ContentValues contentValues, final String deleteField, final String deleteValue) {
		// The record is stored before any network call, so an order whose notify never gets
		// through stays in the table for checkUnFinishedPurchase; a failure here is only logged
		// and the notify still goes out.
		try {
			MyCardDBManager db = new MyCardDBManager(activity);
			db.tableReplace("Mycard", null, contentValues);
			db.closeDB();
		} catch (Exception e) {
			e.printStackTrace();
		}

		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection connection = null;
				BufferedReader in = null;

				try {
					StringBuffer responseResult = new StringBuffer();
					String params = getUrlParamString(contentValues);

					// notifyUrl is set by checkState, and the query carries only the two fields
					// from getUrlParamString.
					URL serverUrl = new URL(notifyUrl + "?" + params);
					connection = (HttpURLConnection) serverUrl.openConnection();
					connection.setRequestMethod("GET");
					connection.setReadTimeout(10 * 1000);
					connection.setConnectTimeout(10 * 1000);

					String line;
					// Only HTTP 200 counts as an answer; any other status falls into the retry
					// branch below.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						in = new BufferedReader(new InputStreamReader(connection.getInputStream()));// 获取返回的数据
						while ((line = in.readLine()) != null)
							responseResult.append(line);

						AGSTester.printDebug("MyCardHelper -> sendOrderNotify():responseResult = " + responseResult);

						// The body must be exactly "success"; any other text is a final rejection,
						// and in both cases the saved row is deleted so it is not replayed.
						if (responseResult.toString().equals("success")) {
							if (activity != null && deleteField != null && deleteValue != null) {// 补单成功，删除原保存的订单
								MyCardDBManager db = new MyCardDBManager(activity);
								db.tableDelete("Mycard", deleteField + "=?", new String[] { deleteValue });
								db.closeDB();
							}

							if (AGSHelper.onAGSDataSubmitCallback != null) {// 发送订单号给开发者
								ContentValues cv = new ContentValues();
								// The order id comes from shared preferences, written by
								// onActivityResult, not from contentValues.
								cv.put("eglsOrderId", FileUtil.getSPString(activity, "eglsOrderId", ""));
								AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.SUCCESS.ordinal(), cv);
							}

							// A success resets the back-off, so the next failure retries at once.
							notifyResendTime = 0;
						} else {
							if (activity != null && deleteField != null && deleteValue != null) {// 通知游戏开发者失败，删除保存的订单
								MyCardDBManager db = new MyCardDBManager(activity);
								db.tableDelete("Mycard", deleteField + "=?", new String[] { deleteValue });
								db.closeDB();
							}

							if (AGSHelper.onAGSDataSubmitCallback != null) {// 回调游戏开发者
								AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.ERROR.ordinal(), null);
							}
						}
					} else {
						if (AGSHelper.onAGSDataSubmitCallback != null) {
							AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.AGAIN.ordinal(), null);
						}

						// The wait is notifyResendTime × 30 s, taken before the increment. The
						// first retry is immediate, the second waits 30 s, and the wait stops
						// growing at 300 s once the counter reaches 10.
						Thread.sleep(notifyResendTime * 60 * 500);
						// The counter is updated under the helper's lock because several notify
						// threads may fail at the same time.
						synchronized (MyCardHelper.this) {
							if (notifyResendTime < 10)
								notifyResendTime++;
						}

						// Resending calls sendOrderNotify again, which stores the record again and
						// starts a new thread, and it happens only while the helper is still
						// ready.
						if (isReady())// resend this order only
							sendOrderNotify(activity, contentValues, deleteField, deleteValue);
					}
				} catch (Exception e) {
					// Timeouts, I/O errors and a malformed notifyUrl land here and get the same
					// AGAIN callback, back-off and resend as a non-200 status.
					e.printStackTrace();

					if (AGSHelper.onAGSDataSubmitCallback != null) {
						AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.AGAIN.ordinal(), null);
					}

					try {
						Thread.sleep(notifyResendTime * 60 * 500);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
					synchronized (MyCardHelper.this) {
						if (notifyResendTime < 10)
							notifyResendTime++;
					}

					if (isReady())
						sendOrderNotify(activity, contentValues, deleteField, deleteValue);
				} finally {
					if (connection != null)
						connection.disconnect();

					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	/**
	 * 检查当前商品的提交状态
	 * 
	 * @param activity
	 *            游戏所运行的Activity
	 */
	public void checkState(Activity activity) {
		int resultCode = RESULT_INIT_MYCARD_SUCCESS;

		// With MyCard payment switched off, the helper stays not ready, so requestPurchase,
		// onActivityResult and checkUnFinishedPurchase do nothing.
		if (!EglsBase.isMycardPay()) {
			resultCode = RESULT_INIT_MYCARD_WITHOUT_ABLE;
			checkState = false;
		} else {
			// The URL is built before the server index is checked, so it is set even when the
			// helper ends up not ready.
			notifyUrl = "https://" + AGSSystem.getDefaultPassortPolicy(EglsBase.eglsPlatformServer) + "/paycenter/mycard/notify";

			// A negative server index leaves the helper not ready, so no notify is ever sent to
			// this URL.
			if (EglsBase.eglsPlatformServer < 0) {
				resultCode = RESULT_INIT_MYCARD_WITHOUT_NOTIFY_URL;
				checkState = false;
			} else {
				checkState = true;
			}
		}

		AGSTester.printDebug("MyCardHelper -> checkState():resultCode = " + resultCode);
	}

	/**
	 * 检查是否存在未完成的商品订单，用于补单提交
	 * 
	 * @param activity
	 *            游戏所运行的Activity
	 */
	public void checkUnFinishedPurchase(final Activity activity) {
		// Does nothing until checkState has marked the helper ready.
		if (isReady()) {
			AGSTester.printDebug("MyCardHelper -> checkUnFinishedPurchase()");
			new Thread(new Runnable() {
				public void run() {
					try {
						MyCardDBManager db = new MyCardDBManager(activity);
						Cursor cursor = db.tableSelect("Mycard");
						// Each saved row is rebuilt into the same fields that onActivityResult
						// stores, then resent with authCode as the key for deleting it once the
						// server answers.
						if (cursor != null && cursor.moveToFirst())
							while (!cursor.isAfterLast()) {
								ContentValues cv = new ContentValues();
								String authCode = cursor.getString(cursor.getColumnIndex("authCode"));
								cv.put("authCode", authCode);
								cv.put("amount", cursor.getString(cursor.getColumnIndex("amount")));
								cv.put("myCardTradeNo", cursor.getString(cursor.getColumnIndex("myCardTradeNo")));
								cv.put("facTradeSeq", cursor.getString(cursor.getColumnIndex("facTradeSeq")));
								cv.put("currency", cursor.getString(cursor.getColumnIndex("currency")));
								cv.put("myCardType", cursor.getString(cursor.getColumnIndex("myCardType")));
								cv.put("promoCode", cursor.getString(cursor.getColumnIndex("promoCode")));
								cv.put("payResult", cursor.getString(cursor.getColumnIndex("payResult")));
								cv.put("paymentType", cursor.getString(cursor.getColumnIndex("paymentType")));
								cv.put("returnCode", cursor.getString(cursor.getColumnIndex("returnCode")));
								cv.put("returnMsg", cursor.getString(cursor.getColumnIndex("returnMsg")));

								sendOrderNotify(activity, cv, "authCode", authCode);

								// Waits a minute between rows, so n saved orders take about n
								// minutes to replay; this loop runs on its own thread, and each
								// resend starts another.
								Thread.sleep(60 * 1000);// 等待一分钟
								cursor.moveToNext();
							}
						if (cursor != null)
							cursor.close();
						db.closeDB();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * 返回游戏商品是否可以提交
	 * 
	 * @return 是否可以提交
	 */
	public boolean isReady() {
		// True only after checkState found MyCard payment switched on and a non-negative server
		// index.
		return checkState;
	}

	/**
	 * 用于获取Mycard提交的商品信息
	 * 
	 * @param activity
	 *            游戏所运行的Activity
	 * @param requestCode
	 *            请求信息
	 * @param resultCode
	 *            响应信息
	 * @param data
	 *            MyCard返回的商品信息
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (isReady()) {
			// A result with another request code or another result code, or a payload that fails
			// the checks below, ends in the ERROR callback at the bottom.
			if (requestCode == REQUEST_CODE && RESULT_CODE == resultCode) {
				try {
					JSONObject json = new JSONObject(data.getStringExtra(Config.PaySDK_Result));
					// Only a returnCode of "1" together with a payResult of "3" is treated as a
					// paid order to report.
					if ("1".equals(json.optString("returnCode")) && "3".equals(json.optString("payResult"))) {
						// Falls back to the token that requestPurchase saved under myCardAuthCode,
						// or an empty string if none was saved.
						if (authCode == null)// lost with the process: the saved one
							authCode = FileUtil.getSPString(activity, "myCardAuthCode", "");
						String facTradeSeq = json.optString("facTradeSeq");
						if (facTradeSeq == null)
							facTradeSeq = "facTradeSeq";
						// Saved so that sendOrderNotify can pass this order id to the success
						// callback.
						FileUtil.setSPString(activity, "eglsOrderId", facTradeSeq);

						String amount = json.optString("amount");
						if (amount == null)
							amount = "amount";
						// Read from the key myCardTradeNO but stored under myCardTradeNo.
						String myCardTradeNo = json.optString("myCardTradeNO");
						if (myCardTradeNo == null)
							myCardTradeNo = "myCardTradeNo";
						String currency = json.optString("currency");
						if (currency == null)
							currency = "currency";
						String myCardType = json.optString("myCardType");
						if (myCardType == null)
							myCardType = "myCardType";
						String promoCode = json.optString("promoCode");
						if (promoCode == null)
							promoCode = "promoCode";
						String payResult = json.optString("payResult");
						if (payResult == null)
							payResult = "payResult";
						String paymentType = json.optString("paymentType");
						if (paymentType == null)
							paymentType = "paymentType";
						String returnCode = json.optString("returnCode");
						if (returnCode == null)
							returnCode = "returnCode";
						String returnMsg = json.optString("returnMsg");
						if (returnMsg == null)
							returnMsg = "returnMsg";

						try {
							ContentValues cv = new ContentValues();
							cv.put("authCode", authCode);
							cv.put("amount", amount);
							cv.put("myCardTradeNo", myCardTradeNo);
							cv.put("facTradeSeq", facTradeSeq);
							cv.put("currency", currency);
							cv.put("myCardType", myCardType);
							cv.put("promoCode", promoCode);
							cv.put("payResult", payResult);
							cv.put("paymentType", paymentType);
							cv.put("returnCode", returnCode);
							cv.put("returnMsg", returnMsg);

							// authCode is both sent to the server and used as the delete key for
							// the saved row; returning here skips the ERROR callback below.
							sendOrderNotify(activity, cv, "authCode", authCode);
							return;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (AGSHelper.onAGSDataSubmitCallback != null) {
				AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.ERROR.ordinal(), null);
			}
		}
	}

	/**
	 * 提交游戏商品给MyCard
	 * 
	 * @param activity
	 *            游戏所运行的Activity
	 * @param token
	 *            点卡授权码
	 */
	public void requestPurchase(Activity activity, String token) {
		if (isReady()) {
			// Sandbox mode is read from the app meta value EGLS_PAY_IS_SANDBOX and defaults to
			// false.
			boolean isSandbox = AppUtil.getAppMeta(activity).getBoolean("EGLS_PAY_IS_SANDBOX", false);

			// The token is kept both in memory and in shared preferences, so onActivityResult can
			// still find it if the process restarts while the payment screen is open.
			authCode = token;
			FileUtil.setSPString(activity, "myCardAuthCode", token);
			MyCardSDK mycard = new MyCardSDK(activity);
			// The payment result is expected back through onActivityResult, which accepts only
			// REQUEST_CODE.
			mycard.StartPayActivityForResult(isSandbox, new String[] { token });
		}
	}
}
