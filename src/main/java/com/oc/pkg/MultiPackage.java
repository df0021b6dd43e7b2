/*
 * Merges the file maps of several packages into one name index. For each name it keeps the package
 * that holds it, so a reader request goes back to that package's own data source. When a name is
 * present in more than one added package, it resolves to the package added last, because
 * HashMap.put replaces the earlier entry.
 */
package com.oc.pkg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MultiPackage {
    private final HashMap<String, Entry> files;
    private final ArrayList<Package> packages;

    private static class Entry {
        private final Package container;
        private final Package.File file;
        Entry(Package container, Package.File file) {
            this.container = container;
            this.file = file;
        }
    }

    public MultiPackage() {
        files = new HashMap<>();
        packages = new ArrayList<>();
    }

    public boolean addPackage(Package givenPackage) {
        boolean result = false;
        if (givenPackage != null) {
            packages.add(givenPackage);
            for (Map.Entry<String, Package.File> fileEntry: givenPackage.getFiles()) {
                files.put(fileEntry.getKey(), new Entry(givenPackage, fileEntry.getValue()));
            }
            result = true;
        }
        return result;
    }

    public Package.File getFile(String fileName) {
        Entry entry = files.get(fileName);
        return entry != null ? entry.file : null;
    }

    public Package.File.Reader getFileReader(String fileName) {
        Entry entry = files.get(fileName);
        // The reader comes from the owning package, which clones its source, so each call returns
        // a reader with its own position.
        return entry != null ? entry.container.getFileReader(entry.file) : null;
    }
}
