/*
 * Profile screen that fills its fields from the static CurrentUser, lets the user choose a new
 * avatar through the host activity, and uploads edits as a sync-up request. Saving checks
 * connectivity and the email format first. It then pauses downloads, serializes a ModelUser into
 * an update envelope and hands it to SynchroManager with this fragment as callback. syncUpFinished
 * stores the device name and moves to the apps screen; errorWhileSyncro dismisses the progress
 * dialog and shows an error. The host activity must be an ActivityContainer, which also receives
 * the unlink and navigation calls.
 */
package com.valmevia.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.valmevia.activities.ActivityContainer;
import com.valmevia.application.ValmeviaApplication;
import com.valmevia.configuration.Configuration;
import com.valmevia.download.DownloadManagerInterface;
import com.valmevia.models.CurrentUser;
import com.valmevia.models.ModelUser;
import com.valmevia.models.ModelsLibrary;
import com.valmevia.player.R;
import com.valmevia.synchro.SynchroInterface;
import com.valmevia.synchro.SynchroManager;
import com.valmevia.tools.ConnectionManager;
import com.valmevia.tools.Tools;
import com.valmevia.tools.l;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

public class FragmentProfile extends Fragment implements SynchroInterface, DownloadManagerInterface {

    private View view;
    Typeface typeLight;

    private ImageView ivProfileImage;
    private TextView etUserName;
    private EditText etPassword, etName, etSurname, etDeviceName;
    private Switch swOnlyWifi;
    private Button swUnlink;
    private TextView tvProfileTerms;
    private Button btSave;

    private ProgressDialog loadingDialog;
    private AlertDialog.Builder errorDialog;
    private AlertDialog.Builder confirmUnlinkDialog;

    /**
     * Set only by setImage and reset on each onCreateView. It decides whether save sends the
     * displayed bitmap as the avatar.
     */
    private boolean imageWasSet;

