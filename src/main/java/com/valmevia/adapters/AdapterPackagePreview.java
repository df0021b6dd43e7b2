/*
 * Binds ModelPackage rows to the package preview layout through a ViewHolder kept in each view's
 * tag. Each bind first hides every status widget. It then starts an AsyncTask that decodes the
 * package icon from external storage, and after that shows widgets according to the adapter type.
 * In the my-apps mode it also follows the package's download state. The holder's position stamp
 * lets an icon task that finishes late tell that its row has since been reused for another
 * package.
 */
package com.valmevia.adapters;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valmevia.application.ValmeviaApplication;
import com.valmevia.configuration.Configuration;
import com.valmevia.download.Downloadable;
import com.valmevia.fragments.FragmentMyApps;
import com.valmevia.models.ModelPackage;
import com.valmevia.player.R;
import com.valmevia.tools.Tools;
import com.valmevia.tools.l;

import java.io.File;
import java.util.ArrayList;

public class AdapterPackagePreview extends BaseAdapter {

	/**
	 * FOR_MY_APPS shows download state and details, FOR_KIOSK hides them, and FOR_KIOS_SEEALL
	 * matches neither branch in getView, so only the common reset applies to it.
	 */
	public enum PackageAdapterType{
		FOR_MY_APPS,
		FOR_KIOSK,
		FOR_KIOS_SEEALL
	}

	ArrayList<ModelPackage> modelPackages;
	private PackageAdapterType type;
	/**
	 * Checked only for NEEDS_UPDATE packages, to choose between the update badge and the
	 * downloaded look.
	 */
	private FragmentMyApps.AdapterType adapterType;	

	public AdapterPackagePreview(ArrayList<ModelPackage> packages, PackageAdapterType type, FragmentMyApps.AdapterType adapterType) {
		l.i("AdapterPackagePreview packages " + packages);
		this.adapterType = adapterType;
		modelPackages = packages;
		this.type = type;
	}	

	static protected class ViewHolder{
		ImageView ivMainImage;

		ImageView ivStatusBlack;
		ImageView ivStatusWhite;

		TextView tvTitle;
		ImageView ivMask;	
		TextView tvISBN;
		TextView tvLicenseType;
		TextView tvDownloadInfo;
		ImageView ivPlayAndPause;
		Button btnClose;
		ProgressBar progressBar;
		TextView tvExpiration;
		/**
		 * The row this holder was last bound to, compared by the icon task when it finishes.
		 */
		int position;
	}

	@Override
	public int getCount() {
		try{
			if(modelPackages != null){
				return modelPackages.size();
			}else{
				l.e("getCount modelpackage es null");		
			}
		} catch (Exception e) {
			l.e("Error getCount " + e.toString());	
			e.printStackTrace();
		}			

		// Reached when the list is null or size throws.
		return -1;
	}

	@Override
	public ModelPackage getItem(int position) {
		return modelPackages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;		

		if(convertView == null){
			// Typefaces are loaded from assets only when a new row is inflated; reused rows keep
			// the fonts set here.
			Typeface tfLight = Typeface.createFromAsset(ValmeviaApplication.getAppContext().getAssets(),"fonts/Oswald-Light.ttf");
			Typeface tfRegular = Typeface.createFromAsset(ValmeviaApplication.getAppContext().getAssets(),"fonts/Oswald-Regular.ttf");

			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_package_preview, null);
			convertView.setDrawingCacheEnabled(true);

			viewHolder = new ViewHolder();	

			viewHolder.ivMainImage 		= (ImageView) 	convertView.findViewById(R.id.package_background);
			viewHolder.tvTitle 			= (TextView) 	convertView.findViewById(R.id.book_preview_title);
			viewHolder.tvTitle.setTypeface(tfRegular);
			viewHolder.ivMask 			= (ImageView) 	convertView.findViewById(R.id.package_mask);

			viewHolder.ivStatusWhite	= (ImageView) 	convertView.findViewById(R.id.pkg_status_white);
			viewHolder.ivStatusBlack	= (ImageView) 	convertView.findViewById(R.id.pkg_status_black);

			viewHolder.ivPlayAndPause 	= (ImageView) 	convertView.findViewById(R.id.play_pause);

			viewHolder.tvISBN 			= (TextView) 	convertView.findViewById(R.id.book_preview_isbn);
			viewHolder.tvISBN.setTypeface(tfLight);
			viewHolder.tvLicenseType 	= (TextView) 	convertView.findViewById(R.id.book_preview_lincensetype);
			viewHolder.tvLicenseType.setTypeface(tfLight);
			viewHolder.tvExpiration 	= (TextView) 	convertView.findViewById(R.id.book_preview_expiration);
			viewHolder.tvExpiration.setTypeface(tfLight);
			viewHolder.tvDownloadInfo	= (TextView) 	convertView.findViewById(R.id.book_preview_download_info);
			viewHolder.progressBar	 	= (ProgressBar)	convertView.findViewById(R.id.pb_download);	
			viewHolder.btnClose			= (Button) 		convertView.findViewById(R.id.button_delete_package);

			convertView.setTag(viewHolder);

			viewHolder.tvDownloadInfo.setText("");
			viewHolder.tvDownloadInfo.setText("Iniciando...");

		} else {
			convertView.setDrawingCacheEnabled(true);
			viewHolder = (ViewHolder) convertView.getTag();
		}	

