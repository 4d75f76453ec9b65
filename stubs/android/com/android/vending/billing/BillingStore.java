// Stand-in for the Play Store in-app billing service, which can't be had here.
// It answers unpaid: nothing is ever bought through it. purchase() posts onPurchaseFinished on the
// main looper with purchased == true only for a sku already owned, and a sku is owned only after a
// test's own setOwnedForTest call (kept in memory only; no key, date or setting passes it).
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BillingStore {

    public interface PurchaseListener {
        void onPurchaseFinished(String sku, boolean purchased);
    }

    private static BillingStore instance;
    private static Context application;

    private final Set<String> owned = new LinkedHashSet<String>();

    // One store per application (process): a new application starts with nothing owned.
    public static synchronized BillingStore getInstance(Context context) {
        if (instance == null || application != context.getApplicationContext()) {
            instance = new BillingStore();
            application = context.getApplicationContext();
        }
        return instance;
    }

    public synchronized List<String> getOwnedSkus() {
        return new ArrayList<String>(owned);
    }

    public void purchase(Activity activity, final String sku, final PurchaseListener listener) {
        final boolean purchased;
        synchronized (this) {
            purchased = owned.contains(sku);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(sku, purchased);
            }
        });
    }

    // Only tests call this.
    public synchronized void setOwnedForTest(String sku) {
        owned.add(sku);
    }
}
