package com.googlesdk.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the billing helper's purchase (see IabHelper), read from the store's purchase data JSON. */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final String developerPayload;
    private final String token;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        orderId = o.optString("orderId");
        // Throws when productId or purchaseToken is missing, whereas the sample helper's Purchase
        // reads both with optString.
        sku = o.getString("productId");
        developerPayload = o.optString("developerPayload");
        token = o.getString("purchaseToken");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}
