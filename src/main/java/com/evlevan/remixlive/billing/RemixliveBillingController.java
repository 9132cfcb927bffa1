/*
 * Registers the app's purchasable SKUs in the inherited inAppInformation map when the class loads,
 * and answers whether a SKU counts as owned, either directly or through an owned bundle SKU whose
 * list covers it. The same bundle rule is used to stop a purchase of a SKU that an owned bundle
 * already includes. createInstance stores one instance, built from the application context, in the
 * inherited sInstance field.
 */
package com.evlevan.remixlive.billing;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.evlevan.common.billing.AbstractBillingController;
import com.evlevan.common.billing.BillingConstants;
import com.evlevan.common.objects.InAppDesc;
import com.evlevan.remixlive.R;

/**
 * Retrieve Google Play current state on in-app product (basically to know if it's purchased or not)
 */
public final class RemixliveBillingController extends AbstractBillingController {

    /**
     * Private, so the only instances are the ones createInstance builds.
     */
    private RemixliveBillingController(Context context) {
        super(context);
    }

    public static void createInstance(@NonNull Context context) {
        // The application context is stored rather than the caller's, so the static instance does
        // not keep an Activity alive.
        sInstance = new RemixliveBillingController(context.getApplicationContext());
    }

    static {
        // isInAppPurchased reads the essentialfx and fullfeature entries without null checks, so
        // those two keys must stay in this map.
        inAppInformation.put("com.evlevan.livepad.essentialfx", new InAppDesc("com.evlevan.livepad.essentialfx"));
        inAppInformation.put("com.evlevan.livepad.flanger", new InAppDesc("com.evlevan.livepad.flanger"));
        inAppInformation.put("com.evlevan.livepad.reverb", new InAppDesc("com.evlevan.livepad.reverb"));
        inAppInformation.put("com.evlevan.livepad.pingpongdelay", new InAppDesc("com.evlevan.livepad.pingpongdelay"));
        inAppInformation.put("com.evlevan.livepad.whoosh", new InAppDesc("com.evlevan.livepad.whoosh"));
        inAppInformation.put("com.evlevan.livepad.fullfeature", new InAppDesc("com.evlevan.livepad.fullfeature"));
        inAppInformation.put("com.evlevan.livepad.unlimitedrecord", new InAppDesc("com.evlevan.livepad.unlimitedrecord"));
        inAppInformation.put("com.evlevan.livepad.transpose", new InAppDesc("com.evlevan.livepad.transpose"));
        inAppInformation.put("com.evlevan.livepad.advancedsampleediting", new InAppDesc("com.evlevan.livepad.advancedsampleediting"));
        inAppInformation.put("com.evlevan.livepad.importsamples", new InAppDesc("com.evlevan.livepad.importsamples"));
        inAppInformation.put("com.evlevan.livepad.hqrecording", new InAppDesc("com.evlevan.livepad.hqrecording"));
        inAppInformation.put("com.evlevan.livepad.editcolors", new InAppDesc("com.evlevan.livepad.editcolors"));
        inAppInformation.put("com.evlevan.livepad.sequencerecording", new InAppDesc("com.evlevan.livepad.sequencerecording"));
    }

    /**
     * Three checks run in order: direct ownership of a mapped SKU, then an owned essentialfx
     * bundle whose list contains the SKU, then an owned fullfeature bundle whose list contains it.
     * A SKU missing from the map can still report true through a bundle list; with no owned bundle
     * it reports false.
     */
    public static boolean isInAppPurchased(String inAppSku) {
        boolean purchased;
        if (inAppInformation.get(inAppSku) != null && inAppInformation.get(inAppSku).ownedByUser) {
            purchased = true;
        } else if (inAppInformation.get("com.evlevan.livepad.essentialfx").ownedByUser && BillingConstants.rlEssentialFXSkuAvailables.contains(inAppSku)) {
            purchased = true;
        } else
            purchased = inAppInformation.get("com.evlevan.livepad.fullfeature").ownedByUser && BillingConstants.rlFeaturesPackSkuAvailables.contains(inAppSku);

        return purchased;
    }

    /**
     * When an owned bundle already covers the requested SKU, this shows a toast, refreshes
     * purchases through billingManager and returns true. It returns false when neither bundle
     * covers the SKU.
     */
    @Override
    protected boolean handleSpecificSkuPurchaseVerification(String sku) {
        if (isInAppPurchased("com.evlevan.livepad.essentialfx") && BillingConstants.rlEssentialFXSkuAvailables.contains(sku)) {
            Toast.makeText(applicationContext, R.string.essential_fx_bought_no_need, Toast.LENGTH_LONG).show();
            billingManager.queryPurchases();
            return true;
        } else if (isInAppPurchased("com.evlevan.livepad.fullfeature") && BillingConstants.rlFeaturesPackSkuAvailables.contains(sku)) {
            Toast.makeText(applicationContext, R.string.features_pack_bought_no_need, Toast.LENGTH_LONG).show();
            billingManager.queryPurchases();
            return true;
        } else {
            return false;
        }
    }
}
