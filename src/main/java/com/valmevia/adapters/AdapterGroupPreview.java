/*
 * Fills a list row for each ModelGroup with its name and its avatar image. The avatar is read from
 * a file in the avatars folder on external storage. The icon_photo drawable is used when the
 * avatar is undefined, the file is missing or the decode returns null. Any exception is logged and
 * the row is returned as far as it was bound.
 */
package com.valmevia.adapters;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmevia.configuration.Configuration;
import com.valmevia.models.ModelGroup;
import com.valmevia.player.R;
import com.valmevia.tools.Tools;
import com.valmevia.tools.l;

import java.io.File;
import java.util.ArrayList;

public class AdapterGroupPreview extends BaseAdapter {

	ArrayList<ModelGroup> groups;
	
	/**
	 * The list is held, not copied, so changes to it show up on the next redraw.
	 */
	public AdapterGroupPreview(ArrayList<ModelGroup> groups){
		this.groups = groups;
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public ModelGroup getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		try{
			if(convertView == null){
				// Rows are inflated without a parent and reused. Each bind sets the image on every
				// path, so a recycled row never keeps another group's avatar.
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_group_preview, null);
			}
			
			ModelGroup grupo = groups.get(position);
			
			ImageView ivMainImage = (ImageView) convertView.findViewById(R.id.group_preview_image);
			TextView tvTitle = (TextView) convertView.findViewById(R.id.group_preview_title);
	
			// Built before the check, but only opened when the avatar is defined.
			String absolutePath = Environment.getExternalStorageDirectory() + File.separator + Configuration.PATH_STORAGE_AVATARS + File.separator + grupo.avatar;
					
			if(Tools.isDefined(grupo.avatar)){
				File avatarFile = new File(absolutePath);	
				if (avatarFile.exists()) {
					Bitmap bmp = Tools.decodeFile(absolutePath);
					if (bmp!=null) {
						ivMainImage.setImageBitmap(bmp);
					} else {
						ivMainImage.setImageResource(R.drawable.icon_photo);
					}
				} else {
					ivMainImage.setImageResource(R.drawable.icon_photo);
				}
			} else {
				ivMainImage.setImageResource(R.drawable.icon_photo);
			}
					
			tvTitle.setText( groups.get(position).name );
			
		}catch(Exception e) {
			l.e("AdaptersGroups.getView" + e.toString());
		}
		
		return convertView;
	}
}
