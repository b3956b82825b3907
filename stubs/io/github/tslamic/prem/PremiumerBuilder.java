// Stand-in for the Premiumer billing library's PremiumerBuilder, plus the test-only switches of this stand-in.
package io.github.tslamic.prem;

import android.app.Activity;

public class PremiumerBuilder {
    static volatile boolean purchasedForTest;
    // The sku of the last purchase(activity) call (for tests).
    public static volatile String lastPurchaseSku;
    private String sku;
    private PremiumerListener listener;

    // Tests only: makes bind() answer paid (onHideAds) or unpaid (onShowAds). App code never calls it.
    public static void setPurchasedForTest(boolean purchased) { purchasedForTest = purchased; }

    public static PremiumerBuilder with(Activity activity) { return new PremiumerBuilder(); }

    public PremiumerBuilder sku(String sku) { this.sku = sku; return this; }

    public PremiumerBuilder listener(PremiumerListener listener) { this.listener = listener; return this; }

    public Premiumer build() { return new Premiumer(sku, listener); }
}
