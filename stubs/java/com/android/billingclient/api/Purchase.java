/*
 * Stand-in for the Google Play Billing Library 1.x (Purchase): real purchases need the Play Store app,
 * which cannot be had here. A paid purchase: its JSON as Google Play gives it, and the signature of that JSON.
 */
package com.android.billingclient.api;

public class Purchase {
    private final String originalJson;
    private final String signature;

    /**
     * Stores the JSON without parsing it. The library's constructor parses it and throws
     * JSONException.
     */
    public Purchase(String jsonPurchaseInfo, String signature) {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
