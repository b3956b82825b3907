// Stand-in for Firebase Auth: anonymous sign-in that succeeds at once, offline.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public Task<AuthResult> signInAnonymously() { return Tasks.forResult(new AuthResult() {}); }
}
