// Stand-in for Firebase Realtime Database: the shared instance; a node's value is the text of the file
// <dir>/<path>, dir named by the system property "stubs.database.dir" (default stubs/data/database).
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() { return INSTANCE; }

    public DatabaseReference getReference(String path) { return new DatabaseReference(path); }
}
