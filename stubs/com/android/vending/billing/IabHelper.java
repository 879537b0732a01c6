/*
 * Stand-in for Google Play in-app billing (IabHelper): no store is reached. It answers unpaid: setup
 * succeeds, the inventory owns nothing and holds no product details, a purchase ends unpaid. Only a
 * test's own call to offer() or payNextPurchase() lists a product or makes a purchase paid.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void a(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void a(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void a(IabResult result, Purchase purchase);
    }

    private static Inventory inventory = new Inventory();
    private static boolean payNextPurchase;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the store lists this product. */
    public static void offer(String sku, String title, String price, String description) {
        inventory.details.put(sku, new SkuDetails(title, price, description));
    }

    /** For tests only: the next purchase of a listed product is paid. */
    public static void payNextPurchase() {
        payNextPurchase = true;
    }

    /** For tests only: back to a store that lists and owns nothing. */
    public static void reset() {
        inventory = new Inventory();
        payNextPurchase = false;
    }

    /** Starts setup. */
    public void a(OnIabSetupFinishedListener listener) {
        listener.a(new IabResult(0, "Setup successful."));
    }

    /** Queries the inventory. */
    public void a(boolean querySkuDetails, List moreSkus, QueryInventoryFinishedListener listener) {
        listener.a(new IabResult(0, "Inventory refresh successful."), inventory);
    }

    /** Runs the purchase flow; unpaid unless a test asked for a paid one. */
    public void a(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
        if (!payNextPurchase || !inventory.details.containsKey(sku)) {
            listener.a(new IabResult(1, "User canceled."), null);
            return;
        }
        payNextPurchase = false;
        inventory.owned.add(sku);
        listener.a(new IabResult(0, "Success."), new Purchase(sku, 0, payload));
    }

    /** Handles an activity result; this stand-in launches no purchase activity, so none is its own. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Disposes the helper. */
    public void a() {
    }
}
