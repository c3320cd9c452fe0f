// Stand-in for the app store's billing service: it answers unpaid. Nothing is owned unless a test calls
// setOwned, and a buy intent leads to no purchase (it starts nothing that answers, and carries
// RESPONSE_CODE 1, "cancelled"). Under Robolectric a test binds it for the app's intent (store's package):
//   shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BillingStandIn.ACTION).setPackage("com.android.vending"),
//       new ComponentName(app, BillingStandIn.class), BillingStandIn.binder(app));
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Arrays;

public class BillingStandIn {

    public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    private static final ArrayList<String> owned = new ArrayList<String>();

    /** For tests only: the items the user owns from now on (none when called without any). */
    public static synchronized void setOwned(String... skus) {
        owned.clear();
        owned.addAll(Arrays.asList(skus));
    }

    /** The billing interface as the store would hand it to the app. */
    public static IBinder binder(final Context context) {
        return new IInAppBillingService.Stub() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", 0);
                synchronized (BillingStandIn.class) {
                    b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
                }
                return b;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Intent purchase = new Intent("com.android.vending.billing.PURCHASE").putExtra("RESPONSE_CODE", 1);
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", 0);
                b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
                return b;
            }
        };
    }
}
