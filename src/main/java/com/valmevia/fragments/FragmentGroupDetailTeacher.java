/*
 * Shows a group to its owner: the group avatar, its join code, a read-only name, the member count
 * and a grid of members taken from i2c_aux_users_x_group. onCreateView only inflates the layout,
 * and onViewCreated does the rest from the ModelGroup passed in earlier through setModelPackage.
 * fillAdapter turns the member rows into ModelStudent objects and builds the adapter that the grid
 * then uses. The return label and backButtonPressed both go back to the groups fragment.
 */
package com.valmevia.fragments;

import android.app.Fragment;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmevia.DDBB.SQLiteManager;
import com.valmevia.activities.ActivityContainer;
import com.valmevia.adapters.AdapterStudentPreview;
import com.valmevia.configuration.Configuration;
import com.valmevia.models.ModelGroup;
import com.valmevia.models.ModelStudent;
import com.valmevia.player.R;
import com.valmevia.tools.Tools;
import com.valmevia.tools.l;

import java.io.File;
import java.util.ArrayList;

public class FragmentGroupDetailTeacher extends Fragment {
    private View view;
    private RelativeLayout externalLayout;
    private TextView tvReturn;
    private TextView tvCode;
    private TextView etGroup;
    private GridView gvGroupMembers;
    private AdapterStudentPreview adapter;
    private ArrayList<ModelStudent> modelStudents;

    private ModelGroup modelGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.layout_group_teacher_detail, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        l.i("pinto teacher group");

        final ImageView ivOwnerImage = (ImageView) view.findViewById(R.id.riv_group_detail_owner_image);

        // Despite the view's name, this loads modelGroup.avatar; a missing file or failed decode
        // shows icon_photo instead.
        String path = Environment.getExternalStorageDirectory() + File.separator + Configuration.PATH_STORAGE_AVATARS + File.separator + modelGroup.avatar;
        File file = new File(path);
        if (file.exists()) {
            Bitmap bmp = Tools.decodeFile(path);
            if (bmp != null) {
                ivOwnerImage.setImageBitmap(bmp);
            } else {
                ivOwnerImage.setImageResource(R.drawable.icon_photo);
            }
        }  else {
            ivOwnerImage.setImageResource(R.drawable.icon_photo);
        }

        tvReturn = (TextView) view.findViewById(R.id.tv_return);
        tvCode = (TextView) view.findViewById(R.id.tv_code);
        gvGroupMembers = (GridView) view.findViewById(R.id.gv_group_members);
        etGroup = (TextView) view.findViewById(R.id.et_group);
        final TextView tvNumOfStudents = (TextView) view.findViewById(R.id.tv_group_detail_numofstutdents);
        // Removing the key listener makes the field read-only while it still displays the text.
        etGroup.setKeyListener(null);
        // The fragment is reused for every group: the name the last group's view saved is not restored
        etGroup.setSaveEnabled(false);

        // The count is a ready-made string that Tools.getMembersOfGroup derives from the group
        // guid.
        String numOfStudents = Tools.getMembersOfGroup(modelGroup.guid);
        tvNumOfStudents.setText(numOfStudents);

        tvCode.setText(modelGroup.code);
        etGroup.setText(modelGroup.name);



        tvReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeGroupDetail();
            }
        });
        // A fresh list is built on each view creation, so fillAdapter's null guard passes here and
        // the grid starts without members of a previously shown group.
        modelStudents = new ArrayList<>();
        fillAdapter();
        // If fillAdapter failed before building a new adapter, this attaches whatever an earlier
        // call left, which is null the first time.
        gvGroupMembers.setAdapter(adapter);
    }


    //--------------------------------------------------
    // otros metodos...
    //--------------------------------------------------
    public void setModelPackage(ModelGroup modelGroup) {
        this.modelGroup = modelGroup;
    }

    private void closeGroupDetail() {
        ((ActivityContainer) getActivity()).clickOnGroups(null);  // voy a fragment grupos
    }

    /**
     * Fills modelStudents with one ModelStudent per row for the group's guid and wraps the list in
     * a new AdapterStudentPreview. Errors are only logged, leaving the list as far as it got, and
     * the cursor is closed in every case.
     */
    private void fillAdapter() {
        if (modelStudents != null) {
            modelStudents.clear();

            Cursor cursor = null;

            try {
                // modelGroup.guid comes quoted: its quotes go before sqlEscapeString quotes it once
                final String query = "Select * FROM i2c_aux_users_x_group WHERE i2c_aux_users_x_group.group_guid = " +  DatabaseUtils.sqlEscapeString(Tools.deleteQuotes(modelGroup.guid));

                l.i("query for students group: "+query);
                cursor = SQLiteManager.getInstance().launchQuery(query);
                // A null cursor leaves the list empty, yet an adapter is still created, so the
                // grid shows no members.
                if (cursor != null) {
                    while (cursor.moveToNext()) {

                        final ModelStudent modelStudent = new ModelStudent();
                        modelStudent.fillWithCursor(cursor);
                        modelStudents.add(modelStudent);
                    }
                }
                adapter = new AdapterStudentPreview(modelStudents);

            } catch (Exception e) {
                l.e("FragmentGroupDetailTeacher.fillAdapter: " + e.toString());
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    public void backButtonPressed() {
        closeGroupDetail();
    }
}
