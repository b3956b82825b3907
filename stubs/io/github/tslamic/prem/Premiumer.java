// Stand-in for the Premiumer billing library's Premiumer: never sold here, so bind() answers unpaid unless a test says otherwise.
package io.github.tslamic.prem;

import android.app.Activity;
import android.content.Intent;

public class Premiumer {
    private final String sku;
    private final PremiumerListener listener;

    Premiumer(String sku, PremiumerListener listener) { this.sku = sku; this.listener = listener; }

    public void bind() {
        if (PremiumerBuilder.purchasedForTest) listener.onHideAds(); else listener.onShowAds();
    }

    public void unbind() {}

    // Records the request; no purchase flow starts, so the sku stays unpaid.
    public void purchase(Activity activity) { PremiumerBuilder.lastPurchaseSku = sku; }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }
}
