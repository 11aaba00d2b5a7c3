package com.valvalia.altizure.util.io;

import android.support.annotation.NonNull;

import static com.valvalia.altizure.util.log.LogUtil.LOGD;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The wrapper for Buffered writer
 */
public class FileWriterUtil {
    private static final String TAG = FileWriterUtil.class.getName ();
    @NonNull
    private BufferedWriter mBufferedWriter;
    /**
     * Throws IOException if the file can neither be created nor made writable.
     */
    public FileWriterUtil(@NonNull File file) throws IOException {
        //create file if needed
        if (!file.exists ()&&!file.createNewFile () && !file.isFile ())
            throw new IOException (file.getAbsolutePath () + " not exist");
        //make writable if needed
        if (!file.canWrite () && !file.setWritable (true))
            throw new IOException (file.getAbsolutePath () + " not writable");
        // FileWriter opens the file without append, so any existing content is replaced when this
        // object is created.
        mBufferedWriter = new BufferedWriter (new FileWriter (file));
    }

    /**
     * The outputs will be stored in a buffer before written to the file
     *
     * @param msg string to write
     * @return self to support chained calling
     */
    public FileWriterUtil write(@NonNull String msg) {
        // Write failures are only logged, and this object is still returned so chained calls carry
        // on. Text sits in the buffer until flush or close.
        try {
            mBufferedWriter.write (msg);
        } catch (IOException | NullPointerException e) {
            LOGD (TAG, "Unable to write", e);
        }
        return this;
    }

    public void flush() {
        try {
            mBufferedWriter.flush ();
        } catch (IOException | NullPointerException e) {
            LOGD (TAG, "Unable to flush", e);
        }
    }

    /**
     * Unlike write and flush, a failed close is rethrown after logging.
     */
    public void close() throws IOException {
        try {
            mBufferedWriter.close ();
        } catch (IOException e) {
            LOGD (TAG, "Unable to close", e);
            throw e;
        }
    }
}
