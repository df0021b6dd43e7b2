/*
 * Shows the details of one package: its main image, loaded from external storage, a set of text
 * fields, and a strip of thumbnails whose paths are read from SQLite by the package guid.
 * setModelPackage must be called before the view is created, because onViewCreated reads
 * modelPackage straight away. Tapping a small thumbnail swaps the small layout for an enlarged
 * one. A tap outside it, a tap on an enlarged thumbnail, or a back press swaps back.
 * showingBigThumbs records which layout is showing and is shared by the listeners and
 * backButtonPressed.
 */
package com.valmevia.fragments;

import android.app.Fragment;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmevia.DDBB.SQLiteManager;
import com.valmevia.activities.ActivityContainer;
import com.valmevia.adapters.AdapterPackageThumbnails;
import com.valmevia.adapters.AdapterPackageThumbnailsBig;
import com.valmevia.configuration.Configuration;
import com.valmevia.custom_views.HorizontalListView;
import com.valmevia.models.ModelPackage;
import com.valmevia.player.R;
import com.valmevia.tools.Tools;

import java.io.File;
import java.util.ArrayList;

/**
 * Host activity is assumed to be an ActivityContainer when back is forwarded.
 */
public class FragmentPackageDetail extends Fragment {

    private View view;
    private HorizontalListView hlvThumbs;
    private HorizontalListView hlvThumbsBig;
    private ModelPackage modelPackage;
    /**
     * True only between openThumbsBig and closeThumbsBig. Both back paths read it to decide
     * whether to collapse the enlarged view or fall through.
     */
    private boolean showingBigThumbs;
    private RelativeLayout externalLayout;
    private RelativeLayout externalLayoutBig;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.layout_package_detail, container, false);

        hlvThumbs = (HorizontalListView) view.findViewById(R.id.hlv_thumbnails);
        hlvThumbsBig = (HorizontalListView) view.findViewById(R.id.hlv_thumbnails_big);

        externalLayout = (RelativeLayout) view.findViewById(R.id.layout_book_detail_external);
        // A tap on the outer area of the normal layout removes the whole fragment.
        externalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePackageDetail();
            }
        });

        externalLayoutBig = (RelativeLayout) view.findViewById(R.id.layout_book_detail_external_big);
        externalLayoutBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeThumbsBig();
            }
        });

        hlvThumbsBig.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                closeThumbsBig();
            }
        });

        // Puts the view into its normal mode from the start. This must come after both layouts are
        // looked up, since closeThumbsBig uses them.
        closeThumbsBig();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        ImageView ivMainImage = (ImageView) view.findViewById(R.id.iv_package);

        // The resource folder depends on the reader fields. For identifier "abc" with a reader
        // included and identified, commonPath is "abc/version_web/". Otherwise it is
        // "abc/version_web/sources/".
        String pckgIdentifier = modelPackage.package_identifier;
        String urlForDownloadResourcesSufix = "/version_web/sources/";

        if(Tools.isDefined(modelPackage.reader_included) && modelPackage.reader_included.equals("1") && Tools.isDefined(modelPackage.reader_identifier))
            urlForDownloadResourcesSufix = "/version_web/";


        String commonPath = pckgIdentifier + urlForDownloadResourcesSufix;
        // Icon path: external storage root, then Configuration.PATH_STORAGE, then commonPath, then
        // the icon file name.
        String path = new StringBuilder()
                .append(Environment.getExternalStorageDirectory())
                .append(File.separator)
                .append(Configuration.PATH_STORAGE)
                .append(File.separator)
                .append(commonPath)
                .append(modelPackage.icon)
                .toString();

        Bitmap bmp = Tools.decodeFile(path);

        // If decoding fails, for example because the file is missing, a bundled placeholder is
        // shown instead.
        if(bmp != null)
            ivMainImage.setImageBitmap(bmp);
        else
            ivMainImage.setImageResource(R.drawable.package_notfound_old);

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_pkg_detail_title);
        TextView tvSchoolLevel = (TextView) view.findViewById(R.id.tv_pkg_detail_school_level);
        TextView tvProject = (TextView) view.findViewById(R.id.tv_pkg_detail_project);
        TextView tvISBM = (TextView) view.findViewById(R.id.tv_pkg_detail_isbn);
        TextView tvSize = (TextView) view.findViewById(R.id.tv_pkg_detail_size);
        TextView tvDesc = (TextView) view.findViewById(R.id.tv_pkg_detail_description);

        tvTitle.setText(modelPackage.title);
        tvSchoolLevel.setText(modelPackage.schoolLevelName);
        tvProject.setText(modelPackage.project);
        // ISBN and size get localized labels, and the size is suffixed with the MB string.
        tvISBM.setText(this.getResources().getString(R.string.isbn) + " " + modelPackage.isbn);
        tvSize.setText(this.getResources().getString(R.string.size) + " " + modelPackage.size + " " + this.getResources().getString(R.string.MB));
        tvDesc.setText(modelPackage.description);

        Cursor cursorThumbnails = null;
        ArrayList<String> thumbnailsPath = new ArrayList<String>();
        try
        {
            // The guid comes quoted: its quotes go before it is escaped and quoted as a string
            // literal. DISTINCT drops duplicate rows, so each thumbnail is listed once.
            cursorThumbnails = SQLiteManager.getInstance().launchQuery("SELECT DISTINCT * FROM i2c_aux_packages_thumbnails where package_guid="
                    + DatabaseUtils.sqlEscapeString(Tools.deleteQuotes(modelPackage.guid)));

            while(cursorThumbnails.moveToNext())
            {
                // Thumbnail paths stay relative to the package folder and carry no storage root,
                // unlike the icon path.
                String thumbnailPath = commonPath + File.separator + Tools.getDataFromDDBB(cursorThumbnails, "path");
                thumbnailsPath.add(thumbnailPath);
            }
        }
        catch (Throwable t)
        {
            Log.e("Error: ", "Error reading thumbs for package detail.");
            t.printStackTrace();
        }
        finally
        {
            // Closed in finally so the cursor is released on both success and failure.
            if(cursorThumbnails != null)
                cursorThumbnails.close();
        }


        // Both adapters share one path list, so a position means the same thumbnail in the small
        // and the enlarged strip.
        AdapterPackageThumbnails adapter = new AdapterPackageThumbnails(thumbnailsPath);
        AdapterPackageThumbnailsBig adapterBig = new AdapterPackageThumbnailsBig(thumbnailsPath);

        hlvThumbs.setAdapter(adapter);
        hlvThumbsBig.setAdapter(adapterBig);

        hlvThumbs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                             @Override
                                             public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                                 openThumbsBig();
                                             }
                                         }
        );

        // Returning false leaves the touch unconsumed, so the list still scrolls and delivers item
        // clicks.
        hlvThumbs.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });


        // The first back press only collapses the enlarged view. Returning false lets the event
        // keep propagating either way.
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if( keyCode == KeyEvent.KEYCODE_BACK ) {

                    if(showingBigThumbs)
                        closeThumbsBig();
                }
                return false;
            }
        });

    }

    public void setModelPackage(ModelPackage modelPackage)
    {
        this.modelPackage = modelPackage;
    }

    /**
     * Exactly one of the two outer layouts is visible after this; openThumbsBig is its mirror
     * image.
     */
    private void closeThumbsBig()
    {
        this.showingBigThumbs = false;
        this.externalLayoutBig.setVisibility(View.GONE);
        this.externalLayout.setVisibility(View.VISIBLE);
    }

    private void openThumbsBig()
    {
        this.showingBigThumbs = true;
        this.externalLayout.setVisibility(View.GONE);
        this.externalLayoutBig.setVisibility(View.VISIBLE);
    }

    /**
     * Removes this fragment through the host activity's fragment manager.
     */
    private void closePackageDetail(){
        getActivity().getFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * Entry point for the activity's back handling. The first press closes the enlarged view and a
     * later one falls through to standardBack. The host must be an ActivityContainer.
     */
    public void backButtonPressed(){

        if(showingBigThumbs)
            closeThumbsBig();
        else
            ((ActivityContainer)getActivity()).standardBack();

    }
}
