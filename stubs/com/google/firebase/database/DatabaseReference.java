// Stand-in for Firebase Realtime Database: a node by path; get() reads its file, a missing file is a node without value.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DatabaseReference {
    private final String path;

    DatabaseReference(String path) { this.path = path; }

    public Task<DataSnapshot> get() {
        File file = new File(System.getProperty("stubs.database.dir", "stubs/data/database"), path);
        try {
            return new Task<>(new DataSnapshot(file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null), null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }
}
