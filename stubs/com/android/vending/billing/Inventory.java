/*
 * Stand-in for Google Play in-app billing (Inventory): the products the store lists and those owned.
 */
package com.android.vending.billing;

import java.util.HashMap;
import java.util.HashSet;

public class Inventory {
    final HashMap<String, SkuDetails> details = new HashMap<String, SkuDetails>();
    final HashSet<String> owned = new HashSet<String>();

    /** The details of a product, or null when the store does not list it. */
    public SkuDetails a(String sku) {
        return details.get(sku);
    }

    /** Whether the product is owned. */
    public boolean b(String sku) {
        return owned.contains(sku);
    }
}
