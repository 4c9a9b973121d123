/*
 * Stand-in for the Google Play Billing Library 1.x (BillingClient): real purchases need the Play Store
 * app and a Google account, which cannot be had here. It connects at once and answers every billing
 * flow unpaid (USER_CANCELED, no purchase), unless a test has called payNextPurchase: then the next
 * flow is paid, with a purchase signed as Google Play signs it (here with a secret that only the
 * server stand-in checks).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    /** What Google Play signs purchases with; the server stand-in checks signatures with the same. */
    private static final String SIGNING_SECRET = "stand-in google play signing secret";
    private static boolean payNext = false;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Not in the library: only tests call this, to have the next billing flow paid. */
    public static void payNextPurchase() {
        payNext = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener value) {
            listener = value;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Reports OK at once, on the caller's thread. The library binds to the Play Store service
        // first and reports back later.
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!payNext) {
            listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            return BillingResponse.OK;
        }
        payNext = false;
        try {
            String json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", activity.getPackageName())
                    .put("productId", params.getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .toString();
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNING_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = Base64.encodeToString(mac.doFinal(json.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(new Purchase(json, signature)));
        } catch (JSONException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return BillingResponse.OK;
    }

    public void endConnection() {
        // Nothing is bound to the Play Store here.
    }
}
