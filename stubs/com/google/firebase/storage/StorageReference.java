// Stand-in for Firebase Storage: a reference by path; its file is <storage dir>/<path>.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StorageReference {
    private final String path;

    StorageReference(String path) { this.path = path; }

    public StorageReference child(String pathString) {
        return new StorageReference((path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    /** Opens the stored file; a missing one fails like a missing object. */
    public InputStream openStream() throws IOException {
        return new FileInputStream(new File(System.getProperty("stubs.storage.dir", "stubs/data/storage"), path));
    }

    @Override
    public boolean equals(Object o) { return o instanceof StorageReference && ((StorageReference) o).path.equals(path); }

    @Override
    public int hashCode() { return path.hashCode(); }

    @Override
    public String toString() { return "gs://stand-in/" + path; }
}