		// The image task loads this row's package, and skips the holder once it shows another row.
		viewHolder.position = position;

		final ModelPackage modelPackage = modelPackages.get(viewHolder.position);

		viewHolder.tvTitle.setText( modelPackage.title );
		viewHolder.tvISBN.setText( modelPackage.project );
		// Any type other than Configuration.keyStudent gets the teacher label.
		viewHolder.tvLicenseType.setText( parent.getResources().getString(R.string.license_type) 
				+ (modelPackage.type.equals(Configuration.keyStudent) ? parent.getResources().getString(R.string.student) : parent.getResources().getString(R.string.teacher) ));

		// The reset makes a reused row start with no leftover mask, badge, progress or button from
		// its previous package before the state switch turns some of them back on.
		viewHolder.ivMask.setVisibility(View.INVISIBLE);
		viewHolder.ivStatusWhite.setVisibility(View.INVISIBLE);
		viewHolder.ivStatusBlack.setVisibility(View.INVISIBLE);
		viewHolder.progressBar.setVisibility(View.INVISIBLE);
		viewHolder.tvDownloadInfo.setVisibility(View.INVISIBLE);
		viewHolder.ivPlayAndPause.setVisibility(View.INVISIBLE);
		viewHolder.tvExpiration.setVisibility(View.GONE);
		viewHolder.btnClose.setVisibility(View.INVISIBLE);

		// This replaces the INVISIBLE set above, so the text takes no space until the DOWNLOADING
		// case shows it.
		viewHolder.tvDownloadInfo.setVisibility(View.GONE);

		AsyncTask<ViewHolder, Void, Bitmap> imageLoader = new AsyncTask<ViewHolder, Void, Bitmap>() {

			private ViewHolder v;

			@Override
			protected Bitmap doInBackground(ViewHolder... params) {
				// Example: bound at row 3, the task starts; the holder is rebound to row 9 while
				// decoding, so v.position becomes 9 and the row 3 bitmap is dropped in
				// onPostExecute.
				v = params[0];

				String pckgIdentifier = modelPackage.package_identifier;
				String urlForDownloadResourcesSufix = "/version_web/sources/";
				// A defined reader_identifier drops the sources folder. Example: identifier "abc"
				// and icon "i.png" give abc/version_web/i.png, and without a reader
				// abc/version_web/sources/i.png.
				if ( Tools.isDefined(modelPackage.reader_identifier) ) {
					urlForDownloadResourcesSufix = "/version_web/";
				}
				
				String commonPath =  pckgIdentifier + urlForDownloadResourcesSufix +  modelPackage.icon;			
				String path = Environment.getExternalStorageDirectory() + File.separator + Configuration.PATH_STORAGE + File.separator + commonPath;

				// A null result makes onPostExecute show the package_notfound_old drawable.
				Bitmap bmp = Tools.decodeFile(path);

				return bmp;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				// The holder was recycled for another row meanwhile
				if (v.position != position) return;

				if(result != null){
					v.ivMainImage.setImageBitmap(result);
				}else{
					v.ivMainImage.setImageResource(R.drawable.package_notfound_old);
				}
			}		
		};	

		imageLoader.execute(viewHolder);




