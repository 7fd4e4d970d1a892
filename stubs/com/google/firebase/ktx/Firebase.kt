// Stand-in for Firebase's Kotlin entry object: the receiver of the extensions (remoteConfig, storage, ...).
package com.google.firebase.ktx

object Firebase
