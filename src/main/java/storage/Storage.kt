package storage

import com.google.firebase.storage.FirebaseStorage
import firebase.FirebaseKtx

/*
 * Extension to access the Storage
 */
fun FirebaseKtx.getStorage(): FirebaseStorage = FirebaseStorage.getInstance()
