/*
 * Reads a file through a read-only RandomAccessFile. Each IOException is printed as a stack trace,
 * and for reads and seeks it also sets a failed flag that stays set. good() combines that flag
 * with an end-of-file test that compares the file pointer with the file length. clone() opens a
 * new handle on the same File, so each copy keeps its own position; Package relies on this to give
 * each entry reader its own cursor, and close() releases the handle.
 */
package com.oc.pkg;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileReader extends DataSource implements Seekable, Cloneable<DataSource> {
    private File file;
    private RandomAccessFile stream;
    private boolean failed;

    public FileReader(String fileName) {
        this(new File(fileName));
    }

    /**
     * A missing or unreadable file is recorded in failed instead of being thrown; Package.unwrap
     * checks fail() before it uses the reader.
     */
    public FileReader(File file) {
        try {
            this.file = file;
            this.stream = new RandomAccessFile(file, "r");
            failed = false;
        }
        catch (Exception exception) {
            failed = true;
            exception.printStackTrace();
        }
    }
    public void close() {
        try {
            stream.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public byte get() {
        byte result = 0;
        try {
            result = (byte)stream.read();
        }
        catch (IOException exception) {
            failed = true;
            exception.printStackTrace();
        }
        return result;
    }

    @Override
    public long get(byte[] targetArray, long length) {
        long result = 0;
        try {
            // Returns the count that RandomAccessFile reports, which can be less than length, or
            // -1 at end of file; callers compare it with the amount they asked for.
            long testResult = stream.read(targetArray, 0, (int)length);
            result = testResult;
        }
        catch (IOException exception) {
            failed = true;
            exception.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean finite() {
        return true;
    }

    @Override
    public boolean good() {
        return !failed && !end();
    }

    @Override
    public boolean fail() {
        return failed;
    }

    @Override
    public void markFail() {
        failed = true;
    }

    @Override
    public boolean end() {
        // Defaults to true, so an I/O error while checking the position reports end of stream.
        boolean result = true;
        try {
            result = stream.getFilePointer() == stream.length();
        }
        catch (IOException exception) {
            exception.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean seek(long offset, ReferencePoint referencePoint) {
        try {
            switch (referencePoint) {
                case BEGINNING:
                    stream.seek(offset);
                    break;

                case CURRENT:
                    stream.seek(stream.getFilePointer() + offset);
                    break;

                case END:
                    // END offsets are added to the file length: seeking -8 in a 1000-byte file
                    // lands at 992, where Package reads its footer.
                    stream.seek(file.length() + offset);
                    break;
            }
        }
        catch (IOException exception) {
            exception.printStackTrace();
            failed = true;
        }
        return true;
    }

    @Override
    public boolean seek(long offset) {
        try {
            stream.seek(offset);
        } catch (IOException exception) {
            exception.printStackTrace();
            failed = true;
        }
        return true;
    }

    @Override
    public long tell() {
        // -1 means the position could not be read.
        long result = -1;
        try {
            result = stream.getFilePointer();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        return result;
    }

    @Override
    public DataSource clone() {
        return new FileReader(file);
    }
}
