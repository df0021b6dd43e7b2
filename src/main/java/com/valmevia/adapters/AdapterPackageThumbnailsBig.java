/*
 * Shows one large thumbnail per relative path, using the big thumbnail layout. Each path is
 * resolved under the storage folder on external storage and decoded with BitmapFactory, and the
 * package_notfound_old drawable is shown when decoding fails. Items have no model object, so
 * getItem is null and every id is 0.
 */
package com.valmevia.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valmevia.configuration.Configuration;
import com.valmevia.player.R;

import java.io.File;
import java.util.ArrayList;

public class AdapterPackageThumbnailsBig extends BaseAdapter {

	ArrayList<String> thumbnailsPath;
	

	public AdapterPackageThumbnailsBig(ArrayList<String> thumbnailsPath) {
		this.thumbnailsPath = thumbnailsPath;		
	}	

	@Override
	public int getCount() {
		return thumbnailsPath.size();
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(convertView == null){
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_package_thumb_preview_big, null);
		}
		
		ImageView ivThumbImage 	= (ImageView) convertView.findViewById(R.id.iv_package_thumb);	
			
		String pathName = Environment.getExternalStorageDirectory() + File.separator + Configuration.PATH_STORAGE + File.separator + thumbnailsPath.get(position);
		// BitmapFactory.decodeFile returns null for a missing or undecodable file, which selects
		// the fallback drawable below. No sample size is given, so the image is decoded at full
		// resolution.
		Bitmap bmp = BitmapFactory.decodeFile(pathName);
		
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
		// Only the path list drives the rows, so no item object is exposed.
		return null;
	}	
}
