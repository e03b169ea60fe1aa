// Stand-in for Google Play's in-app billing service (a store, not rebuilt): it answers from the
// purchases recorded for this install, and nothing in the app can buy, so it answers unpaid. Only
// a test's own call to purchase() records a purchase.
package com.android.vending.billing;

import android.content.Context;
import android.content.SharedPreferences;

public final class InAppBilling {

    private static final String PREFS = "com.android.vending.billing";

    private final SharedPreferences purchases;

    public InAppBilling(Context context) {
        purchases = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isPurchased(String productId) {
        return purchases.getBoolean(productId, false);
    }

    /** For tests only. */
    public void purchase(String productId) {
        purchases.edit().putBoolean(productId, true).commit();
    }
}
