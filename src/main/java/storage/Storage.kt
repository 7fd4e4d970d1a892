package storage

import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.ktx.Firebase

/*
 * Extension to access the Storage
 */
fun Firebase.getStorage(): FirebaseStorage = FirebaseStorage.getInstance()
