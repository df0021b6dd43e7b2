/*
 * Opens a read-only archive and indexes its entries by path. unwrap clones the given seekable
 * source. unseal then reads the root block offset from the last 8 bytes and checks the signature
 * and version found there. loadFileMap walks the node tree recursively and records each file's
 * absolute location, size, encryption and compression under its prefixed path. Entry content is
 * read through File.Reader, which wraps a fresh clone of the package source positioned at the
 * entry and bounds reads and seeks to the entry size, so several readers can be open at once
 * without moving each other.
 */
package com.oc.pkg;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Package {
    private static final byte[] signature = new byte[] {
        0x2E,0x70,0x61,0x63,0x6B,0x61,0x67,0x65,
    };

    private final HashMap<String, File> files = new HashMap<>();
    /**
     * The package's own clone, which unseal and loadFileMap move through while parsing the index;
     * readers do not read through it but clone it.
     */
    private final DataSource dataSource;

    // [public interface]

    public static class File {
        private long location;
        private int size;
        private Encryption encryption;
        private Compression compression;

        private File() {
        }

        public int getSize() {
            return size;
        }

        /**
         * A bounded view of size bytes beginning at the absolute offset start. transferred counts
         * the bytes consumed, and flags, not the status of the underlying source, is what good(),
         * fail() and end() report.
         */
        public static class Reader extends DataSource implements Seekable {
            private final DataSource dataSource;
            private final long start;
            private final int size;
            private int transferred;
            private State flags;

            public enum State {
                GOOD, FAIL, END
            }

            private Reader(DataSource source, long location, int size) {
                this.dataSource = source;
                this.start = location;
                this.size = size;
                this.transferred = 0;
                // The seek result sets the starting state, so a reader whose positioning fails
                // begins as FAIL.
                this.flags = ((Seekable)dataSource).seek(start) ? State.GOOD : State.FAIL;
            }

            @Override
            public byte get() {
                byte result = 0;
                // Once transferred reaches size, no byte is read; the state becomes END and 0 is
                // returned.
                if (this.transferred < this.size) {
                    result = this.dataSource.get();

                    if (this.dataSource.good()) {
                        ++this.transferred;
                    }
                    else {
                        this.flags = State.FAIL;
                        result = 0;
                    }
                }
                else {
                    this.flags = State.END;
                }
                return result;
            }

            @Override
            public long get(byte[] targetArray, long length) {
                long result = 0;
                if (targetArray.length > 0) {
                    // With size 10 and transferred 7, a request for 5 is clamped to 3 and END is
                    // set before the read.
                    long available = this.size - this.transferred;

                    if (available < length) {
                        length = available;
                        this.flags = State.END;
                    }

                    result = this.dataSource.get(targetArray, length);

                    // A read shorter than the clamped length replaces END with FAIL and leaves
                    // transferred unchanged.
                    if (this.dataSource.good() && result == length) {
                        this.transferred += result;
                    }
                    else {
                        this.flags = State.FAIL;
                    }

                    // A -1 from the source at end of file reaches callers as 0 bytes.
                    if (result <= 0) {
                        result = 0;
                    }
                }

                return result;
            }

            @Override
            public boolean seek(long offset, ReferencePoint referencePoint) {
                // Offsets are relative to the entry. With start 100 and size 50, seek(-10, END)
                // gives 140, which is accepted and sets transferred to 40; seek(10, END) gives
                // 160, which is rejected and leaves the position unchanged.
                long newPosition = offset;

                switch (referencePoint) {
                    case BEGINNING:
                        newPosition += start;
                        break;

                    case CURRENT:
                        // tell() is already relative to start, so start is added back to get an
                        // absolute position.
                        newPosition += start + tell();
                        break;

                    case END:
                        newPosition += start + size;
                        break;
                }

                if (newPosition >= start && newPosition <= start + size && ((Seekable)dataSource).seek(newPosition)) {
                    // reads go on from there, up to the end of the file
                    this.transferred = (int) (newPosition - start);
                    this.flags = State.GOOD;
                    return true;
                }
                return false;
            }

            @Override
            public boolean seek(long offset) {
                return seek(offset, ReferencePoint.BEGINNING);
            }

            @Override
            public long tell() {
                return ((Seekable)dataSource).tell() - start;
            }

            /** Releases the file handle of the clone this reader reads through */
            public void close() {
                if (dataSource instanceof FileReader) ((FileReader) dataSource).close();
            }

            @Override
            public boolean good() {
                return this.flags == State.GOOD;
            }

            @Override
            public boolean fail() {
                return this.flags == State.FAIL;
            }

            @Override
            public boolean end() {
                return this.flags == State.END;
            }

            @Override
            public boolean finite() {
                return true;
            }

            @Override
            public void markFail() {
                this.flags = State.FAIL;
            }
        }
    }

    public static enum Encryption {
        INVALID_VALUE(-1),
        NO_ENCRYPTION(0),
        RND64_ECB(1),
        AES128_CBC(2),
        ;

        private final int value;

        /**
         * Any stored value other than 0, 1 or 2 maps to INVALID_VALUE, which stops loadFileMap and
         * makes unwrap return null.
         */
        public static Encryption fromValue(int value) {
            Encryption encryption = INVALID_VALUE;
            switch (value) {
            case 0:
                encryption = NO_ENCRYPTION;
                break;

            case 1:
                encryption = RND64_ECB;
                break;

            case 2:
                encryption = AES128_CBC;
                break;
            }
            return encryption;
        }

        private Encryption(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static enum Compression {
        INVALID_VALUE(-1),
        NO_COMPRESSION(0),
        DEFLATE(1),
        ;

        private final int value;

        public static Compression fromValue(int value) {
            Compression compression = INVALID_VALUE;
            switch (value) {
            case 0:
                compression = NO_COMPRESSION;
                break;

            case 1:
                compression = DEFLATE;
                break;
            }
            return compression;
        }

        private Compression(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    // --------------------------------------------------------------------------------------------------------------------------------

    /** Unwrap a package.
     *  
     * @param path Path to package.
     * @param prefix Prefix to every file in the package.
     * @param secret Package key.
     * @return Read Only Package
     */
    public static Package unwrap(String path, String prefix, String secret) {
        return unwrap(new FileReader(path), prefix, secret);
    }

    /** Unwrap a package.
     * 
     * @param dataSource Reader with path to package.
     * @param prefix Prefix to every file in the package.
     * @param secret Package key.
     * @return Read Only Package
     */
    public static Package unwrap(DataSource dataSource, String prefix, String secret) {
        // Seeking is needed to reach the footer, and cloning gives each reader its own cursor; the
        // package parses a clone rather than the caller's source.
        if (dataSource instanceof Seekable && dataSource instanceof Cloneable && !dataSource.fail()) {
            Package result = new Package((DataSource)(((Cloneable<?>)dataSource).clone()), secret);
    
            // unseal must run first because it leaves the source at the root node count that
            // loadFileMap reads. A failure at any point, even after some entries were mapped,
            // discards the package.
            if (unseal(result) && loadFileMap(result, prefix)) {
                return result;
            }
        }
        return null;
    }

    /** Check if package signature is valid and move to the root block. */
    private static boolean unseal(Package pkg) {
        // The last 8 bytes hold the absolute root block offset as a little-endian int64. The root
        // block starts with 8 signature bytes and a version byte that must be 0, followed by two
        // 32-bit fields that are ignored.
        DataSource dataSource = pkg.dataSource;

        // Go to footer and read the root block pointer.
        if (((Seekable)dataSource).seek(-8, Seekable.ReferencePoint.END)) {
            // Goto root block
            if (((Seekable)dataSource).seek(dataSource.getInt64(), Seekable.ReferencePoint.BEGINNING)) {

                byte[] signature = dataSource.getArray(8);
                byte version = dataSource.getInt8();

                // Skip two 32-bit header fields.
                dataSource.getInt32();
                dataSource.getInt32();

                if (dataSource.good()) {
                    if (Arrays.equals(Package.signature, signature) && version == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Load file map from table into memory. */
    private static boolean loadFileMap(Package pkg, String prefix) {
        boolean result = false;
        DataSource dataSource = pkg.dataSource;

        // Prefix "res" becomes "res/", null becomes empty, and empty stays empty, so top-level
        // names get no leading slash. For example, a directory "img" holding "a.png" recurses with
        // "res/img", which is stored as "res/img/a.png".
        if (prefix == null) {
            prefix = new String();
        } else if (!prefix.isEmpty() && !prefix.endsWith("/")) {
            prefix = prefix + "/";
        }

        // Read number of nodes in the root block.
        int numberOfNodes = dataSource.getInt16();

        if (dataSource.good()) {
            for (int node = 0; node < numberOfNodes; ++node) {
                // Each node is a length-prefixed UTF-8 name and then a type byte. Type 0 is a file
                // record; type 1 is a directory whose own node list follows inline and is parsed
                // by recursion; any other type ends the load.
                String nodeName = dataSource.getString();
                int nodeType = dataSource.getInt8();

                if (dataSource.good()) {
                    if (nodeType == 0) {
                        // Node is a file
                        File file = new File();

                        // A file record is an int64 location, an int32 size, an encryption byte
                        // and a compression byte.
                        file.location = dataSource.getInt64();
                        file.size = dataSource.getInt32();
                        file.encryption = Encryption.fromValue(dataSource.getInt8());
                        file.compression = Compression.fromValue(dataSource.getInt8());

                        // An unknown encryption or compression code ends the whole load. A path
                        // seen twice keeps the later record, because put replaces the earlier one.
                        if (dataSource.good() && file.encryption != Encryption.INVALID_VALUE && file.compression != Compression.INVALID_VALUE) {
                            // File was read upto this point successfully. Store it into the pckage's file map.
                            pkg.files.put(prefix + nodeName, file);
                        }
                        else {
                            return result;
                        }
                    }
                    else if (nodeType == 1) {
                        // Read a directory block
                        if (!loadFileMap(pkg, prefix + nodeName)) {
                            return result;
                        }
                    }
                    else {
                        return result;
                    }
                }
                else {
                    return result;
                }
            }
            // Reached only after every node of this block has been parsed, which leaves the source
            // just past the block, where the parent continues with its next node.
            result = true;
        }
        return result;
    }

    private Package(DataSource dataSource, String secret) {
        this.dataSource = dataSource;
    }

    public Set<Map.Entry<String, File>> getFiles() {
        return files.entrySet();
    }

    public File getFile(String path) {
        return files.get(path);
    }

    public File.Reader getFileReader(String path) {
        return getFileReader(getFile(path));
    }

    public File.Reader getFileReader(File file) {
        if (file != null) {
            // Each call clones the package source, so readers get independent positions; the
            // caller should call close() to release the handle.
            return new File.Reader((DataSource)(((Cloneable<?>)dataSource).clone()), file.location, file.size);
        }
        return null;
    }

    public byte[] getFileContent(String path) {
        return getFileContent(getFile(path));
    }

    public byte[] getFileContent(File file) {
        if (file != null) {
            File.Reader reader = getFileReader(file);
            if (reader != null) {
                // The reader is closed before the length check, so the handle is released whether
                // or not the content has exactly the entry size.
                byte[] content = reader.getArray(file.getSize());
                reader.close();
                if (content != null && content.length == file.getSize()) {
                    return content;
                }
            }
        }
        return null;
    }
}
