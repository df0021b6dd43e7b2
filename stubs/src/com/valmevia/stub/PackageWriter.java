/*
 * Stand-in content server (stubs/): writes a folder into a .package container, the format that
 * com.oc.pkg.Package reads, with com.solsazo.util.FileWriter. Books and readers of the stand-in are
 * wrapped with it; it is also run once to make the app's reader assets R0 and R1.
 */
package com.valmevia.stub;

import com.solsazo.util.FileWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PackageWriter {

	private static final byte[] SIGNATURE = {0x2E, 0x70, 0x61, 0x63, 0x6B, 0x61, 0x67, 0x65};

	private PackageWriter() {}

	/** Usage: PackageWriter <folder> <package file> */
	public static void main(String[] args) throws IOException {
		write(new File(args[0]), new File(args[1]));
	}

	/**
	 * Layout: the bytes of every file, one after the other; then the root block (signature, version 0,
	 * two int32 header fields, the node table); last an int64 pointing at the root block. A node is a
	 * name and a type: a file (0) gives its location, size, encryption and compression (0, 0); a
	 * folder (1) is followed by its own node table.
	 */
	public static void write(File folder, File target) throws IOException {
		target.getParentFile().mkdirs();
		target.delete();
		FileWriter writer = new FileWriter(target);
		try {
			List<long[]> locations = new ArrayList<long[]>();
			writeContents(writer, folder, locations);
			long root = writer.tell();
			boolean ok = writer.write(SIGNATURE) && writer.putInt8((byte) 0) && writer.putInt32(0) && writer.putInt32(0);
			ok = ok && writeTable(writer, folder, locations.iterator()) && writer.putInt64(root);
			if (!ok) {throw new IOException("cannot write " + target);}
		} finally {
			writer.close();
		}
	}

	private static File[] children(File folder) {
		File[] files = folder.listFiles();
		Arrays.sort(files);
		return files;
	}

	private static void writeContents(FileWriter writer, File folder, List<long[]> locations) throws IOException {
		for (File file : children(folder)) {
			if (file.isDirectory()) {
				writeContents(writer, file, locations);
			} else {
				byte[] content = Files.readAllBytes(file.toPath());
				locations.add(new long[]{writer.tell(), content.length});
				if (!writer.write(content)) {throw new IOException("cannot write " + file);}
			}
		}
	}

	private static boolean writeTable(FileWriter writer, File folder, java.util.Iterator<long[]> locations) {
		File[] files = children(folder);
		boolean ok = writer.putInt16((short) files.length);
		for (File file : files) {
			ok = ok && writer.putString(file.getName());
			if (file.isDirectory()) {
				ok = ok && writer.putInt8((byte) 1) && writeTable(writer, file, locations);
			} else {
				long[] location = locations.next();
				ok = ok && writer.putInt8((byte) 0) && writer.putInt64(location[0]) && writer.putInt32((int) location[1])
						&& writer.putInt8((byte) 0) && writer.putInt8((byte) 0);
			}
		}
		return ok;
	}
}
