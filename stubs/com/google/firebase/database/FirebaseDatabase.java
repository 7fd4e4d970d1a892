// Stand-in for Firebase Realtime Database: the shared instance (the app reads nothing from it).
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() { return INSTANCE; }
}
