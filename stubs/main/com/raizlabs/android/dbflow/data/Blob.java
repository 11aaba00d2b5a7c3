package com.raizlabs.android.dbflow.data;

/**
 * Replacement for DBFlow 3's Blob (DBFlow is served by no registry here): only the members the
 * project calls; not DBFlow's code. Holds the bytes of a BLOB column.
 */
public class Blob {
    private final byte[] blob;

    public Blob(byte[] blob) {
        this.blob = blob;
    }

    public byte[] getBlob() {
        return blob;
    }
}
