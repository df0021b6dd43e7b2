/*
 * Shows a group's details read-only: the group image, the owner's avatar, the group name and the
 * owner's name, with the member count hidden. The caller must supply the ModelGroup through
 * setModelPackage before the view is created, because onViewCreated reads it without a null check.
 * Both the return label and backButtonPressed lead back to the groups fragment through
 * ActivityContainer.
 */
package com.valmevia.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmevia.activities.ActivityContainer;
import com.valmevia.adapters.AdapterStudentPreview;
import com.valmevia.configuration.Configuration;
import com.valmevia.models.ModelGroup;
import com.valmevia.player.R;
import com.valmevia.tools.Tools;

import java.io.File;

public class FragmentGroupDetailStudent extends Fragment {
    private View view;
    private RelativeLayout externalLayout;
    private TextView tvReturn;
    private AdapterStudentPreview adapter;

    private ModelGroup modelGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.layout_group_student_detail, container, false);

        tvReturn = (TextView) view.findViewById(R.id.tv_return);

        tvReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeGroupDetail();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // obtenemos la imagen principal (foto del grupo)
        final ImageView ivMainImage = (ImageView) view.findViewById(R.id.riv_group_detail_group_image);

        // The file is built from the external storage root, the avatars folder and
        // modelGroup.avatar; if decoding gives no bitmap, the placeholder icon is shown.
        final String path = Environment.getExternalStorageDirectory() + File.separator + Configuration.PATH_STORAGE_AVATARS + File.separator + modelGroup.avatar;

        Bitmap bmp = Tools.decodeFile(path);
        if (bmp != null) {
            ivMainImage.setImageBitmap(bmp);
        } else {
            ivMainImage.setImageResource(R.drawable.icon_photo);
        }

        // imagen del owner
        final ImageView ivOwnerImage = (ImageView) view.findViewById(R.id.riv_group_detail_owner_image);

        final String ownerAvatarPath = Environment.getExternalStorageDirectory() + File.separator + Configuration.PATH_STORAGE_AVATARS + File.separator + modelGroup.owner_avatar;
        File file = new File(ownerAvatarPath);
        // The owner's avatar is decoded only if its file exists; a missing or undecodable file
        // both fall back to icon_photo.
        if (file.exists()) {
            bmp = Tools.decodeFile(ownerAvatarPath);
            if (bmp != null) {
                ivOwnerImage.setImageBitmap(bmp);
            } else {
                ivOwnerImage.setImageResource(R.drawable.icon_photo);
            }
        }  else {
            ivOwnerImage.setImageResource(R.drawable.icon_photo);
        }


        final TextView tvGroupName = (TextView) view.findViewById(R.id.tv_group_detail_name);
        final TextView tvOwnerName = (TextView) view.findViewById(R.id.tv_group_detail_owner_name);
        final TextView tvNumOfMembers = (TextView) view.findViewById(R.id.tv_group_deltail_numofstutdents);

        tvGroupName.setText(modelGroup.name);
        tvOwnerName.setText(modelGroup.owner_name + " " + modelGroup.owner_surname);
        // With no owner first name the group name replaces the owner line, so owner_name "" and
        // surname "Ruiz" shows the group's name rather than " Ruiz".
        if (modelGroup.owner_name.equals("")) {
            tvOwnerName.setText(modelGroup.name);
        }
        // This detail view never shows the member count.
        tvNumOfMembers.setVisibility(View.GONE);
    }

    //--------------------------------------------------
    // otros metodos...
    //--------------------------------------------------
    public void setModelPackage(ModelGroup modelGroup) {
        // Must be called before onViewCreated runs, since every field shown there comes from this
        // object.
        this.modelGroup = modelGroup;
    }

    private void closeGroupDetail() {
        ((ActivityContainer) getActivity()).clickOnGroups(null);  // voy a fragment grupos
    }




    public void backButtonPressed() {
        closeGroupDetail();
    }
}
