/*
 * Handles instance ID token refreshes by reading the current token from FirebaseInstanceId; the
 * value read is not stored.
 */
package com.veltaria.cutsongs.ServerSide

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

class FirebaseInstanceIDService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        FirebaseInstanceId.getInstance().token

    }

    companion object {
        private var TAG = "MyFirebaseIIDService"
    }
}
