/*
 * Reads zip archives from file paths: scanZip prints the name of each entry, and getInputStream
 * opens a stream positioned at one named entry. The instance holds no state, so each call works on
 * its own archive.
 */
package com.valmevia.tools;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipManager {
	private static ZipManager instance = null; 
	
	public static ZipManager getInstance() {
		if(instance == null) 
			instance = new ZipManager(); 
		return instance; 
	}
	
	public void scanZip(String zipUri) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipUri);
			for(Enumeration<?> fileList = zip.entries(); fileList.hasMoreElements();)
			{
				ZipEntry entry = (ZipEntry)fileList.nextElement();
				System.out.println("  "+entry.getName());
			}
		} catch(Exception e) {
			// A failure to open or list the archive is only printed; the finally block still
			// closes the file if it was opened.
			e.printStackTrace();
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch(IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns the ZipInputStream itself, positioned at the first entry whose full in-archive name
	 * equals fileName exactly. Reading it stops at that entry's end, and the caller must close it.
	 */
	public InputStream getInputStream(String zip, String fileName) throws IOException {
	    ZipInputStream fichZip = new ZipInputStream(new FileInputStream(new File(zip)));
	    ZipEntry entry;

	    while((entry = fichZip.getNextEntry()) != null){
	        if(entry.getName().equals(fileName))
	            return fichZip;
	    }

	    // Reached once every entry has been passed without a match.
	    throw new EOFException("Cannot find " + fileName);
	}
}
