// Stand-in for the Google ad consent SDK's ConsentForm: load() and show() report to the listener at once; no dialog.
package com.google.ads.consent;

import android.content.Context;
import java.net.URL;

public class ConsentForm {
    private final ConsentFormListener listener;

    private ConsentForm(ConsentFormListener listener) { this.listener = listener; }

    public void load() { if (listener != null) listener.onConsentFormLoaded(); }

    /**
     * This stub never calls onConsentFormClosed, whereas the real form reports the user's choice
     * through it when the form closes.
     */
    public void show() { if (listener != null) listener.onConsentFormOpened(); }

    public static class Builder {
        private ConsentFormListener listener;

        public Builder(Context context, URL privacyUrl) {}

        public Builder withListener(ConsentFormListener listener) { this.listener = listener; return this; }

        public Builder withPersonalizedAdsOption() { return this; }

        public Builder withNonPersonalizedAdsOption() { return this; }

        public Builder withAdFreeOption() { return this; }

        public ConsentForm build() { return new ConsentForm(listener); }
    }
}
