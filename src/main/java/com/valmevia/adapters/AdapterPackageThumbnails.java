/*
 * Shows one thumbnail image per relative path, resolved under the storage folder on external
 * storage. Each bind decodes the file through Tools.decodeFile and falls back to the
 * package_notfound_old drawable when that returns null. Items have no model object, so getItem is
 * null and every id is 0.
 */
package com.valmevia.adapters;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valmevia.configuration.Configuration;
import com.valmevia.player.R;
import com.valmevia.tools.Tools;

import java.io.File;
import java.util.ArrayList;

public class AdapterPackageThumbnails extends BaseAdapter {

	ArrayList<String> thumbnailsPath;
	

	public AdapterPackageThumbnails(ArrayList<String> thumbnailsPath) {
		this.thumbnailsPath = thumbnailsPath;		
	}	

	@Override
	public int getCount() {
		return thumbnailsPath.size();
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(convertView == null){
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_package_thumb_preview, null);
		}
		
		ImageView ivThumbImage 	= (ImageView) convertView.findViewById(R.id.iv_package_thumb);	
			
		// Example: the path "abc/t1.png" becomes the external storage root, then PATH_STORAGE,
		// then abc/t1.png.
		String pathName = Environment.getExternalStorageDirectory() + File.separator + Configuration.PATH_STORAGE + File.separator + thumbnailsPath.get(position);
		
		// The decode runs on the calling thread at every bind, including when a reused row is
		// rebound.
		Bitmap bmp = Tools.decodeFile(pathName);
		
		if (bmp!=null) {
			ivThumbImage.setImageBitmap(bmp);
		} else {
			ivThumbImage.setImageResource(R.drawable.package_notfound_old);
		}			
		
		return convertView;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// Callers get no item object back; only the path list drives the rows.
		return null;
	}
}
