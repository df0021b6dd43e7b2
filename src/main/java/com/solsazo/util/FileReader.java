/*
 * Reads bytes from a file through a read-only RandomAccessFile and adds the stream's good, fail
 * and eos checks plus seek and tell. I/O errors are caught, printed and recorded in the failed
 * flag rather than thrown, so callers must poll fail() or good(). While failed is set, read and
 * get return 0. A successful seek clears the flag, and clone opens a fresh reader on the same
 * absolute path at offset 0.
 */
package com.solsazo.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileReader extends Reader implements Seekable, Cloneable<InputStream> {

    private RandomAccessFile fileReader;
    private String path;
    /**
     * Set when construction, read or get fails; only a successful seek resets it.
     */
    private boolean failed;

    public FileReader(String path) {
        this(path, 0);
    }

    public FileReader(String path, long offset) {
        this(new File(path), offset);
    }

    public FileReader(File file) {
        this(file, 0);
    }

    public FileReader(File file, long offset) {
        failed = false;

        try {
            fileReader = new RandomAccessFile(file, "r");
            path = file.getAbsolutePath();

            // Offsets of 0 or below leave the pointer at the start; a negative seek would throw.
            if (offset > 0) {
                fileReader.seek(offset);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }
    }

    public void close() {
        try {
            fileReader.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int read(byte[] buffer) {
        int result = 0;

        if (!failed) {
            try {
                // RandomAccessFile returns -1 at end of file without an error, so callers get -1
                // there rather than 0.
                result = fileReader.read(buffer);
            }
            catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
        }

        return result;
    }

    @Override
    public byte get() {
        byte result = 0;

        if (!failed) {
            try {
                int data = fileReader.read();

                // End of file (-1) yields 0 without setting failed, so only eos() tells it apart
                // from a real zero byte.
                if (data >= 0) {
                    result = (byte)data;
                }
            }
            catch (Exception e) {
                failed = true;
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public boolean good() {
        return !failed && !eos();
    }

    @Override
    public boolean fail() {
        return failed;
    }

    @Override
    public boolean eos() {
        // Starts as true so that a failed reader, or an exception while checking, reports end of
        // stream.
        boolean result = true;

        if (!failed) {
            try {
                // End of stream means the file pointer equals the file's current length.
                if (fileReader.getFilePointer() != fileReader.length()) {
                    result = false;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public boolean seek(long location) {
        try {
            fileReader.seek(location);
            failed = false;
        }
        catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }

        // Returns false for a negative location, which RandomAccessFile rejects; seeking past the
        // length succeeds.
        return !failed;
    }

    @Override
    public long tell() {
        long result;

        try {
            result = fileReader.getFilePointer();
        }
        catch (Exception e) {
            e.printStackTrace();
            // -1 tells a failed position query apart from a real position, which is never
            // negative.
            result = -1;
        }

        return result;
    }

    @Override
    public InputStream clone() {
        // Reopens at offset 0 rather than at this reader's position; returns null when
        // construction failed before recording a path.
        return path != null && !path.isEmpty() ? new FileReader(path) : null;
    }

}
