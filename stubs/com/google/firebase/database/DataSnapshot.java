// Stand-in for Firebase Realtime Database: the value of a node, held as text.
package com.google.firebase.database;

public class DataSnapshot {
    private final String value;

    DataSnapshot(String value) { this.value = value; }

    public <T> T getValue(Class<T> valueType) { return valueType.cast(value); }
}