    private String avatar_blob;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.layout_profile, container, false);

        imageWasSet = false;

        // The dialogs are built before any listener can show them, and each needs getActivity().
        setupLoadingDialog();
        setupErrorDialog();
        setupConfirmUnlinkDialog();

        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        typeLight = Typeface.createFromAsset(ValmeviaApplication.getAppContext().getAssets(), "fonts/Oswald-Light.ttf");
        ivProfileImage = (ImageView) view.findViewById(R.id.iv_profile_image);
        etUserName = (TextView) view.findViewById(R.id.et_profile_email);
        etName = (EditText) view.findViewById(R.id.et_profile_name);
        etSurname = (EditText) view.findViewById(R.id.et_profile_first_surname);
        etPassword = (EditText) view.findViewById(R.id.et_profile_password);
        etDeviceName = (EditText) view.findViewById(R.id.et_profile_device_name);
        swUnlink = (Button) view.findViewById(R.id.sw_profile_unlink);
        swOnlyWifi = (Switch) view.findViewById(R.id.sw_profile_dowload_only_wifi);
        tvProfileTerms = (TextView) view.findViewById(R.id.tv_profile_terms);
        btSave = (Button) view.findViewById(R.id.bt_profile_save);

        // Read-only here, but its text is still written back to CurrentUser in syncUpFinished.
        etDeviceName.setEnabled(false);

        setInitialValuesFromCurrentUser();
        setInitialImage();

        // Passes the enum ordinals as request codes for the camera and gallery routes.
        ivProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityContainer) getActivity()).selectImage(Configuration.ActivitiesId.ACTIVITY_LAUNCH_CAMERA_FOR_PROFILE.ordinal(),
                        Configuration.ActivitiesId.ACTIVITY_GET_GALLERY_PICTURE_FOR_PROFILE.ordinal());
            }
        });

        // The switch state is read only when saving.
        swOnlyWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        swUnlink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmUnlinkDialog.show();
            }
        });

        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!ConnectionManager.getSingleton(getActivity()).isConnectionAvailable()){
                    Toast toast = Toast.makeText(getActivity(), getString(R.string.error_profile_syncup), Toast.LENGTH_LONG);
                    toast.show();
                }
                else if(!Tools.isEmailValid(etUserName.getText().toString())){

                    showErrorDialog(R.string.error_email_format);
                }
                else{

                    // Downloads are paused before the upload starts. The instance may be null, in
                    // which case this step is skipped.
                    if(ModelsLibrary.getInstance() != null)
                        ModelsLibrary.getInstance().pauseAllDownloads();

                    GsonBuilder builder = new GsonBuilder();
                    builder.disableHtmlEscaping();
                    Gson gson = builder.create();

                    ModelUser modelUser;
                    // With a new image, the user is sent with the current avatar name and the
                    // displayed bitmap in Base64. The cast holds because setImage put a bitmap
                    // into the view. Otherwise a shorter constructor without avatar fields is
                    // used.
                    if (imageWasSet) {
                        avatar_blob = Tools.convertBMPToBase64(((BitmapDrawable) ivProfileImage.getDrawable()).getBitmap());
                        modelUser = new ModelUser(CurrentUser.id, etName.getText().toString(), CurrentUser.rol, etUserName.getText().toString(),
                                etSurname.getText().toString(), CurrentUser.avatar, avatar_blob, "true", "", Tools.GetBooleanString(swOnlyWifi.isChecked()),
                                CurrentUser.created_at, Tools.getFormattedDateFromDeviceToServerWithDelay() , CurrentUser.deleted_at, CurrentUser.synced_at, CurrentUser.guid);
                    } else {
                        modelUser = new ModelUser(CurrentUser.id, etName.getText().toString(), CurrentUser.rol, etUserName.getText().toString(),
                                etSurname.getText().toString(), "true", "", Tools.GetBooleanString(swOnlyWifi.isChecked()),
                                CurrentUser.created_at, Tools.getFormattedDateFromDeviceToServerWithDelay(), CurrentUser.deleted_at, CurrentUser.synced_at, CurrentUser.guid);
                    }

                    // Resulting shape: {"data":{"i2c_s_users":{"update":[user],"create":[]}}}, one
                    // updated user and nothing created.
                    String json = "{" + "\"" + "data" + "\":{\""
                            + "i2c_s_users" + "\":" + "{" + "\"" + "update" + "\":[" + gson.toJson(modelUser) + "],\"create\":[]"
                            + "}" + "}" + "}";

                    setLoadingDialogMessage("sincronización de subida");
                    if (loadingDialog != null)
                        loadingDialog.setMessage("actualizando datos");

                    // Shown before the request starts. It is dismissed in goToMyApps after success
                    // or in errorWhileSyncro.
                    loadingDialog.show();
                    // Endpoint is CurrentUser.api plus "api/sync", with the session id sent in the
                    // X-i2c-session header.
                    SynchroManager.getInstance().launchSyncroRequest(FragmentProfile.this,
                            SynchroManager.SynchroType.SYNC_UP.toString(), CurrentUser.api + "api/sync", "X-i2c-session", CurrentUser.session_id, json);
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Fields are filled again here and in onResume, so they show CurrentUser's values each
        // time the view is created or resumed.
        changeKioskContainerTitle();
        setInitialValuesFromCurrentUser();
    }

    /**
     * The avatar path joins PATH_STORAGE_USER and CurrentUser.avatar directly. A missing or
     * undecodable file leaves the image from the layout, and an exception shows the icon_photo
     * drawable.
     */
    public void setInitialImage() {

        try {
            String path = Environment.getExternalStorageDirectory() + File.separator + Configuration.PATH_STORAGE_USER + CurrentUser.avatar;

            File file = new File(path);

            if(file.exists()) {
                Bitmap bmp = Tools.decodeFile(path);
                if(bmp != null)
                    ivProfileImage.setImageBitmap(bmp);
            }

        } catch (Exception e) {
            ivProfileImage.setImageResource(R.drawable.icon_photo);
            l.e("FragmentProfile.setImage: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Called with the chosen picture. Marking imageWasSet makes the next save upload it.
     */
    public void setImage(Bitmap bitmap) {
        ivProfileImage.setImageBitmap(bitmap);
        imageWasSet = true;
    }

    private void setInitialValuesFromCurrentUser() {
        etName.setText(CurrentUser.name);
        etSurname.setText(CurrentUser.surname);
        etUserName.setText(CurrentUser.username);
        etPassword.setText(CurrentUser.password);
        if (Tools.isDefined(CurrentUser.schoolName))
            etDeviceName.setText(CurrentUser.schoolName);

        etName.invalidate();

        // Only the exact string "true" checks the switch; null or any other value leaves it
        // unchecked.
        swOnlyWifi.setChecked("true".equals(CurrentUser.download_wifi_only));
    }

    private void setupLoadingDialog() {
        loadingDialog = new ProgressDialog(getActivity());
        // An outside touch cannot dismiss it while a sync is running.
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    public void setLoadingDialogMessage(String message) {
        loadingDialog.setMessage(this.getResources().getString(R.string.loading));
    }

    /**
     * The message set here is only a default. Both showErrorDialog overloads replace it before
     * showing.
     */
    private void setupErrorDialog() {
        errorDialog = new AlertDialog.Builder(getActivity()).
                setMessage(this.getResources().getString(R.string.error_login_failure_passoruser));
        errorDialog.setCancelable(true);
        errorDialog.setPositiveButton(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

    }

    /**
     * On confirmation the host unlinks the device and then opens the apps screen with true.
     */
    private void setupConfirmUnlinkDialog(){
        confirmUnlinkDialog = new AlertDialog.Builder(getActivity()).
                setMessage(this.getResources().getString(R.string.confirm_unlink));

        confirmUnlinkDialog.setPositiveButton(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                ((ActivityContainer)getActivity()).unlink(true);
                ((ActivityContainer) getActivity()).clickOnMyApps(true, null);
            }
        }).setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

    }

    public void setErrorDialogMessage(String message) {

        errorDialog.setMessage(message);

    }

    private void showErrorDialog(int stringValue){

        setErrorDialogMessage(getString(stringValue));
        errorDialog.show();
    }

    private void showErrorDialog(String stringValue){

        setErrorDialogMessage(stringValue);
        errorDialog.show();
    }

    /**
     * Replaces the title text, font and icon of the shared container header with the profile ones.
     */
    private void changeKioskContainerTitle(){

        TextView titleText = (TextView) view.findViewById(R.id.kiosk_container_title_text);
        titleText.setTypeface(typeLight);

        ImageView titleImage
                = (ImageView) view.findViewById(R.id.kiosk_container_title_image);

        titleText.setText(getString(R.string.profile_title));
        titleImage.setImageResource(R.drawable.perfil);
    }

    /**
     * Only runs on a successful upload, so the device name is stored only once the server accepted
     * the update.
     */
    @Override
    public void syncUpFinished()
    {
        //Ha ido bien, guardamos lo que puede haber cambiado en los widgets
        CurrentUser.setDevicenameOnCurrenUserAndInnerDDBB(etDeviceName.getText().toString());
        goToMyApps();
    }

    @Override
    public void syncDownFinished() {

    }

    /**
     * Any sync error type leads to the same generic message.
     */
    @Override
    public void errorWhileSyncro(SynchroInterface.SynchroErrorType error) {
        loadingDialog.dismiss();
        showErrorDialog(R.string.error_profile_syncup);
    }

    @Override
    public void syncPublishProgress(int progress) {}

    /**
     * Posted to the UI thread because it touches the dialog and the activity. Unlike goToMyApps,
     * it passes false to clickOnMyApps.
     */
    @Override
    public void allDownloadsFinished() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
                ((ActivityContainer) getActivity()).clickOnMyApps(false, null);
            }
        });
    }

    /**
     * Shared end of a successful save: closes the progress dialog and asks the host for the apps
     * screen with true.
     */
    public void goToMyApps(){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
                ((ActivityContainer) getActivity()).clickOnMyApps(true, null);
            }
        });

    }

    @Override
    public void downloadsPublishProgress(int progress) {}

    @Override
    public void onResume(){
        setInitialValuesFromCurrentUser();
        super.onResume();
    }

}
