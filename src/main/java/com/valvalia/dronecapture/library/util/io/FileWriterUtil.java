package com.valvalia.dronecapture.library.util.io;

import androidx.annotation.NonNull;

import com.valvalia.dronecapture.library.util.log.LogUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Utility to write a file. Automatically handles file not found and permission not granted errors.
 */
public class FileWriterUtil {
    private static final String TAG = FileWriterUtil.class.getName();

    @NonNull
    private BufferedWriter mBufferedWriter;

    /**
     * Constructs the file writer to wrap the buffered writer.
     *
     * @param filePath - the file to write to
     * @throws IOException - if the file cannot be created or made writable
     */
    public FileWriterUtil(@NonNull File filePath) throws IOException {
        // createNewFile returns false when the file already exists, so isFile still accepts a file
        // that appeared after the exists check. Any other failure to get a regular file ends here.
        if (!filePath.exists() && (!filePath.createNewFile() && !filePath.isFile())) {
            throw new IOException(filePath.getAbsolutePath() + " not exist");
        }

        // Write permission is checked and requested before opening, so this failure names the
        // path.
        if (!filePath.canWrite() && !filePath.setWritable(true)) {
            throw new IOException(filePath.getAbsolutePath() + " not writable");
        }

        // FileWriter without an append flag truncates the file, so output always starts from an
        // empty file.
        mBufferedWriter = new BufferedWriter(new FileWriter(filePath));
    }

    /**
     * Writes the string to the file.
     *
     * @param string - string to be written to the file
     */
    public FileWriterUtil write(@NonNull final String string) {
        try {
            mBufferedWriter.write(string);
        } catch (IOException | NullPointerException e) {
            // catch null pointer that will occur if mBufferedWriter was not initialized
            LogUtil.LOGD(TAG, "Unable to write", e);
        }
        // Returns this even when the write failed, so calls can be chained; failures show only in
        // the debug log.
        return this;
    }

    /**
     * Flush the file.
     */
    public void flush() {
        try {
            mBufferedWriter.flush();
        } catch (IOException | NullPointerException e) {
            // catch null pointer that will occur if mBufferedWriter was not initialized
            LogUtil.LOGD(TAG, "Unable to flush", e);
        }
    }

    /**
     * Closes the file.
     *
     * @throws IOException The exception upon close.
     */
    public void close() throws IOException {
        try {
            mBufferedWriter.close();
        } catch (IOException e) {
            LogUtil.LOGD(TAG, "Unable to close", e);
            // Close failures are logged and then rethrown, unlike write and flush, which only log.
            throw e;
        }
    }
}
