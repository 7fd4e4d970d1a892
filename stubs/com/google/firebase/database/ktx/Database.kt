// Stand-in for Firebase Realtime Database's Kotlin extension.
package com.google.firebase.database.ktx

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase

val Firebase.database: FirebaseDatabase
    // Returns the shared instance for the default Firebase app, so every call gets the same
    // object.
    get() = FirebaseDatabase.getInstance()
