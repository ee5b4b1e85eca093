/*
 * Runs in-app purchases through the OneStore billing service and reports each paid order to a
 * notify server. checkState reads app metadata and must succeed first, because isReady only
 * returns its flag; initPurchase then binds the service and records billing support.
 * requestPurchase opens the store's purchase screen, onActivityResult hands a good result to
 * consumePurchase, and consumePurchase builds a record that sendOrderNotify saves locally and
 * posts, retrying with growing delays. checkUnFinishedPurchase and checkUnFinishedPurchaseInDB
 * replay purchases the store still lists and records still saved locally, and every step reports
 * through AGSHelper.onAGSDataSubmitCallback as an Action.Step ordinal.
 */
package com.norlavex.socialization.onestore;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.components.AGSSystem;
import com.norlavex.socialization.components.AGSTester;
import com.norlavex.support.base.Action;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FileUtil;
import com.onestore.extern.iap.IInAppPurchaseService;
import com.onestore.iap.api.AppInstaller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OneStoreHelperV5 {

	// 결과 값
	private static final int RESULT_INIT_ONESTORE_SUCCESS = 0; // 성공
	private static final int RESULT_INIT_ONESTORE_WITHOUT_PARAM = 1; // 파라미터 값이 없음
	private static final int RESULT_INIT_ONESTORE_WITHOUT_ABLE = 2; // 연동을 사용 안 함 (EglsBase.isOneStorePay()=false)
	private static final int RESULT_INIT_ONESTORE_WITHOUT_APP = 3;
	private static final int RESULT_INIT_ONESTORE_WITHOUT_NOTIFY_URL = 4; // notifyUrl 값 없음

	/**
	 * Single shared instance; background threads started by the methods below all read and write
	 * the fields of this one object.
	 */
	private static OneStoreHelperV5 instance = null;

	private Activity mActivity = null;

	private IInAppPurchaseService mIInAppPurchaseService = null;
	private ServiceConnection mServiceConnection = null;
	private Intent mIntent = null;
	/**
	 * Starts at 5 but checkState overwrites it with the "iap:api_version" metadata value, and
	 * every service call and the notify query pass it along.
	 */
	private int apiVersion = 5; // OneStore API Version

	/**
	 * Order id of the most recent requestPurchase, also mirrored in shared preferences so
	 * checkUnFinishedPurchase can tell whether a purchase was started; consumePurchase copies it
	 * into each notify record.
	 */
	private String eglsOrderId = "";
	/**
	 * Paging key for getPurchases; it keeps the last value the service returned, so each paging
	 * loop ends with it empty.
	 */
	private String continuationKey;
	// SDK initialize
	private String oneStoreAppId = null;
	private String notifyUrl = null;
	/**
	 * Set true only when checkState passes every check, and isReady returns exactly this flag.
	 */
	private boolean checkState = false;

	private boolean isBillingSupported = false;
	private boolean isUseSandBoxMode = false;
	private boolean isConnected = false;

	/**
	 * Request code of the purchase screen last launched; onActivityResult ignores results with any
	 * other code, and -1 means none launched yet.
	 */
	private int currentRequestCode = -1;
	/**
	 * Retry counter for sendOrderNotify, between 0 and 10, used to size the wait before each
	 * resend and reset to 0 after a successful notify.
	 */
	private int notifyResendTime = 0;
	/**
	 * Product type passed to getProductDetails, getPurchaseIntent and getPurchases.
	 */
	private String productType = "inapp";

	// 판매할 상품 리스트
	private ArrayList<String> productList = null;

	private OneStoreHelperV5() {

	}

	/**
	 * Lazily creates the singleton; synchronized so two threads calling at once still get the same
	 * object.
	 */
	public static synchronized OneStoreHelperV5 getInstance() {
		if (instance == null) {
			instance = new OneStoreHelperV5();
		}
		return instance;
	}

	/**
	 * Asks the service for details of the ids in productList on a new thread and, when
	 * responseCode is 0, replaces productList with the returned detail strings.
	 */
	private void getProductDetails() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (isReady()) {
					Bundle productBundle = new Bundle();
					productBundle.putStringArrayList("productDetailList", productList);

					Bundle result = new Bundle();
					try {
						result = mIInAppPurchaseService.getProductDetails(apiVersion, EglsBase.packageName, productType, productBundle);
					} catch (RemoteException e) {
						e.printStackTrace();
					}

					int responseCode = result.getInt("responseCode");
					if (responseCode != 0) {
						AGSTester.printDebug("OneStoreHelperV5 -> getProductDetails():responseCode = " + responseCode);
						return;
					}

					// Overwrites the requested id list with the detail list from the service, so a
					// later call would send those strings as the request.
					productList = result.getStringArrayList("productDetailList");
					if (productList != null && productList.size() > 0) {
						for (int i = 0; i < productList.size(); i++) {
							AGSTester.printDebug("OneStoreHelperV5 -> getProductDetails():productList[" + i + "] = " + productList.get(i));
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Rebinds the service when setup passed but billing support was never confirmed; mActivity is
	 * only set by a successful checkState, so before that nothing happens.
	 */
	public void onResume() {
		if (isReady() == true && isBillingSupported == false) {
			if (mActivity != null) {
				initPurchase(mActivity);
			}
		}
	}

	/**
	 * Clears the connection flags and unbinds from the application context, matching the context
	 * initPurchase bound with.
	 */
	public void onDestory() {
		if (isReady()) {
			isBillingSupported = false;
			isConnected = false;
			// Unbinds only while both the connection and the service object exist, so a second
			// call or a call after onServiceDisconnected skips unbindService.
			if (mServiceConnection != null && mIInAppPurchaseService != null) {
				AGSTester.printDebug("OneStoreHelperV5 -> onDestory():isConnected = " + isConnected);
				mActivity.getApplicationContext().unbindService(mServiceConnection);
				mServiceConnection = null;
				mIInAppPurchaseService = null;
			}
		}
	}

	/**
	 * Checks in order: the pay switch, a nonzero api version, and a non-empty app id, stopping at
	 * the first failure with its result code. On any failure checkState stays false, which makes
	 * isReady false and turns every guarded method into a no-op.
	 */
	public void checkState(Activity activity) {
		int resultCode = RESULT_INIT_ONESTORE_SUCCESS;
		do {
			// 결제 기능 위해서 확인 필요 SKT
			if (EglsBase.isOneStorePay() == false) {
				resultCode = RESULT_INIT_ONESTORE_WITHOUT_ABLE;
				break;
			}
			// API version
			apiVersion = AppUtil.getAppMeta(activity).getInt("iap:api_version", 0);
			if (apiVersion == 0) {
				resultCode = RESULT_INIT_ONESTORE_WITHOUT_PARAM;
				break;
			}
			// 앱아이디
			oneStoreAppId = AppUtil.getAppMeta(activity).getString("CHANNEL_ONESTORE_APP_ID", "");
			if (TextUtils.isEmpty(oneStoreAppId)) {
				resultCode = RESULT_INIT_ONESTORE_WITHOUT_PARAM;
				break;
			}
		} while (false);
		// 에러 코드
		if (resultCode != RESULT_INIT_ONESTORE_SUCCESS) {
			checkState = false;
			AGSTester.printDebug("OneStoreHelperV5 -> checkState():resultCode = " + resultCode);
			return;
		}
		// The URL is built before the server index is validated, so notifyUrl is already set even
		// when the negative-index check below fails.
		notifyUrl = "https://" + AGSSystem.getDefaultPassortPolicy(EglsBase.eglsPlatformServer) + "/paycenter/tstore/notify";
		if (EglsBase.eglsPlatformServer < 0) {
			checkState = false;
			resultCode = RESULT_INIT_ONESTORE_WITHOUT_NOTIFY_URL;
			AGSTester.printDebug("OneStoreHelperV5 -> checkState():resultCode = " + resultCode);
			return;
		}
		checkState = true;
		// Only a fully successful check stores the activity, which onResume and onDestory rely on.
		mActivity = activity;
		AGSTester.printDebug("OneStoreHelperV5 -> checkState():resultCode = " + resultCode);
	}

	/**
	 * Builds a fresh ServiceConnection, replacing any earlier one, and binds the OneStore purchase
	 * service if the package manager can resolve it; otherwise it asks the store to update or
	 * install.
	 */
	public void initPurchase(final Activity activity) {
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				isConnected = false;
				mIInAppPurchaseService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				isConnected = true;
				mIInAppPurchaseService = IInAppPurchaseService.Stub.asInterface(service);
				new Thread(new Runnable() {
					@Override
					@SuppressWarnings("deprecation")
					public void run() {
						int result;
						try {
							// Billing support is checked on a new thread because
							// onServiceConnected runs on the main thread and this is a remote
							// call. Code 0 enables billing, 11 also launches the store update, and
							// any other code disables it; a RemoteException leaves the flag
							// unchanged.
							result = mIInAppPurchaseService.isBillingSupported(apiVersion, EglsBase.packageName);
							AGSTester.printDebug("ServiceConnection -> onServiceConnected():responseCode = " + result);
							if (result == 0) {
								isBillingSupported = true;
							} else if (result == 11) {
								// 마켓 업데이트 필요
								updateOrInstall(activity);
								isBillingSupported = false;
							} else {
								isBillingSupported = false;
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		};

		mIntent = new Intent();
		mIntent.setComponent(new ComponentName("com.skt.skaf.OA00018282", "com.onestore.extern.iap.InAppPurchaseService"));
		mIntent.setAction("com.onestore.extern.iap.InAppPurchaseService.ACTION");
		// resolveService returning null means the purchase service is not present, so binding is
		// skipped.
		if (activity.getApplicationContext().getPackageManager().resolveService(mIntent, 0) != null) {
			AGSTester.printDebug("OneStoreHelperV5 -> checkState():bind service");
			activity.getApplicationContext().bindService(mIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			AGSTester.printDebug("OneStoreHelperV5 -> checkState():no service");
			isConnected = false;
			mServiceConnection = null;
			updateOrInstall(activity);
		}
	}

	/**
	 * 상품 구매 실행을 요청합니다.
	 */
	public void requestPurchase(final Activity activity, final String orderId, final String productName, final String productId, final int gameRequestCode) {
		if (isReady()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (mIInAppPurchaseService != null) {
						// The order id is saved both in memory and in shared preferences before
						// the intent is requested, so a later checkUnFinishedPurchase still sees
						// it after a restart.
						eglsOrderId = orderId; // 원스토어 주문 요청시, EGLS 주문
												// 아이디 활용
						FileUtil.setSPString(activity, "eglsOrderId", orderId);
						Bundle purchaseIntentBundle = new Bundle();
						try {
							purchaseIntentBundle = mIInAppPurchaseService.getPurchaseIntent(apiVersion, EglsBase.packageName, productId, productName, productType, orderId);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						AGSTester.printDebug("OneStoreHelperV5 -> requestPurchase():result = " + purchaseIntentBundle);
						int responseCode = purchaseIntentBundle.getInt("responseCode");
						AGSTester.printDebug("OneStoreHelperV5 -> requestPurchase():responseCode = " + responseCode);
						// Code 0 launches the store's purchase screen; 11 and a missing service
						// report CANCEL, and any other code reports ERROR_RESPONSE_CODE.
						if (responseCode == 0) {
							Intent purchaseIntent = purchaseIntentBundle.getParcelable("purchaseIntent");
							// Remembered so onActivityResult can pick out the result of this
							// launch.
							currentRequestCode = gameRequestCode;
							activity.startActivityForResult(purchaseIntent, gameRequestCode);
						} else if (responseCode == 11) {
							if (AGSHelper.onAGSDataSubmitCallback != null) {
								AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.CANCEL.ordinal(), null);
							}
						} else {
							if (AGSHelper.onAGSDataSubmitCallback != null) {
								AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.ERROR_RESPONSE_CODE.ordinal(), null);
							}
						}
					} else {
						if (AGSHelper.onAGSDataSubmitCallback != null) {
							AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.CANCEL.ordinal(), null);
						}
					}
				}
			}).start();
		} else {
			// Not ready means checkState never succeeded, so no thread is started.
			if (AGSHelper.onAGSDataSubmitCallback != null) {
				AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.ERROR_NOT_READY.ordinal(), null);
			}
		}
	}

	/**
	 * For a matching request code, RESULT_OK with responseCode 0 parses purchaseData and consumes
	 * it; 1 or 11 report CANCEL; other response codes send no callback; a result other than
	 * RESULT_OK reports ERROR_ACTIVITY_NOT_RESULT_OK.
	 */
	public void onActivityResult(final Activity activity, int gameRequestCode, int resultCode, Intent data) {
		if (gameRequestCode == currentRequestCode) { // 구매 요청 코드와 응답 요청 코드가 동일한지 확인
			AGSTester.printDebug("OneStoreHelperV5 -> onActivityResult():requestCode = " + gameRequestCode);
			AGSTester.printDebug("OneStoreHelperV5 -> onActivityResult():resultCode = " + resultCode);
			if (resultCode == Activity.RESULT_OK) {
				int responseCode = data.getIntExtra("responseCode", -1);
				AGSTester.printDebug("OneStoreHelperV5 -> onActivityResult():responseCode = " + responseCode);
				if (responseCode == 0) {
					String purchaseDataString = data.getStringExtra("purchaseData");
					String signature = data.getStringExtra("purchaseSignature");
					JSONObject purchaseData = null;
					try {
						purchaseData = new JSONObject(purchaseDataString);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Missing or malformed purchase JSON leaves purchaseData null, reported as
					// ERROR_ACTIVITY_RESULT_DATA_NULL instead of being consumed.
					if (purchaseData == null) {
						if (AGSHelper.onAGSDataSubmitCallback != null) {
							AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.ERROR_ACTIVITY_RESULT_DATA_NULL.ordinal(), null);
						}
						return;
					}
					consumePurchase(activity, purchaseData, signature);
				} else if (responseCode == 1 || responseCode == 11) {
					if (AGSHelper.onAGSDataSubmitCallback != null) {
						AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.CANCEL.ordinal(), null);
					}
				}
			} else {
				if (AGSHelper.onAGSDataSubmitCallback != null) {
					AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.ERROR_ACTIVITY_NOT_RESULT_OK.ordinal(), null);
				}
			}
		}
	}

	/**
	 * 상품을 소비합니다.
	 */
	public void consumePurchase(final Activity activity, final JSONObject purchaseDataJson, final String signature) {
		// Consumes the purchase by its purchaseId on a new thread, then hands a record to
		// sendOrderNotify; nothing runs when isReady is false.
		if (isReady()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The store's own "orderId" becomes the txid key; the game order id comes from
					// eglsOrderId instead.
					String txId = purchaseDataJson.optString("orderId");
					String time = purchaseDataJson.optString("purchaseTime");
					String purchaseId = purchaseDataJson.optString("purchaseId");
					Bundle consumeResult = new Bundle();
					try {
						consumeResult = mIInAppPurchaseService.consumePurchase(apiVersion, EglsBase.packageName, purchaseId);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					// The -1 default makes a failed remote call stop here. Codes 0 and 8 both
					// continue to the notify, so a purchase the service reports with code 8 is
					// still reported to the server.
					int responseCode = consumeResult.getInt("responseCode", -1);
					if (responseCode != 0 && responseCode != 8) {
						AGSTester.printDebug("OneStoreHelperV5 -> consumePurchase():responseCode = " + responseCode);
						return;
					}
					isUseSandBoxMode = AppUtil.getAppMeta(activity).getBoolean("EGLS_PAY_IS_SANDBOX", false);
					ContentValues valuesDB = new ContentValues();
					valuesDB.put("txid", txId);
					valuesDB.put("receipt", "unknown");
					valuesDB.put("time", time);
					// Uses the order id of the latest requestPurchase, not one taken from this
					// purchase's data.
					valuesDB.put("orderId", eglsOrderId);
					valuesDB.put("appId", oneStoreAppId);
					valuesDB.put("sandbox", isUseSandBoxMode);
					valuesDB.put("purchaseData", purchaseDataJson.toString());

					// The txid column and value tell sendOrderNotify which saved row to delete
					// once the server answers.
					sendOrderNotify(activity, valuesDB, "txid", txId);
				}
			}).start();
		}
	}

	/**
	 * 구매한 내역을 가져와 현재 처리되지 않은 결제내역을 검사합니다.
	 */
	public void checkUnFinishedPurchase(final Activity activity) {
		// Replays purchases the store still lists, then always moves on to the locally saved
		// records; with no saved order id it goes straight to the saved records.
		if (isReady()) {
			AGSTester.printDebug("OneStoreHelperV5 -> checkUnFinishedPurchase()");
			new Thread(new Runnable() {
				@Override
				public void run() {
					eglsOrderId = FileUtil.getSPString(activity, "eglsOrderId", "");
					if (TextUtils.isEmpty(eglsOrderId)) {
						checkUnFinishedPurchaseInDB(activity);
						return;
					}
					// Calls getPurchases again with each returned continuationKey until one comes
					// back empty, and then consumes the purchases listed in that last response.
					while (true) {
						Bundle result = new Bundle();
						try {
							if (mIInAppPurchaseService == null) {
								return;
							}
							result = mIInAppPurchaseService.getPurchases(apiVersion, EglsBase.packageName, productType, continuationKey);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						int responseCode = result.getInt("responseCode");
						if (responseCode != 0) {
							AGSTester.printDebug("OneStoreHelperV5 -> checkUnFinishedPurchase():responseCode = " + responseCode);
							return;
						}
						ArrayList<String> purchaseDataList = result.getStringArrayList("purchaseDetailList");
						ArrayList<String> signatureList = result.getStringArrayList("purchaseSignatureList");
						continuationKey = result.getString("continuationKey");
						if (TextUtils.isEmpty(continuationKey)) {
							// purchaseDetailList and purchaseSignatureList are read by the same
							// index, so entry i of one belongs to entry i of the other.
							for (int i = 0; i < purchaseDataList.size(); i++) {
								String purchaseData = purchaseDataList.get(i);
								String signature = signatureList.get(i);
								JSONObject purchaseData_json = null;
								try {
									purchaseData_json = new JSONObject(purchaseData);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								if (purchaseData_json != null) {
									consumePurchase(activity, purchaseData_json, signature);
								}
							}
							break;
						}
					}
					checkUnFinishedPurchaseInDB(activity);
				}
			}).start();
		}
	}

	/**
	 * Re-sends every row of the OneStore table one after another on a single background thread,
	 * then closes the cursor and database.
	 */
	private void checkUnFinishedPurchaseInDB(final Activity activity) {
		AGSTester.printDebug("OneStoreHelperV5 -> checkUnFinishedPurchaseInDB()");
		new Thread(new Runnable() {

			@Override
			public void run() {
				OneStoreDBManager dbManager = new OneStoreDBManager(activity);
				Cursor cursor = dbManager.tableSelect("OneStore");
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						while (cursor == null || !cursor.isAfterLast()) {
							String txId = cursor.getString(cursor.getColumnIndex("txid"));
							String receipt = cursor.getString(cursor.getColumnIndex("receipt"));
							String time = cursor.getString(cursor.getColumnIndex("time"));
							String orderId = cursor.getString(cursor.getColumnIndex("orderId"));
							String appId = cursor.getString(cursor.getColumnIndex("appId"));
							String sandbox = cursor.getString(cursor.getColumnIndex("sandbox"));
							String purchaseData = cursor.getString(cursor.getColumnIndex("purchaseData"));
							ContentValues values = new ContentValues();
							values.put("txid", txId);
							values.put("receipt", receipt);
							values.put("time", time);
							values.put("orderId", orderId);
							values.put("appId", appId);
							values.put("sandbox", sandbox);
							values.put("purchaseData", purchaseData);
							// Each resend saves the row again and deletes it only after a final
							// server answer, so rows with no final answer stay for the next
							// replay.
							sendOrderNotify(activity, values, "txid", txId);
							try {
								// notify spliting 1min
								Thread.sleep(60000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							cursor.moveToNext();
						}
					}
				}
				if (cursor != null) {
					cursor.close();
				}
				dbManager.closeDB();
			}
		}).start();
	}

	/**
	 * Builds the form string from three values, e.g. sandbox true, apiVersion 5 and purchaseData
	 * {"a":1} give sandbox=true&apiVersion=5&purchaseData=%7B%22a%22%3A1%7D. A missing sandbox or
	 * purchaseData key throws inside the try, leaving only the parts appended before it.
	 */
	private String getUrlParamString(ContentValues contentValues) {
		StringBuffer sb = new StringBuffer();
		if (contentValues != null && contentValues.size() > 0) {
			try {
				sb.append("sandbox" + "=" + URLEncoder.encode(contentValues.get("sandbox").toString(), "utf-8") + "&");
				sb.append("apiVersion" + "=" + apiVersion + "&");
				sb.append("purchaseData" + "=" + URLEncoder.encode(contentValues.get("purchaseData").toString(), "utf-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Saves the record locally before posting, then posts on a new thread. HTTP 200 with body
	 * "success", or a non-empty body contained in the txid, deletes the saved row and reports
	 * SUCCESS with the game order id. Any other 200 body deletes the row and reports ERROR_NOTIFY
	 * with the full record.
	 */
	private void sendOrderNotify(final Activity activity, final ContentValues contentValues, final String field, final String value) {
		try {
			OneStoreDBManager dbManager = new OneStoreDBManager(activity);
			dbManager.tableReplace("OneStore", null, contentValues);
			dbManager.closeDB();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// With no notify URL the record is only saved, left for a later database replay.
		if (notifyUrl != null && notifyUrl.length() > 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					StringBuffer responseResult = new StringBuffer();
					HttpURLConnection httpconnection = null;
					BufferedReader bufferedReader = null;
					PrintWriter printwriter = null;
					// The same encoded string goes both into the URL query and into the POST body.
					String urlParamString = getUrlParamString(contentValues);
					try {
						AGSTester.printDebug("OneStoreHelperV5 -> sendOrderNotify():oneStoreNotifyUrl = " + notifyUrl + "?" + urlParamString);
						httpconnection = (HttpURLConnection) (new URL(notifyUrl + "?" + urlParamString).openConnection());
						httpconnection.setDoOutput(true);
						httpconnection.setDoInput(true);
						httpconnection.setRequestMethod("POST");
						httpconnection.setReadTimeout(10000);
						httpconnection.setConnectTimeout(10000);
						printwriter = new PrintWriter(httpconnection.getOutputStream());
						printwriter.print(urlParamString);
						printwriter.flush();
						int responseCode = httpconnection.getResponseCode();
						// A non-200 status reports AGAIN, waits, then calls sendOrderNotify again
						// for this record; this resend only happens while a callback is
						// registered.
						if (responseCode != HttpURLConnection.HTTP_OK) { // 请求失败时重新通知
							if (AGSHelper.onAGSDataSubmitCallback != null) {
								if (AGSHelper.onAGSDataSubmitCallback != null) {
									AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.AGAIN.ordinal(), null);
								}
								// The wait uses the count before it grows: 0 waits 0 ms, 1 waits
								// 30000 ms, and at the cap of 10 it waits 300000 ms.
								Thread.sleep(notifyResendTime * 60 * 500);
								synchronized (OneStoreHelperV5.this) {
									if (notifyResendTime < 10) {
										notifyResendTime++;
									}
								}
								sendOrderNotify(activity, contentValues, field, value); // this order only
							}
						} else {
							bufferedReader = new BufferedReader(new InputStreamReader(httpconnection.getInputStream()));
							String inputLine = null;
							while (((inputLine = bufferedReader.readLine()) != null)) {
								responseResult.append(inputLine);
							}
							AGSTester.printDebug("OneStoreHelperV5 -> sendOrderNotify():responseResult = " + responseResult.toString());
							// success notify
							if (responseResult.toString().equals("success")) {
								if (activity != null && field != null && value != null) {
									OneStoreDBManager dbManager = new OneStoreDBManager(activity);
									dbManager.tableDelete("OneStore", field + "=?", new String[] { value });
									dbManager.closeDB();
								}
								if (AGSHelper.onAGSDataSubmitCallback != null) {
									ContentValues values = new ContentValues();
									values.put("eglsOrderId", contentValues.getAsString("orderId"));
									AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.SUCCESS.ordinal(), values);
								}
								notifyResendTime = 0;
							} else {
								// fail notify
								if (responseResult.length() == 0 || !contentValues.getAsString("txid").contains(responseResult.toString())) {
									if (activity != null && field != null && value != null) {
										OneStoreDBManager dbManager = new OneStoreDBManager(activity);
										dbManager.tableDelete("OneStore", field + "=?", new String[] { value });
										dbManager.closeDB();
									}
									if (AGSHelper.onAGSDataSubmitCallback != null) {
										AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.ERROR_NOTIFY.ordinal(), contentValues);
									}
								} else { // response contained in txid, treated as success
									// Handled like the "success" body: row deleted, SUCCESS sent
									// and the retry counter reset.
									if (activity != null && field != null && value != null) {
										OneStoreDBManager dbManager = new OneStoreDBManager(activity);
										dbManager.tableDelete("OneStore", field + "=?", new String[] { value });
										dbManager.closeDB();
									}
									if (AGSHelper.onAGSDataSubmitCallback != null) {
										ContentValues values = new ContentValues();
										values.put("eglsOrderId", contentValues.getAsString("orderId"));
										AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.SUCCESS.ordinal(), values);
									}
									notifyResendTime = 0;
								}
							}
						}
					} catch (Exception e) {
						// Any exception, such as a timeout after the 10-second limits, reports
						// AGAIN and retries with the same growing wait, whether or not a callback
						// is registered.
						if (AGSHelper.onAGSDataSubmitCallback != null) {
							AGSHelper.onAGSDataSubmitCallback.onDataSubmit(Action.Step.AGAIN.ordinal(), null);
						}
						try {
							Thread.sleep(notifyResendTime * 60 * 500);
						} catch (InterruptedException ie) {
							ie.printStackTrace();
						}
						synchronized (OneStoreHelperV5.this) {
							if (notifyResendTime < 10) {
								notifyResendTime++;
							}
						}
						// Each retry saves the record again and starts a new thread, so this
						// thread ends after the retry is launched.
						sendOrderNotify(activity, contentValues, field, value);
					} finally {
						httpconnection.disconnect();
						try {
							if (printwriter != null) {
								printwriter.close();
							}
							if (bufferedReader != null) {
								bufferedReader.close();
							}
						} catch (IOException ex) {
							AGSTester.printDebug("OneStoreHelperV5 -> sendOrderNotify():ex = " + ex.getMessage());
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Posted to the UI thread because callers reach it from binder and worker threads.
	 */
	public void updateOrInstall(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppInstaller.updateOrInstall(activity);
			}
		});
	}

	/**
	 * 외부 인앱연동 서비스 객체를 반환합니다.
	 * @return 외부 인앱연동 서비스 객체
	 */
	public IInAppPurchaseService getIInAppPurchaseService() {
		// Null before the service connects, after onServiceDisconnected, and after onDestory.
		return mIInAppPurchaseService;
	}

	/**
	 * Reflects only checkState's result, not whether the service is bound or billing is supported.
	 */
	public boolean isReady() {
		return checkState;
	}

}
