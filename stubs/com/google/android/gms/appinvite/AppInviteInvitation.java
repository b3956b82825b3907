// Stand-in for Google App Invites: builds a plain Intent carrying what it is given.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public class AppInviteInvitation {
    public static class IntentBuilder {
        private final Intent intent = new Intent("com.google.android.gms.appinvite.ACTION_APP_INVITE");

        public IntentBuilder(CharSequence title) { intent.putExtra("title", title); }

        public IntentBuilder setMessage(CharSequence message) { intent.putExtra("message", message); return this; }

        public IntentBuilder setDeepLink(Uri deepLink) { intent.putExtra("deepLink", deepLink); return this; }

        public IntentBuilder setCallToActionText(CharSequence text) { intent.putExtra("callToActionText", text); return this; }

        public Intent build() { return intent; }
    }
}
