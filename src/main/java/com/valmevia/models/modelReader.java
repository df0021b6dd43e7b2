/*
 * Loads a reader file record from a cursor, on top of what ModelFile's fillWithCursor reads.
 */
package com.valmevia.models;

import android.database.Cursor;

import com.valmevia.download.Downloadable;
import com.valmevia.tools.Tools;
import com.valmevia.tools.l;

public class modelReader extends ModelFile {
	
	public String readerIdentifier;
	public modelReader() {
		
	}
	
	@Override
	public void fillWithCursor(Cursor cursorModelPackages) {
		super.fillWithCursor(cursorModelPackages);
		try {			
			this.id = Tools.getDataFromDDBB(cursorModelPackages, "id");
			this.path = Tools.getDataFromDDBB(cursorModelPackages, "path");
			this.readerIdentifier = Tools.getDataFromDDBB(cursorModelPackages, "reader_identifier");							
			this.downloaded = Tools.getDataFromDDBB(cursorModelPackages, "downloaded");								
			// Progress and the downloading and needs_update flags are reset on every load rather
			// than read from the row.
			this.download_progress = 0;
			this.downloading = "";
			this.needs_update = "";
			this.created_at = Tools.getDataFromDDBB(cursorModelPackages, "created_at");
			this.modified_at = Tools.getDataFromDDBB(cursorModelPackages, "modified_at");
			this.deleted_at = Tools.getDataFromDDBB(cursorModelPackages, "deleted_at");
			this.synced_at = Tools.getDataFromDDBB(cursorModelPackages, "synced_at");
			this.guid = Tools.addCuotesAtStartAndEnd(Tools.getDataFromDDBB(cursorModelPackages,"guid"));
			
			// The downloaded column is used as an index into DownloadState.values(), so "1"
			// selects the second constant. A non-numeric or out-of-range value is logged and
			// leaves downloadState as the superclass fill set it.
			this.downloadState = Downloadable.DownloadState.values()[Integer.valueOf(this.downloaded)];
		}catch(Exception e){
			l.e("modelReader.fillWithCursor: " + e.toString());
			e.printStackTrace();
		} 
	}
	
}
