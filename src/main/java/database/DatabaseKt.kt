package database

import com.google.firebase.database.FirebaseDatabase

fun na.a_2.getDatabase(): FirebaseDatabase {
	// Returns the shared instance for the default Firebase app, so every call gets the same
	// object.
	return FirebaseDatabase.getInstance()
}
