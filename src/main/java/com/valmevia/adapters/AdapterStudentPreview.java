/*
 * Shows one row per student, with an avatar image and a label, for an adapter backed directly by
 * the passed list. getView loads the avatar from the avatars folder in external storage and falls
 * back to a stock photo icon, then labels the row with the name or, when that gives empty text,
 * the mail address. Any exception while filling a row is logged and the view is returned as it
 * stood.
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
import com.valmevia.models.ModelStudent;
import com.valmevia.player.R;
import com.valmevia.tools.Logger;
import com.valmevia.tools.Tools;

import java.io.File;
import java.util.ArrayList;

public class AdapterStudentPreview extends BaseAdapter {

    ArrayList<ModelStudent> students;
    public AdapterStudentPreview(ArrayList<ModelStudent> students){
        this.students = students;
    }

    @Override
    public int getCount() {
        return students.size();
    }

    @Override
    public ModelStudent getItem(int position) {
        return students.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {

            // A recycled row is reused as is; only an absent one is inflated.
            if (convertView == null)
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_student_preview, null);

            ModelStudent student = students.get(position);
            ImageView ivMainImage = (ImageView) convertView.findViewById(R.id.student_preview_image);
            TextView tvTitle = (TextView) convertView.findViewById(R.id.student_preview_title);

            // The path is built before the avatar is checked but is only used once isDefined
            // passes.
            String path = Environment.getExternalStorageDirectory() + File.separator
                    + Configuration.PATH_STORAGE_AVATARS + File.separator + student.avatar;
            // Three cases end on icon_photo: avatar not defined, file not present, or decoding
            // giving no bitmap.
            if (Tools.isDefined(student.avatar)) {
                File imgFile = new File(path);
                if (imgFile.exists()) {
                    Bitmap bmp = Tools.decodeFile(path);

                    if (bmp != null) {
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

            Logger.i("student name: " + students.get(position).name + " pos: " + position);

            tvTitle.setText(students.get(position).name);
            // An empty name label falls back to the student's mail address.
            if (tvTitle.getText().equals("")) {
                tvTitle.setText(students.get(position).mail);
            }
        } catch (Exception e) {
            // Catches every exception so one bad row does not stop the list; the returned view may
            // be only partly filled.
            Logger.e("AdaptersGroups.getView" + e.toString());
        }

        return convertView;
    }
}
