package com.googlesdk.iab.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Stand-in for the Google Play in-app billing helper and the store behind it (billing is not
 * rebuilt here). The store's owned purchases live in memory for the process; at first it owns
 * nothing, so it answers unpaid. Only whoever plays the store pays, by answering the purchase
 * screen (the activity's onActivityResult) with RESULT_OK and the purchase data. No signature is
 * checked: the stand-in store has no key, and the game hands the signature on to its server.
 */
public class IabHelper {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private static final List<Purchase> ownedPurchases = new ArrayList<Purchase>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog = false;
    private String asyncOperation = null;
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener = null;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /** Answers later, as a service connection would, even when the helper was disposed meanwhile. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        handler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."),
                        new Inventory(ownedPurchases));
            }
        });
    }

    /** Opens the store's purchase screen for sku; its answer comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku)
                .putExtra("developerPayload", extraData), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        flagEndAsync();
        String purchaseData = resultCode == Activity.RESULT_OK && data != null
                ? data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA) : null;
        if (purchaseData == null) {
            listener.onIabPurchaseFinished(new IabResult(IabResult.USER_CANCELED, "Purchase not made."), null);
            return true;
        }
        Purchase purchase;
        try {
            purchase = new Purchase(purchaseData, data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IabResult.BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        ownedPurchases.add(purchase);
        listener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success"), purchase);
        return true;
    }

    /** The store drops the purchase (matched by token) if it owns it; otherwise the consume fails. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        handler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                boolean owned = false;
                for (int i = 0; i < ownedPurchases.size() && !owned; i++) {
                    if (ownedPurchases.get(i).getToken().equals(purchase.getToken())) {
                        ownedPurchases.remove(i);
                        owned = true;
                    }
                }
                listener.onConsumeFinished(purchase, owned
                        ? new IabResult(IabResult.OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(IabResult.ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku()));
            }
        });
    }

    /** A purchase screen still open is no longer answered. */
    public void disposeWhenFinished() {
        logDebug("Disposing.");
        purchaseListener = null;
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private void flagEndAsync() {
        logDebug("Ending async operation: " + asyncOperation);
        asyncOperation = null;
    }

    private void logDebug(String msg) {
        if (debugLog) Log.d("IabHelper", msg);
    }
}
