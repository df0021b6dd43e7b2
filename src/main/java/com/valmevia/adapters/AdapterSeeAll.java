/*
 * Builds the rows of a list in which each entry is shown either as a school-level heading or as a
 * shelf of up to three book slots taken from its package list. getView picks the mode from whether
 * the entry's schoolLevel is null, then hands each filled slot to setBookView. setBookView loads
 * the package cover from external storage, or a placeholder when no bitmap comes back, sets the
 * title and hides the slot's status, progress and detail widgets.
 */
package com.valmevia.adapters;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmevia.configuration.Configuration;
import com.valmevia.models.ModelForKioskAdapter;
import com.valmevia.models.ModelPackage;
import com.valmevia.player.R;
import com.valmevia.tools.Tools;

import java.io.File;
import java.util.ArrayList;

public class AdapterSeeAll extends BaseAdapter {
    private static final int BOOKS_PER_ROW = 3;
    /**
     * Entries with a non-null schoolLevel act as headings; entries without one carry their books,
     * in slot order, in modelPackages.
     */
    ArrayList<ModelForKioskAdapter> data;
    public AdapterSeeAll(ArrayList<ModelForKioskAdapter> data){
        this.data = data;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Views are recycled, so every branch below must set visibility explicitly or a row keeps
        // the look of whatever entry last used it.
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.see_all_element, null);

        RelativeLayout titleLayout = (RelativeLayout) convertView.findViewById(R.id.titleTextView);
        TextView title = (TextView) titleLayout.findViewById(R.id.tv_kiosk_seeall_separator);

        LinearLayout bookContainer = (LinearLayout) convertView.findViewById(R.id.book_container);

        LinearLayout book1 = (LinearLayout) convertView.findViewById(R.id.book1);
        LinearLayout book2 = (LinearLayout) convertView.findViewById(R.id.book2);
        LinearLayout book3 = (LinearLayout) convertView.findViewById(R.id.book3);


        ArrayList<ModelPackage> bookList;
        // The heading test wins: an entry with a schoolLevel shows only its title and hides the
        // book container, even if it also holds packages.
        String data_title = data.get(position).schoolLevel;

        if (data_title != null) {
            title.setVisibility(View.VISIBLE);
            bookContainer.setVisibility(View.GONE);
            title.setText(data_title);
        } else {
            title.setVisibility(View.GONE);
            bookContainer.setVisibility(View.VISIBLE);

            bookList = data.get(position).modelPackages;


            // Each slot is filled when the list reaches its index and hidden otherwise, e.g. two
            // packages fill book1 and book2 and hide book3; a null list leaves all three slots as
            // the recycled view had them.
            if (bookList != null) {
                if (bookList.size() > 0)
                    setBookView(0, book1, bookList.get(0));
                else
                    book1.setVisibility(View.GONE);

                if (bookList.size() > 1)
                    setBookView(1, book2, bookList.get(1));
                else
                    book2.setVisibility(View.GONE);

                if (bookList.size() > 2)
                    setBookView(2, book3, bookList.get(2));
                else
                    book3.setVisibility(View.GONE);

            }

        }

        return convertView;
    }

    private void setBookView(int position, LinearLayout bookLayout, ModelPackage modelPackage) {
        // a recycled row may have hidden this slot for a shorter list
        bookLayout.setVisibility(View.VISIBLE);

        ImageView ivMainImage = (ImageView) bookLayout.findViewById(R.id.package_background);
        TextView tvTitle = (TextView) bookLayout.findViewById(R.id.book_preview_title);
        ImageView ivMask = (ImageView) bookLayout.findViewById(R.id.package_mask);
        ImageView ivStatusWhite = (ImageView) bookLayout.findViewById(R.id.pkg_status_white);
        ImageView ivStatusBlack = (ImageView) bookLayout.findViewById(R.id.pkg_status_black);
        ImageView ivPlayAndPause = (ImageView) bookLayout.findViewById(R.id.play_pause);

        TextView tvISBN = (TextView) bookLayout.findViewById(R.id.book_preview_isbn);
        TextView tvLicenseType = (TextView) bookLayout.findViewById(R.id.book_preview_lincensetype);
        TextView tvExpiration = (TextView) bookLayout.findViewById(R.id.book_preview_expiration);

        ProgressBar progressBar = (ProgressBar) bookLayout.findViewById(R.id.pb_download);

        // Cover path is external storage root, then Configuration.PATH_STORAGE, then the package
        // webpath, then its icon file name, joined with the platform separator.
        String pathName = Environment.getExternalStorageDirectory() + File.separator
                + Configuration.PATH_STORAGE + File.separator + modelPackage.webpath + File.separator+ modelPackage.icon;
        Bitmap bmp = Tools.decodeFile(pathName);

        // When decoding yields no bitmap, the old-style not-found drawable is shown instead.
        if (bmp != null) {
            ivMainImage.setImageBitmap(bmp);
        } else {
            ivMainImage.setImageResource(R.drawable.package_notfound_old);
        }


        tvTitle.setText(modelPackage.title);

        // Overlays use INVISIBLE so they keep their space in the slot, while the ISBN, license and
        // expiration lines use GONE and collapse.
        ivMask.setVisibility(View.INVISIBLE);
        ivStatusWhite.setVisibility(View.INVISIBLE);
        ivStatusBlack.setVisibility(View.INVISIBLE);
        ivPlayAndPause.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);

        tvISBN.setVisibility(View.GONE);
        tvLicenseType.setVisibility(View.GONE);
        tvExpiration.setVisibility(View.GONE);


    }
}
