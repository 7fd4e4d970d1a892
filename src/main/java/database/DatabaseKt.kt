package database

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase

fun Firebase.getDatabase(): FirebaseDatabase {
	// Returns the shared instance for the default Firebase app, so every call gets the same
	// object.
	return FirebaseDatabase.getInstance()
}
