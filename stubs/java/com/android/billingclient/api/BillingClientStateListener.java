/*
 * Stand-in for the Google Play Billing Library 1.x (BillingClientStateListener): real purchases need the
 * Play Store app, which cannot be had here. Told when the billing client has connected.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
