// Stand-in for Firebase Realtime Database DatabaseError (the in-memory tree never fails, so none is made).
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) { this.message = message; }

    public String getMessage() { return message; }
}
