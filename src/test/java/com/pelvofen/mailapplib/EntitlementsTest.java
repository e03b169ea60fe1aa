package com.pelvofen.mailapplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.android.vending.billing.InAppBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EntitlementsTest {

    @Test
    public void unpaidUntilTheFeatureIsBought() {
        Context context = RuntimeEnvironment.getApplication();
        Entitlements entitlements = new Entitlements(context);
        assertFalse(entitlements.hasEntitlement(1)); // a second account
        assertFalse(entitlements.hasUpgrade(7));     // long SMS

        // The instance made before the purchase must see it afterwards, so its answer is not fixed
        // when it is created.
        new InAppBilling(context).purchase(Entitlements.productId(1));
        assertTrue(entitlements.hasEntitlement(1));
        assertFalse(entitlements.hasUpgrade(7));

        new InAppBilling(context).purchase(Entitlements.productId(7));
        // A new instance must also see a purchase made through another InAppBilling object.
        assertTrue(new Entitlements(context).hasUpgrade(7));
    }

    @Test
    public void promptsShowTheirOwnMessage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Entitlements entitlements = new Entitlements(activity);

        entitlements.promptUpgrade(activity, Entitlements.UPGRADE_PROMPT);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(AppResources.string.upgrade_accounts),
                shadowOf(dialog).getMessage().toString());

        entitlements.showPurchase(activity, Entitlements.APPNAV_ACCESSORY);
        assertEquals(activity.getString(AppResources.string.upgrade_accessory),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
