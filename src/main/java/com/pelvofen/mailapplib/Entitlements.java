package com.pelvofen.mailapplib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.android.vending.billing.InAppBilling;

/**
 * The paid features, each known by its number, and the prompts that offer them: 1 more than one
 * account, 2 the watch-only master switch, 3 a separate watch vibration, 7 long SMS forwards.
 */
public class Entitlements {

    public static final int UPGRADE_PROMPT = 1;
    public static final int APPNAV_ACCESSORY = 2;

    private final InAppBilling billing;

    public Entitlements(Context context) {
        billing = new InAppBilling(context);
    }

    /**
     * Billing products are named by feature number, so feature 3 is bought as "feature_3".
     */
    static String productId(int feature) {
        return "feature_" + feature;
    }

    public boolean hasEntitlement(int feature) {
        return billing.isPurchased(productId(feature));
    }

    /**
     * isEntitled and hasUpgrade are aliases of hasEntitlement. All three ask billing about the
     * same product.
     */
    public boolean isEntitled(int feature) {
        return hasEntitlement(feature);
    }

    public boolean hasUpgrade(int feature) {
        return hasEntitlement(feature);
    }

    public void promptUpgrade(Activity activity, int prompt) {
        showPrompt(activity, prompt);
    }

    public void showPurchase(Activity activity, int screen) {
        showPrompt(activity, screen);
    }

    private void showPrompt(Activity activity, int prompt) {
        // Only APPNAV_ACCESSORY gets the accessory message, and any other number shows the
        // accounts text. OK just closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(AppResources.string.upgrade_title)
                .setMessage(prompt == APPNAV_ACCESSORY
                        ? AppResources.string.upgrade_accessory : AppResources.string.upgrade_accounts)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
