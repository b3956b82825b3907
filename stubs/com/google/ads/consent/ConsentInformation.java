// Stand-in for the Google ad consent SDK's ConsentInformation: answers later on the main thread with the status
// set (UNKNOWN unless set), outside the EEA unless set.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static final ConsentInformation INSTANCE = new ConsentInformation();
    private DebugGeography geography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;
    private ConsentStatus status = ConsentStatus.UNKNOWN;

    public static ConsentInformation getInstance(Context context) { return INSTANCE; }

    public void setDebugGeography(DebugGeography geography) { this.geography = geography; }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        ConsentStatus answer = status;
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(answer));
    }

    public void setConsentStatus(ConsentStatus status) { this.status = status; }

    public ConsentStatus getConsentStatus() { return status; }

    public boolean isRequestLocationInEeaOrUnknown() { return geography == DebugGeography.DEBUG_GEOGRAPHY_EEA; }
}
