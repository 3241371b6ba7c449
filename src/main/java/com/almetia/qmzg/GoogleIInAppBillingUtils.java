/*
 * Wraps Google Play in-app billing through IabHelper as a lazily created singleton and reports
 * every purchase outcome to native game code as a JSON string via GameSdkJniCallback. The first
 * init builds the helper and starts asynchronous setup, which queries owned purchases into
 * inventory_list; later init calls only re-filter that list for a new zone/user. startPay launches
 * the purchase flow with the zone/user string as developer payload, and the purchase listener
 * reports success. The game then calls payend to consume the current order, and the consume
 * listener removes it and chains consumption of the next pending purchase. Billing requests are
 * posted to the UI thread and follow-ups to the GL thread.
 */
package com.almetia.qmzg;

import android.content.Intent;
import android.util.Log;

import com.googlesdk.iab.util.IabHelper;
import com.googlesdk.iab.util.IabResult;
import com.googlesdk.iab.util.Inventory;
import com.googlesdk.iab.util.Purchase;
import com.sdk.GameSdkJniCallback;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIInAppBillingUtils {

    /**
     * Created on the first getInstance call and kept in a static field, so every caller shares one
     * helper and one set of lists.
     */
    private static GoogleIInAppBillingUtils googleIInAppBillingUtils = null;
    private final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAn51LeOrCF4rj1Zp9a0s2qTJvYBzjQcqrBMDLplh/C5v0yGt9O46oqw6YJqljCUjA3fXEhvptLZc+FTeONr+/FaA2L+y/E8cneg32AOq8hCH/UzQbAhbRmMeJcmWXNkTqNJNXUcaYs9V5LMltovOWaQgtVjvmcIjOZXNOzxm/ibB6UfzuyWjqOAgtnXgUgI0wEyFPIq9NBx5SljT2t0Gf0bdXaF/tmyZWSlFy8ZpmF8gFmmK8PcBch9PU42JjJD9LwF9R4grZR0GFQAAXlPFnrmjNgDazH9bkImBE66xYbnkg4vGo7Pq74sg5j0+wR3I91G//MH/4v1407qGfLARFSwIDAQAB";
    /**
     * Every owned purchase found by the inventory query or completed by the purchase flow, for all
     * zone/users alike.
     */
    public static Vector<Purchase> inventory_list = new Vector<Purchase>();
    /**
     * Subset of inventory_list for the current zone/user: entries whose developer payload equals
     * strCurZoneUserId, plus any "com.shengqu.ddmh.pre" entry whatever its payload.
     */
    public static Vector<Purchase> curInventory_list = new Vector<Purchase>();
    private final String productName_Array[] = {
            "monthly01",
            "monthly02",
            "80Gold",
            "240Gold",
            "400Gold",
            "800Gold",
            "1600Gold",
            "4000Gold",
            "8000Gold",
            "pack01",
            "pack02",
            "pack03",
            "pack04",
            "pack05",
            "new01",
            "new02",
			"Gold equip01",
            "Gold equip02", 
            "Quench Weapon01",
            "Quench Weapon02"


    };
    /**
     * Position is the product number: startPay takes a 1-based index and paySuccess reports
     * position + 1, so index 3 selects and reports the third entry. The last entry, the pre SKU,
     * is special throughout: it matches any developer payload and its order id is replaced by the
     * SKU string.
     */
    private final String productID_Array[] = {
            "com.shengqu.ddmh.monthly1",
            "com.shengqu.ddmh.monthly2",
            "com.shengqu.ddmh.0.99",
            "com.shengqu.ddmh.2.99",
            "com.shengqu.ddmh.4.99",
            "com.shengqu.ddmh.9.99",
            "com.shengqu.ddmh.19.99",
            "com.shengqu.ddmh.49.99",
            "com.shengqu.ddmh.99.99",
            "com.shengqu.ddmh.pack01",
            "com.shengqu.ddmh.pack02",
            "com.shengqu.ddmh.pack03",
            "com.shengqu.ddmh.pack04",
            "com.shengqu.ddmh.pack05",
            "com.shengqu.ddmh.newbie01",
            "com.shengqu.ddmh.newbie02",
			"com.shengqu.ddmh.goldequip01",
            "com.shengqu.ddmh.goldequip02", 
            "com.shengqu.ddmh.qweapon01",
            "com.shengqu.ddmh.qweapon02",
			"com.shengqu.ddmh.pre",

    };
    private final String productPrice_Array[] = {
            "4.99",
            "8.99",
            "0.99",
            "2.99",
            "4.99",
            "9.99",
            "16.99",
            "49.99",
            "99.99",
            "0.99",
            "3.99",
            "5.99",
            "11.99",
            "22.99",
            "0.99",
            "4.99",
            "11.99",
            "18.99",
            "11.99",
            "33.99"
    };

    private final String strPayChannel = "google";
    public IabHelper mHelper = null;
    private String TAG = "GPIInAppBilling";
    /**
     * Order id of the purchase to consume next; set by paySuccess and the listeners, and reset to
     * empty after a successful consume. For the pre SKU it holds the SKU string, which
     * ConsumeOrder still matches through the SKU check.
     */
    private String mCurOrderId = "";
    /**
     * Used by ConsumeOrder to find the purchase when mCurOrderId is empty.
     */
    private String mCurPurchaseToken = "";
    /**
     * Zero-based index into productID_Array of the last reported purchase, or -1 when none is
     * pending or the SKU was not found.
     */
    private int nCurProductIndex = -1;
    /**
     * Zone and user joined as "zone_user", e.g. zone 3 and user 42 give "3_42"; sent as developer
     * payload and compared against it to filter owned purchases.
     */
    private String strCurZoneUserId = "";
    /**
     * Request code for launchPurchaseFlow; handleActivityResult uses it to recognise the result of
     * that flow.
     */
    private final int RC_REQUEST = 10001;

    /**
     * Set to false when setup fails; startPay then reports "service error" and ConsumeOrder does
     * nothing.
     */
    private boolean isInitSuccess = true;

    /**
     * Null until the first init; once set, later init calls skip helper creation.
     */
    private AppActivity mActivity = null;

    private GoogleIInAppBillingUtils() {

    }

    public static GoogleIInAppBillingUtils getInstance() {
        if (googleIInAppBillingUtils == null) {
            googleIInAppBillingUtils = new GoogleIInAppBillingUtils();
        }
        return googleIInAppBillingUtils;
    }

    /**
     * Must run before startPay or payend, which both use mActivity and mHelper. The first call
     * stores the activity, builds the helper and starts setup; later calls only update the
     * zone/user and re-report the first owned purchase that matches it.
     */
    public void init(AppActivity in_activity, int nZoneId, int nUserId) {
        if (mActivity != null) {
            strCurZoneUserId = nZoneId + "_" + nUserId;
            // The helper is null after onDestory, so init then only records the zone/user.
            if (mHelper == null) {
                return;
            } else if (isInitSuccess) {
                // Re-select the owned purchases belonging to the current zone/user
                Log.d(TAG, "queryInventory. list." + inventory_list);
                if (inventory_list.size() > 0) {
                    curInventory_list.clear();
                    for (int i = 0; i < inventory_list.size(); i++) {
                        String devPayLoad = inventory_list.elementAt(i).getDeveloperPayload();
                        String skuId = inventory_list.elementAt(i).getSku();
                        // A purchase belongs to this zone/user when its payload equals
                        // "zone_user"; the pre SKU is taken whatever its payload.
                        if (devPayLoad.equals(strCurZoneUserId) || skuId.equals("com.shengqu.ddmh.pre")) {
                            Log.e(TAG, "zoneId " + devPayLoad + "strCurZoneUserId" + strCurZoneUserId);
                            curInventory_list.addElement(inventory_list.elementAt(i));
                        }
                    }

                    if (curInventory_list.size() > 0) {
                        mCurOrderId = curInventory_list.elementAt(0).getOrderId();
                        mCurPurchaseToken = curInventory_list.elementAt(0).getToken();

                        if (inventory_list.elementAt(0).getSku().equals("com.shengqu.ddmh.pre")) {
                            mCurOrderId = "com.shengqu.ddmh.pre";
                        }

                        // Only the first pending purchase is reported; the rest are consumed one
                        // after another by the consume listener.
                        paySuccess(curInventory_list.elementAt(0));
                    }
                }
            }

            return;
        }
        mActivity = in_activity;
        strCurZoneUserId = nZoneId + "_" + nUserId;
        // IabHelper uses this public key to check purchase signatures.
        mHelper = new IabHelper(mActivity, base64EncodedPublicKey.trim());
        if (mHelper == null) {
            return;
        }

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // Leaves isInitSuccess false, so later purchases fail at once with "service
                // error".
                if (!result.isSuccess()) {
                    Log.d(TAG, "Setup fail.");
                    isInitSuccess = false;
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                    Log.d(TAG, "Setup fail.");
                    isInitSuccess = false;
                    return;
                }

                Log.d(TAG, "Setup success.");
                // Setup succeeded, so restore purchases that are owned but not yet consumed.
                queryInventory();

            }
        });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after queryInventory; looks up each known SKU in the result, adds owned ones to
        // inventory_list, then filters for the current zone/user as init does.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.e(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                Log.e(TAG, "Failed to query inventory: " + result);
                return;
            }

            // Only SKUs listed in productID_Array are looked up, in array order, so purchases of
            // any other SKU are never seen here.
            for (int i = 0; i < productID_Array.length; i++) {
                Purchase temp = inventory.getPurchase(productID_Array[i].trim());

                if (temp != null) {
                    inventory_list.addElement(temp);
                }
            }

            Log.d(TAG, "queryInventory. list." + inventory_list);
            if (inventory_list.size() > 0) {
                curInventory_list.clear();
                for (int i = 0; i < inventory_list.size(); i++) {
                    String devPayLoad = inventory_list.elementAt(i).getDeveloperPayload();
                    String skuId = inventory_list.elementAt(i).getSku();
                    Log.e(TAG, "zoneId " + devPayLoad + "strCurZoneUserId" + strCurZoneUserId);
                    if (devPayLoad.equals(strCurZoneUserId) || skuId.equals("com.shengqu.ddmh.pre")) {
                        curInventory_list.addElement(inventory_list.elementAt(i));
                    }
                }

                if (curInventory_list.size() > 0) {
                    mCurOrderId = curInventory_list.elementAt(0).getOrderId();
                    mCurPurchaseToken = curInventory_list.elementAt(0).getToken();

                    if (inventory_list.elementAt(0).getSku().equals("com.shengqu.ddmh.pre")) {
                        mCurOrderId = "com.shengqu.ddmh.pre";
                    }

                    // Reported as if newly bought, so the game can credit a purchase left
                    // unconsumed in an earlier session.
                    paySuccess(curInventory_list.elementAt(0));
                }
            }
        }
    };


    /**
     * If another async billing operation is still running, the exception is only printed and no
     * query is made.
     */
    public void queryInventory() {
        Log.e(TAG, "Query inventory start");
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }


    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                // On success, removes the consumed purchase from both lists, clears the current
                // order and then consumes the next pending purchase on the GL thread; on failure,
                // reports a failed payment.
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

                    if (result.isSuccess()) {
                        Log.d(TAG, "Consumption successful. Provisioning.");
                        Log.d(TAG, "Consumption successful. list." + inventory_list);
                        for (int i = 0; i < inventory_list.size(); i++) {
                            if (purchase.getOrderId().equals(inventory_list.elementAt(i).getOrderId())
                                    || inventory_list.elementAt(i).getSku().equals("com.shengqu.ddmh.pre")
                                    ) {
                                // The break means at most one entry leaves inventory_list per
                                // consume.
                                inventory_list.remove(i);
                                mCurOrderId = "";
                                mCurPurchaseToken = "";
                                if (nCurProductIndex >= 0) {
                                    nCurProductIndex = -1;
                                }
                                Log.d(TAG, "Consumption successful. Removeing."
                                        + "mCurOrderId:" + mCurOrderId);

                                break;
                            }
                        }

                        for (int i = 0; i < curInventory_list.size(); i++) {
                            if (purchase.getOrderId().equals(curInventory_list.elementAt(i).getOrderId())
                                    || curInventory_list.elementAt(i).getSku().equals("com.shengqu.ddmh.pre")
                                    ) {
                                curInventory_list.remove(i);
                            }
                        }

                        // Consume the next pending purchase of the current zone, if any
                        mActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // Consuming the head of curInventory_list makes the next listener
                                // call move on to the following entry, until the list is empty.
                                if (curInventory_list.size() > 0) {
                                    String devPayLoad = curInventory_list.elementAt(0).getDeveloperPayload();
                                    String skuId = curInventory_list.elementAt(0).getSku();
                                    Log.e(TAG, "zoneId " + devPayLoad + "strCurZoneUserId" + strCurZoneUserId);
                                    if (devPayLoad.equals(strCurZoneUserId) || skuId.equals("com.shengqu.ddmh.pre")) {
                                        mCurOrderId = curInventory_list.elementAt(0).getOrderId();
                                        mCurPurchaseToken = curInventory_list.elementAt(0).getToken();

                                        if (skuId.equals("com.shengqu.ddmh.pre")) {
                                            mCurOrderId = "com.shengqu.ddmh.pre";
                                        }

                                        ConsumeOrder(mCurOrderId);
                                    }
                                }
                            }
                        });


                    } else {
                        Log.d(TAG, "Error while consuming: " + result);
                        // Reported with an empty reason string.
                        payFailed("");
                    }
                }
            };

    /**
     * Finds the purchase to consume in curInventory_list, by order id (the pre SKU also matches)
     * or, when the id is empty, by mCurPurchaseToken, and posts consumeAsync for the first match
     * to the UI thread. Nothing happens if setup failed or no entry matches.
     */
    private void ConsumeOrder(String orderId) {
        if (!isInitSuccess) return;
        if (orderId != "") {
            for (int i = 0; i < curInventory_list.size(); i++) {
                if (orderId.equals(curInventory_list.elementAt(i).getOrderId())
                        || curInventory_list.elementAt(i).getSku().equals("com.shengqu.ddmh.pre")) {
                    // A final copy of the loop index so the Runnable can read the entry later on
                    // the UI thread.
                    final int index = i;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "send to google cosume request");
                            try {
                                mHelper.consumeAsync(curInventory_list.elementAt(index), mConsumeFinishedListener);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                }
            }
        } else if (mCurPurchaseToken != "") {
            // Fallback when there is no order id: match the stored purchase token.
            for (int i = 0; i < curInventory_list.size(); i++) {
                if (mCurPurchaseToken.equals(curInventory_list.elementAt(i).getToken())) {
                    final int index = i;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "send to google cosume request");
                            try {
                                mHelper.consumeAsync(curInventory_list.elementAt(index), mConsumeFinishedListener);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * Maps the SKU to its 1-based position, e.g. the entry at index 2 gives "3"; an unknown SKU
     * gives an empty productId and index -1. Sends ret 0 with the signed purchase JSON and records
     * the order so that payend consumes this purchase.
     */
    private void paySuccess(final Purchase purchase) {
        JSONObject res = new JSONObject();
        String sGameProductId = "";
        int i = 0;
        for (i = 0; i < productID_Array.length; i++) {
            if (purchase.getSku().equals(productID_Array[i])) {
                sGameProductId = "" + (i + 1);
                break;
            }
        }
        // The loop ran past the end without a match.
        if (i >= productID_Array.length) {
            i = -1;
        }

        Log.d(TAG, "paySuccess." + sGameProductId);

        try {
            res.put("ret", 0);
            res.put("originalJson", purchase.getOriginalJson());
            res.put("signature", purchase.getSignature());
            res.put("productId", sGameProductId);
            res.put("payChannel", 2);
            res.put("payCountry", 3);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        Log.d(TAG, "paySuccess." + res.toString());
        mCurOrderId = purchase.getOrderId();
        // The purchase is not consumed here; consumption waits for payend.
        mCurPurchaseToken = purchase.getToken();

        if (purchase.getSku().equals("com.shengqu.ddmh.pre")) {
            mCurOrderId = "com.shengqu.ddmh.pre";
        }

        nCurProductIndex = i;

        GameSdkJniCallback.nativePurchasedResult(res.toString());
    }

    /**
     * Sends ret 1 with the reason through the same native callback as paySuccess.
     */
    private void payFailed(String strReason) {
        JSONObject res = new JSONObject();
        try {
            res.put("ret", 1);
            res.put("reason", strReason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GameSdkJniCallback.nativePurchasedResult(res.toString());
    }

    /**
     * Consumes the purchase recorded by the last paySuccess or consume step; with an empty order
     * id ConsumeOrder falls back to the token.
     */
    public void payend() {
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "payend"+mCurOrderId);
                ConsumeOrder(mCurOrderId);
            }
        });
    }

    /**
     * Expects JSON with a 1-based product index, zoneId and userId; every failure is reported
     * through payFailed, not thrown.
     */
    public void startPay(String params) {

        if (!isInitSuccess) {
            payFailed("service error");
            return;
        }
        int index = -1;
        int nZoneId = -1;
        int nUserId = -1;

        try {
            JSONObject jsonObject = new JSONObject(params);
            jsonObject.optString("extraData");
            // optInt gives 0 for a missing key, so a missing index becomes -1 and is rejected
            // below, as is unparseable JSON.
            index = jsonObject.optInt("index");
            index = index - 1;
            nZoneId = jsonObject.optInt("zoneId");
            nUserId = jsonObject.optInt("userId");
        } catch (JSONException e) {
            e.printStackTrace();
            index = -1;
        }

        if (index == -1) {
            Log.i(TAG, "商品id错误");
            payFailed("productId unavailable");
            return;
        }

        final String payProductID = productID_Array[index];
        Log.i(TAG, payProductID);


        // Refuse a product that is still unconsumed for the same zone/user
        String curZoneUserId = nZoneId + "_" + nUserId;
        // Only checked when the zone/user is unchanged, because curInventory_list holds purchases
        // for strCurZoneUserId alone.
        if (curZoneUserId.equals(strCurZoneUserId)) {
            // E.g. the same zone/user still owns pack01 unconsumed, so buying it again is refused.
            for (int i = 0; i < curInventory_list.size(); i++) {
                if (payProductID.equals(curInventory_list.elementAt(i).getSku())) {
                    Log.i(TAG, "订单已拥有++");
                    payFailed("already have order");
                    return;
                }
            }
        }

        // Updated before the flow so the payload and later filters use the new zone/user.
        strCurZoneUserId = curZoneUserId;
        final String extraInfo = strCurZoneUserId;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("", "向google发送消费请求。。");
                try {
                    // extraInfo becomes the developer payload, which the inventory filters compare
                    // against strCurZoneUserId.
                    mHelper.launchPurchaseFlow(mActivity, payProductID, RC_REQUEST,
                            mPurchaseFinishedListener, extraInfo);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                    payFailed("error");
                }

            }
        });

    }

    /**
     * Must be forwarded from the activity so the purchase flow can finish; ignored after
     * onDestory.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper != null) mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds a successful purchase to both lists and reports it; any failure, including a cancelled
     * flow, is reported as "Error purchasing".
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + info);

            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                payFailed("Error purchasing");
                return;
            }

            Log.d(TAG, "Purchase successful.");
            // Adding it to curInventory_list lets startPay refuse a repeat purchase and lets
            // ConsumeOrder find it.
            inventory_list.addElement(info);
            curInventory_list.addElement(info);

            Log.d(TAG, "purchase successful. list." + curInventory_list);


            paySuccess(info);
        }
    };


    /**
     * Disposes the helper once pending operations finish; the null helper then makes init return
     * early and onActivityResult skip results.
     */
    public void onDestory() {
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }
}
