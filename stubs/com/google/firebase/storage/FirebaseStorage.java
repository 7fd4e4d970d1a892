// Stand-in for Firebase Storage: the bucket is the local folder named by the system property "stubs.storage.dir"
// (default stubs/data/storage).
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() { return INSTANCE; }

    public StorageReference getReference() { return new StorageReference(""); }
}