		if (type == PackageAdapterType.FOR_MY_APPS){
			viewHolder.tvISBN.setVisibility(View.VISIBLE);
			viewHolder.tvLicenseType.setVisibility(View.VISIBLE);
			viewHolder.tvExpiration.setVisibility(View.VISIBLE);

			// The delete button appears only when deletion is allowed by configuration and the
			// package has local data or a download in progress. ON_CLOUD and other states leave it
			// hidden.
			if (Configuration.allowDeletePackage && 
					(modelPackage.downloadState.equals(Downloadable.DownloadState.DOWNLOADED) ||
							modelPackage.downloadState.equals(Downloadable.DownloadState.NEEDS_UPDATE) || 
							modelPackage.downloadState.equals(Downloadable.DownloadState.DOWNLOADING) ||
							modelPackage.downloadState.equals(Downloadable.DownloadState.DOWNLOAD_PAUSED))){

				viewHolder.btnClose.setVisibility(View.VISIBLE);
				viewHolder.btnClose.setOnClickListener(new View.OnClickListener() {							
					@Override
					public void onClick(View arg0) {
						modelPackage.delete();
					}
				});
			}				




			String strExpires = modelPackage.expires_at;
			String expirationDate = "";
			if(Tools.isDefined(strExpires)){

				// An undefined expiry, or a conversion that yields nothing defined, leaves the
				// expiration text empty.
				expirationDate = Tools.changeDateFormat( strExpires );

			}

			if(Tools.isDefined(expirationDate)){
				viewHolder.tvExpiration.setText("Caducidad: " + expirationDate);
			}else{
				viewHolder.tvExpiration.setText("");
			}

			// These scaled values are only tested for being above zero; the label shows the
			// ConverToMB text of the raw byte counts.
			float current_bytes = 0;
			float total_bytes 	= 0;

			if(modelPackage.bytesDownloaded > 0){
				current_bytes = modelPackage.bytesDownloaded / 10000;
			}		

			if(modelPackage.totalSizeOfItsFiles > 0){
				total_bytes = modelPackage.totalSizeOfItsFiles / 10000;
			}		

			String current = Tools.ConverToMB(modelPackage.bytesDownloaded);
			String total = Tools.ConverToMB(modelPackage.totalSizeOfItsFiles);

			switch (modelPackage.downloadState) {
			case ON_CLOUD:						
				viewHolder.ivMask.setVisibility(View.VISIBLE);
				viewHolder.ivStatusBlack.setImageResource(R.drawable.button_mask_cloud);
				viewHolder.ivStatusBlack.setVisibility(View.VISIBLE);					
				break;

			case DOWNLOADED:
				viewHolder.ivMask.setVisibility(View.INVISIBLE);
				viewHolder.ivStatusBlack.setImageResource(R.drawable.button_mask_tablet);						
				viewHolder.ivStatusBlack.setVisibility(View.VISIBLE);
				break;

			case DOWNLOADING:				

				viewHolder.tvDownloadInfo.setText("");
				viewHolder.tvDownloadInfo.setVisibility(View.VISIBLE);


				// More than three downloaders shows "En espera..." instead of "Iniciando...". The
				// check below overwrites either text when both byte counts are positive.
				if(Configuration.downloaderCount > 3){
					viewHolder.tvDownloadInfo.setText("En espera...");
				}else{
					viewHolder.tvDownloadInfo.setText("Iniciando...");
				}

				viewHolder.ivMask.setVisibility(View.VISIBLE);
				viewHolder.ivStatusWhite.setImageResource(R.drawable.cloud_downloading);
				viewHolder.ivPlayAndPause.setImageResource(R.drawable.pause);
				viewHolder.ivPlayAndPause.setVisibility(View.VISIBLE);
				viewHolder.ivStatusWhite.setVisibility(View.VISIBLE);
				viewHolder.progressBar.setVisibility(View.VISIBLE);
				// The progress is taken from download_progress and shown on the bar.
				viewHolder.progressBar.setProgress(Integer.valueOf(modelPackage.download_progress));

				if(current_bytes > 0 && total_bytes > 0){
					// Example: 5 MB of 20 MB downloaded shows the ConverToMB strings as
					// "(current/total)".
					viewHolder.tvDownloadInfo.setText("(" + current + "/" + total + ")");							
				}

				break;

			case DOWNLOAD_PAUSED:
				viewHolder.ivMask.setVisibility(View.VISIBLE);
				viewHolder.ivStatusWhite.setImageResource(R.drawable.cloud_downloading);
				// The play icon marks a paused download, where DOWNLOADING shows pause. The
				// progress bar stays visible but no byte text is shown.
				viewHolder.ivPlayAndPause.setImageResource(R.drawable.play);
				viewHolder.ivPlayAndPause.setVisibility(View.VISIBLE);
				viewHolder.ivStatusWhite.setVisibility(View.VISIBLE);
				viewHolder.progressBar.setVisibility(View.VISIBLE);
				viewHolder.progressBar.setProgress(Integer.valueOf(modelPackage.download_progress));
				break;			

			case NEEDS_UPDATE:
				// Only the needs-update listing shows the update badge; elsewhere the package
				// looks like a downloaded one.
				if (adapterType == FragmentMyApps.AdapterType.NEEDS_UPDATE){
					viewHolder.ivMask.setVisibility(View.VISIBLE);
					viewHolder.ivStatusWhite.setImageResource(R.drawable.needs_update);		

					viewHolder.ivStatusWhite.setVisibility(View.VISIBLE);
				}				
				else{
					viewHolder.ivMask.setVisibility(View.INVISIBLE);
					viewHolder.ivStatusBlack.setImageResource(R.drawable.button_mask_tablet);						
					viewHolder.ivStatusBlack.setVisibility(View.VISIBLE);
				}
				break;
					
			default:					
				// Any other state keeps the fully hidden look from the reset above.
				break;
			}				
		}else if (type == PackageAdapterType.FOR_KIOSK){
			// Kiosk rows show only the title and icon, with no state badges or license details.
			viewHolder.ivMask.setVisibility(View.INVISIBLE);
			viewHolder.ivStatusWhite.setVisibility(View.INVISIBLE);
			viewHolder.ivStatusBlack.setVisibility(View.INVISIBLE);
			viewHolder.tvISBN.setVisibility(View.GONE);
			viewHolder.tvLicenseType.setVisibility(View.GONE);
			viewHolder.tvExpiration.setVisibility(View.GONE);


		}

		return convertView;
	}	

}
