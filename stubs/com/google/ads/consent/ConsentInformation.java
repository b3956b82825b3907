// Stand-in for the Google ad consent SDK's ConsentInformation: answers at once, status UNKNOWN, outside the EEA unless set.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static final ConsentInformation INSTANCE = new ConsentInformation();
    private DebugGeography geography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

    public static ConsentInformation getInstance(Context context) { return INSTANCE; }

    public void setDebugGeography(DebugGeography geography) { this.geography = geography; }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
    }

    public boolean isRequestLocationInEeaOrUnknown() { return geography == DebugGeography.DEBUG_GEOGRAPHY_EEA; }
}
