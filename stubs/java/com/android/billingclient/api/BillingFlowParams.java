/*
 * Stand-in for the Google Play Billing Library 1.x (BillingFlowParams): real purchases need the Play
 * Store app, which cannot be had here. Plain parameters of a billing flow: the product id and its type.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    private String sku;
    private String skuType;

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return sku;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        private Builder() {
        }

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
