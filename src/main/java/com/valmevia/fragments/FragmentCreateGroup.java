/*
 * Lets the user name a new group, optionally attach an image, and create the group on the server.
 * onCreateView wires the views: tapping the image asks ActivityContainer for a camera or gallery
 * picture, which comes back through setImage, and the OK button starts a CreateGroup task. That
 * task shows the loading dialog and runs the checks on a background thread: empty name, a name
 * already in the local i2c_s_groups table (via checkGroups), running downloads, and connectivity.
 * It then posts the form and stores an outcome code that onPostExecute turns into navigation to
 * the apps fragment or a toast. The name field is cleared after every attempt and whenever the
 * fragment's menu is hidden.
 */
package com.valmevia.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valmevia.DDBB.SQLiteManager;
import com.valmevia.activities.ActivityContainer;
import com.valmevia.application.ValmeviaApplication;
import com.valmevia.configuration.Configuration;
import com.valmevia.download.DownloadManagerPackages;
import com.valmevia.models.CurrentUser;
import com.valmevia.models.ModelGroup;
import com.valmevia.player.R;
import com.valmevia.tools.ConnectionManager;
import com.valmevia.tools.Tools;
import com.valmevia.tools.l;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FragmentCreateGroup extends Fragment {
    private View view;
    private RelativeLayout externalLayout;
    private Button btOK;

    private ProgressDialog loadingDialog;

    private EditText etGroupName;
    private ImageView ivGroupImage;
    private ModelGroup modelGroup;

    /**
     * Becomes true only through setImage and is reset in each onCreateView; launchCreateGroup uses
     * it to decide whether the avatar_blob field is sent.
     */
    private boolean imageWasSet;

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // Clears the typed name each time the fragment is hidden, so it opens empty the next time
        // it is shown.
        if (!visible) {
            etGroupName.getText().clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        l.i("creo fragment crear grupo");


        view = inflater.inflate(R.layout.layout_create_group, container, false);

        // A freshly inflated view shows the layout's default image, so no picked image is pending
        // yet.
        imageWasSet = false;

        setupLoadingDialog();

        externalLayout = (RelativeLayout) view.findViewById(R.id.rl_create_group_background);

        etGroupName = (EditText) view.findViewById(R.id.et_new_group);
        ivGroupImage = (ImageView) view.findViewById(R.id.riv_group_new_group_photo_image);
        btOK = (Button) view.findViewById(R.id.bt_new_group);

        l.i("group name text: " + etGroupName.getText());

        externalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // para que no propague el click al RelativeLayout que tiene defrente...
            }
        });

        ivGroupImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hay que llamar a la selección de foto o cámara!!
                ((ActivityContainer) getActivity()).selectImage(Configuration.ActivitiesId.ACTIVITY_LAUNCH_CAMERA_FOR_GROUP.ordinal(),
                        Configuration.ActivitiesId.ACTIVITY_GET_GALLERY_PICTURE_FOR_GROUP.ordinal());
            }
        });

        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickOnCreateGroup();
            }
        });
        return view;
    }


    // ------------------------------------------------------------
    // Botón de crear grupo
    // ------------------------------------------------------------
    private void clickOnCreateGroup() {
        // An AsyncTask instance can execute only once, so each click builds a new one.
        new CreateGroup().execute();
    }


    private void setupLoadingDialog() {
        // The dialog is shown in onPreExecute and dismissed in onPostExecute; touching outside it
        // does not close it while a request runs.
        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setMessage(getResources().getString(R.string.loading));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    private void closeCreateGroup() {
        ((ActivityContainer) getActivity()).clickOnGroups(null);  // voy a fragment grupos
    }

    public void goToMyApps() {
        // llamar al fragment aplicaciones.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
                ((ActivityContainer) getActivity()).clickOnMyApps(true, ActivityContainer.FragmentType.FRAGMENT_GROUPS);
            }
        });
    }

    // Cuando vuelvo de la camara o de la galeria asigno la imagen al boton y marco que se
    // asigno esa imagen para que luego la envie en el form post
    public void setImage(final Bitmap bm) {
        // The bitmap is kept only in the ImageView; launchCreateGroup later reads it back from the
        // view's drawable to encode it.
        ivGroupImage.setImageBitmap(bm);
        imageWasSet = true;
    }

    public void backButtonPressed() {
        closeCreateGroup();
    }

    /**
     * Returns the name of every row in i2c_s_groups, an empty list when there are none, or null if
     * the query or reading throws; the cursor is closed in every case. In createGroup, a null
     * result makes size() throw, and that method's catch turns this into "fail".
     */
    public ArrayList<String> checkGroups() {
        ArrayList<String> groupsName = new ArrayList<String>();
        Cursor cursor = null;

        try {
            final String queryGroup = "select name from i2c_s_groups";
            cursor = SQLiteManager.getInstance().launchQuery(queryGroup);
            // The count check only picks the log message; the loop alone would already yield an
            // empty list.
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext())
                {
                    groupsName.add(Tools.getDataFromDDBB(cursor, "name"));
                    l.i("group name: " + Tools.getDataFromDDBB(cursor, "name"));

                }
            } else {
                l.i("Este usuario no tiene grupos");
            }
        }
        catch (Exception e) {
            l.e("Exception reading groups: " + e);
            groupsName = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return groupsName;
    }

    private class CreateGroup extends AsyncTask<Void, Void, Void> {
        /**
         * Outcome code written on the background thread and read in onPostExecute: null means
         * success, otherwise "empty", "duplicate", "downloadInProgress", "offline" or "fail", each
         * mapped to its own toast.
         */
        private String exception;

        @Override
        protected void onPreExecute() {
            exception = null;
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            createGroup();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadingDialog.dismiss();
            if (exception == null) {
                goToMyApps();
            } else if (exception.equals("offline")) {
               Toast toast =  Toast.makeText(getActivity(), getString(R.string.error_groups_offline), Toast.LENGTH_LONG);
                toast.show();
            } else if (exception.equals("fail")) {
                Toast toast =  Toast.makeText(getActivity(), getString(R.string.error_groups_create_error), Toast.LENGTH_LONG);
                toast.show();
            }else if (exception.equals("empty")) {
                Toast toast =  Toast.makeText(getActivity(), getString(R.string.error_groups_empty_error), Toast.LENGTH_LONG);
                toast.show();
            } else if (exception.equals("duplicate")) {
                Toast toast =  Toast.makeText(getActivity(), getString(R.string.error_groups_duplicate_error), Toast.LENGTH_LONG);
                toast.show();
            } else if (exception.equals("downloadInProgress")) {
                Toast toast =  Toast.makeText(getActivity(), getString(R.string.error_create_group_while_downloading), Toast.LENGTH_LONG);
                toast.show();
            }
        }


        private void createGroup() {
            try {
                String groupName = etGroupName.getText().toString();
                // Only an exactly empty string is rejected; a name of just spaces, such as "  ",
                // goes on to the duplicate check.
                if (groupName.equals("")) {
                    exception = "empty";
                } else {
                    // The match is exact and case-sensitive, so "Team" is accepted when "team"
                    // already exists; checkGroups runs again for the bound and for every
                    // comparison.
                    for (int i = 0; i < checkGroups().size() ; i++) {
                        if (checkGroups().get(i).equals(groupName)) {
                            exception = "duplicate";
                        }
                    }
                    // This runs after the duplicate check and overwrites its code, so a duplicate
                    // name typed during a download shows the download toast.
                    if (DownloadManagerPackages.getInstance().showDownloadersList() > 0) {
                        exception = "downloadInProgress";
                    }


                    // The network is checked and used only when every local check has passed.
                    if (exception == null) {
                        final boolean online = ConnectionManager.getSingleton(ValmeviaApplication.getAppContext()).isConnectionAvailable();
                        if (online) {
                            launchCreateGroup();
                        } else {
                            exception = "offline";
                        }
                    }
                }
            } catch (Exception e) {
                l.e("joinGroup: " + e.toString());
                e.printStackTrace();
                exception = "fail";
            } finally {
                // Runs for every outcome, validation failures included, so the user retypes the
                // name after any error; posted because the EditText may only be touched on the UI
                // thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        etGroupName.getText().clear();
                    }
                });

            }
        }

        /**
         * Sends a form POST to CurrentUser.api + "api/groups" with the session id in the
         * X-i2c-session header, using 30-second connect and read timeouts. The name is read again
         * from the EditText, which still holds it because the clear is posted only in
         * createGroup's finally block.
         */
        private void launchCreateGroup() {
            try {
                // Create a new HttpClient and Post Header
                HttpParams httpParameters = new BasicHttpParams();
                // Set the timeout in milliseconds until a connection is established.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                HttpConnectionParams.setSoTimeout(httpParameters, 30000);

                HttpClient httpclient = new DefaultHttpClient(httpParameters);
                HttpPost httpPost = new HttpPost(CurrentUser.api + "api/groups");
                httpPost.addHeader("X-i2c-session", CurrentUser.session_id);

                if (!imageWasSet) {
                    // SIN ENVIAR IMAGEN
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                    nameValuePairs.add(new BasicNameValuePair("name", etGroupName.getText().toString())); // name
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                } else {
                    // ENVIAR IMAGEN
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("name", etGroupName.getText().toString())); // name
                    // The picture is taken from the ImageView's current drawable, which must be a
                    // BitmapDrawable, and sent as a Base64 string.
                    String avatar_blob = Tools.convertBMPToBase64(((BitmapDrawable) ivGroupImage.getDrawable()).getBitmap()); // avatar_blob
                    nameValuePairs.add(new BasicNameValuePair("avatar_blob", avatar_blob));
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                }

                // Execute HTTP Post Request
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler throws for any status of 300 or above, and the catch below
                // turns that into "fail".
                String response = httpclient.execute(httpPost, responseHandler);

                l.i("response to create group: " + response);

                // The body is not parsed: any response containing the text "success" anywhere
                // counts as created.
                if (!response.contains("success")) {
                    exception = "fail";
                }
            } catch (Exception e) {
                exception = "fail";
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the guid column of the first i2c_r_widgets row whose id matches, or null when no row
     * matches or the lookup throws. Because the return sits in the finally block, errors never
     * reach the caller. The id is quoted with sqlEscapeString, and a null parent_id becomes the
     * text "null".
     */
    public static String getParentGuid(final String parent_id) {
        Cursor cursor = null;
        String guid = null;
        try
        {
            final String query = "SELECT DISTINCT * FROM i2c_r_widgets WHERE i2c_r_widgets.id =  " + DatabaseUtils.sqlEscapeString(String.valueOf(parent_id));
            cursor = SQLiteManager.getInstance().launchQuery(query);
            if (cursor.getCount() > 0) {//Si el numero de filas es mayor que 0
                cursor.moveToFirst();
                guid = Tools.getDataFromDDBB(cursor, "guid");
            } else {
                l.i("no hay elementos");
            }
        } catch (Exception e) {
            l.e("Error getParentGuid "+ e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            return guid;
        }
    }
}
