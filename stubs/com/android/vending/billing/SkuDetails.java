/*
 * Stand-in for Google Play in-app billing (SkuDetails): how the store lists a product.
 */
package com.android.vending.billing;

public class SkuDetails {
    private final String title;
    private final String price;
    private final String description;

    SkuDetails(String title, String price, String description) {
        this.title = title;
        this.price = price;
        this.description = description;
    }

    /** The title. */
    public String b() {
        return title;
    }

    /** The price. */
    public String c() {
        return price;
    }

    /** The description. */
    public String d() {
        return description;
    }
}
