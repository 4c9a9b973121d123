/*
 * Stand-in for the Google Play Billing Library 1.x (PurchasesUpdatedListener): real purchases need the
 * Play Store app, which cannot be had here. Told the result of a billing flow.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
