/*
 * Writes bytes to a file through RandomAccessFile in "rw" mode, which creates a missing file and
 * leaves existing bytes beyond those written in place. Errors are caught, printed and latched in
 * failed. Unlike FileReader, seek never clears the flag, so after one error every write, put and
 * seek returns false and tell returns -1 until a new writer is made. clone opens a second writer
 * on the same path starting at offset 0.
 */
package com.solsazo.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileWriter extends Writer implements Seekable, Cloneable<OutputStream> {

    private RandomAccessFile fileWriter;
    private String path;
    private boolean failed;

    public FileWriter(String path) {
        this(path, 0);
    }

    public FileWriter(String path, long offset) {
        this(new File(path), offset);
    }

    public FileWriter(File file) {
        this(file, 0);
    }

    public FileWriter(File file, long offset) {
        failed = false;

        try {
            fileWriter = new RandomAccessFile(file, "rw");
            path = file.getAbsolutePath();

            if (offset > 0) {
                // An offset of 0 or below keeps the pointer at the start, so writing overwrites
                // the file from its first byte.
                fileWriter.seek(offset);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }
    }

    public void close() {
        try {
            fileWriter.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean write(byte[] buffer) {
        if (!failed) {
            try {
                fileWriter.write(buffer);
                return true;
            }
            catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
        }

        return false;
    }

    @Override
    public boolean put(byte value) {
        if (!failed) {
            try {
                // RandomAccessFile.write(int) stores only the low 8 bits of the sign-extended
                // byte.
                fileWriter.write(value);
                return true;
            }
            catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
        }

        return false;
    }

    @Override
    public boolean seek(long location) {
        if (!failed) {
            try {
                fileWriter.seek(location);
                return true;
            }
            catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
        }

        return false;
    }

    @Override
    public long tell() {
        if (!failed) {
            try {
                // An exception here also sets failed, so later writes stop as well.
                return fileWriter.getFilePointer();
            }
            catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
        }

        return -1;
    }

    @Override
    public boolean good() {
        return !failed;
    }

    @Override
    public boolean fail() {
        return failed;
    }

    @Override
    public boolean eos() {
        // Ignores failed; it is true when the pointer is at or past the file length, which is the
        // normal state while appending.
        boolean result = true;

        try {
            if (fileWriter.length() > fileWriter.getFilePointer()) {
                result = false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public OutputStream clone() {
        // A clone writes from offset 0, so it overwrites the start of the same file this writer
        // uses.
        return path != null && !path.isEmpty() ? new FileWriter(path) : null;
    }

}
