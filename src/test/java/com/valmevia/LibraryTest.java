/*
 * Tests the supporting libraries without the app's screens. writePackage builds packages on disk
 * from path and content pairs; Package.unwrap opens them, and a MultiPackage combines them and
 * answers lookups by path across every added package. Binary writers and readers are checked for
 * byte order, width and failure states. A keyed encoder and decoder pair is checked for the round
 * trip, the file providers for storage and asset files, and ZipManager for reading an entry back
 * after a scan. Files live in a TemporaryFolder or in the emulated external storage.
 */
package com.valmevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.oc.pkg.MultiPackage;
import com.oc.pkg.Package;
import com.oc.pkg.Seekable;
import com.solsazo.util.FileReader;
import com.solsazo.util.FileWriter;
import com.solsazo.util.MemoryReader;
import com.solsazo.util.MemoryWriter;
import com.solsazo.util.ObfuscationDecoder;
import com.solsazo.util.ObfuscationEncoder;
import com.valmevia.stub.PackageWriter;
import com.valmevia.tools.ZipManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import file_explorer.FilesProviderManager;
import file_explorer.FilesProviderManager.FilesProviderKind;

/** The library parts: package containers, little-endian streams, file providers, zips. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Takes alternating relative paths and contents, so the count must be even; each file goes
	 * under a fresh folder, which is then packed into name.package beside it.
	 */
	private File writePackage(String name, String... pathsAndContents) throws Exception {
		File folder = temp.newFolder(name);
		for (int i = 0; i < pathsAndContents.length; i += 2) {
			File file = new File(folder, pathsAndContents[i]);
			// Creates the subfolders for nested paths such as css/book.css.
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), pathsAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		File target = new File(temp.getRoot(), name + ".package");
		PackageWriter.write(folder, target);
		return target;
	}

	@Test
	public void packagesAreReadThroughOneMultiPackage() throws Exception {
		File book = writePackage("book", "index.html", "<h1>Libro</h1>", "css/book.css", "h1{}");
		File reader = writePackage("reader", "reader.js", "start();");

		MultiPackage active = new MultiPackage();
		// The book is added with the prefix sources, so its files are looked up as sources/...,
		// while the reader package is added with an empty prefix.
		assertTrue(active.addPackage(Package.unwrap(book.getPath(), "sources", null)));
		assertTrue(active.addPackage(Package.unwrap(reader.getPath(), "", "")));

		Package.File css = active.getFile("sources/css/book.css");
		// Reads exactly the size the package records for the file, here the four bytes of h1{}.
		byte[] content = active.getFileReader("sources/css/book.css").getArray(css.getSize());
		assertEquals("h1{}", new String(content, StandardCharsets.UTF_8));
		// a reader sought back, relative to where it is, reads the file again from there
		Package.File.Reader again = active.getFileReader("sources/css/book.css");
		assertEquals("h1", new String(again.getArray(2), StandardCharsets.UTF_8));
		// After 2 bytes have been read the position is 2; seeking -2 from the current point
		// returns it to 0, so the next 4 bytes are the whole file again.
		assertTrue(again.seek(-2, Seekable.ReferencePoint.CURRENT));
		assertEquals("h1{}", new String(again.getArray(4), StandardCharsets.UTF_8));
		// Unwrapped with a null prefix, the reader's file is found by its bare name.
		assertEquals("start();", new String(Package.unwrap(reader.getPath(), null, null).getFileContent("reader.js"), StandardCharsets.UTF_8));
		// index.html exists only under the book's prefix, so the bare path finds nothing, and an
		// unknown path gives a null reader.
		assertNull(active.getFile("index.html"));
		assertNull(active.getFileReader("missing.txt"));
	}

	@Test
	public void damagedPackageGivesNull() throws Exception {
		File book = writePackage("damaged", "index.html", "<h1>Libro</h1>");
		try (RandomAccessFile file = new RandomAccessFile(book, "rw")) {
			// Cutting off the last 3 bytes damages the package so that unwrap rejects it.
			file.setLength(file.length() - 3);
		}
		assertNull(Package.unwrap(book.getPath(), "", null));
		assertNull(Package.unwrap(new File(temp.getRoot(), "missing.package").getPath(), "", null));
		// A null package passed to addPackage is refused with false.
		assertFalse(new MultiPackage().addPackage(Package.unwrap(book.getPath(), "", null)));
	}

	@Test
	public void valuesComeBackInTheOrderAndWidthTheyWereWritten() throws Exception {
		File file = temp.newFile("values.bin");
		FileWriter writer = new FileWriter(file);
		// The writes are chained with &&, so the assertion fails at the first write that reports
		// failure.
		assertTrue(writer.putInt16((short) -2) && writer.putInt32(0x12345678) && writer.putInt64(-5L) && writer.putString("año"));
		writer.close();
		// Little-endian: -2 as 16 bits is 0xFFFE, written FE FF, and 0x12345678 is written 78 56
		// 34 12; only these first 6 bytes are compared.
		assertArrayEquals(new byte[]{(byte) 0xFE, (byte) 0xFF, 0x78, 0x56, 0x34, 0x12}, java.util.Arrays.copyOf(Files.readAllBytes(file.toPath()), 6));

		FileReader reader = new FileReader(file);
		// Reads follow the same order and widths as the writes above.
		assertEquals(-2, reader.getInt16());
		assertEquals(0x12345678, reader.getInt32());
		assertEquals(-5L, reader.getInt64());
		assertEquals("año", reader.getString());
		reader.close();

		// a file that could not be opened, or no memory at all, reads as failed
		FileReader missing = new FileReader(new File(temp.getRoot(), "missing.bin"));
		// A reader on a file that does not exist reports failure: seek returns false and tell
		// gives -1.
		assertFalse(missing.seek(0));
		assertEquals(-1, missing.tell());
		assertTrue(new MemoryReader((byte[]) null).fail());
	}

	@Test
	public void obfuscatedDataDecodesOnlyWithTheSameKey() {
		byte[] memory = new byte[64];
		ObfuscationEncoder encoder = new ObfuscationEncoder(new MemoryWriter(memory), 1234);
		// Encodes an int and a string into a 64-byte buffer with key 1234; the plain text must not
		// appear among the stored bytes.
		assertTrue(encoder.putInt32(42) && encoder.putString("texto"));
		assertFalse(new String(memory, StandardCharsets.UTF_8).contains("texto"));

		ObfuscationDecoder decoder = new ObfuscationDecoder(new MemoryReader(memory), 1234);
		assertEquals(42, decoder.getInt32());
		assertEquals("texto", decoder.getString());
		// A decoder with a different key reads some other value from the same bytes.
		assertTrue(42 != new ObfuscationDecoder(new MemoryReader(memory), 4321).getInt32());
	}

	@Test
	public void providersGiveFilesFromAssetsAndExternalStorage() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "notas/hoja.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "hoja".getBytes(StandardCharsets.UTF_8));

		FilesProviderManager.FilesProvider storage = FilesProviderManager.getFilesProvider(FilesProviderKind.EXTERNAL_STORAGE_FILES_PROVIDER);
		// The external provider resolves paths relative to external storage, and a missing file
		// comes back as null.
		assertEquals("hoja", storage.getFile("notas/hoja.txt", null).toString("UTF-8"));
		assertNull(storage.getFile("notas/otra.txt", null));

		FilesProviderManager.FilesProvider assets = FilesProviderManager.getFilesProvider(FilesProviderKind.ASSETS_FILES_PROVIDER);
		// The assets provider reads from the app's assets and also returns null for a missing
		// name.
		assertEquals("1", assets.getFile("R0_VALMEVIA.txt", null).toString("UTF-8"));
		assertNull(assets.getFile("no-such-asset", null));
	}

	@Test
	public void zipEntryIsReadBack() throws Exception {
		File zip = new File(Environment.getExternalStorageDirectory(), "book.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("index.html"));
			out.write("indice".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("imsmanifest.xml"));
			out.write("<manifest/>".getBytes(StandardCharsets.UTF_8));
		}
		// The zip is scanned first; entries are then opened by zip path and entry name.
		ZipManager.getInstance().scanZip(zip.getPath());
		try (InputStream entry = ZipManager.getInstance().getInputStream(zip.getPath(), "imsmanifest.xml")) {
			assertEquals("<manifest/>", new String(entry.readAllBytes(), StandardCharsets.UTF_8));
		}
		try {
			ZipManager.getInstance().getInputStream(zip.getPath(), "missing.xml");
			throw new AssertionError("a missing entry must throw");
		} catch (java.io.EOFException expected) {
			assertNotNull(expected.getMessage());
		}
	}
}
