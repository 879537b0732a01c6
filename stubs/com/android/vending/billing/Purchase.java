/*
 * Stand-in for Google Play in-app billing (Purchase): one purchase of a product.
 */
package com.android.vending.billing;

public class Purchase {
    private final String sku;
    private final int state;
    private final String payload;

    Purchase(String sku, int state, String payload) {
        this.sku = sku;
        this.state = state;
        this.payload = payload;
    }

    /** The product bought. */
    public String b() {
        return sku;
    }

    /** The purchase state. */
    public int c() {
        return state;
    }

    /** The developer payload. */
    public String d() {
        return payload;
    }

    public String toString() {
        return "Purchase: " + sku;
    }
}
