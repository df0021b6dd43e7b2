/*
 * Shows the groups stored in the local SQLite table as a grid, lets the user join a group by
 * typing a code, and lets teachers open group creation. The grid is filled by fillAdapter, which
 * rebuilds the shared modelGroups list and the adapter from the database; updateAdapter and
 * updateAdapterNoThread rerun it and redraw the grid. Joining runs in the JoinGroup task: it
 * checks the code, the connection and the download state, then posts the code to the server. A
 * string flag records the outcome, and onPostExecute turns it into a toast or a switch to the apps
 * screen. Navigation and group taps are handed to the hosting ActivityContainer, so the fragment
 * must be attached to one.
 */
package com.valmevia.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmevia.DDBB.SQLiteManager;
import com.valmevia.activities.ActivityContainer;
import com.valmevia.adapters.AdapterGroupPreview;
import com.valmevia.application.ValmeviaApplication;
import com.valmevia.configuration.Configuration;
import com.valmevia.custom_views.ViewNavBarTopGropusButton;
import com.valmevia.download.DownloadManagerPackages;
import com.valmevia.models.CurrentUser;
import com.valmevia.models.ModelGroup;
import com.valmevia.player.R;
import com.valmevia.tools.ConnectionManager;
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

    public class FragmentGroups extends Fragment {
        private View view;
        private GridView gridLayout;
        private ViewNavBarTopGropusButton btnMyGroups;
        private ViewNavBarTopGropusButton btnCreateGroup;
        private AdapterGroupPreview adapter;
        private EditText etCode;
        private Button btJoin;
        private ArrayList<ModelGroup> modelGroups;
        private ProgressDialog loadingDialog;
        /**
         * Light font loaded once in onCreateView and applied to the container title in
         * changeKioskContainerTitle.
         */
        Typeface typeLight;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The root view is kept in a field so that changeKioskContainerTitle can look up the
            // title views later.
            view = inflater.inflate(R.layout.layout_groups, container, false);
            gridLayout = (GridView) view.findViewById(R.id.gridview_groups);
            typeLight = Typeface.createFromAsset(ValmeviaApplication.getAppContext().getAssets(), "fonts/Oswald-Light.ttf");
            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            btnMyGroups = (ViewNavBarTopGropusButton) view.findViewById(R.id.navbartop_groups_mygroups_bt);
            btnMyGroups.initializeButton(R.string.my_groups, R.color.white, R.color.custom_color_orange, R.color.custom_color_orange, R.color.custom_color_transparent);
            btnMyGroups.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickOnMyGroups();
                }
            });

            btnCreateGroup = (ViewNavBarTopGropusButton) view.findViewById(R.id.navbartop_groups_creategroups_bt);
            // Only a TEACHER role gets a working create button; every other role hides it with
            // GONE, which also keeps it out of disableAllOtherButtons.
            if (CurrentUser.roleType == Configuration.RoleType.TEACHER) { // Solo visible para el profesor
                btnCreateGroup.initializeButton(R.string.create_group, R.color.white, R.color.custom_color_orange, R.color.custom_color_orange, R.color.custom_color_transparent);
                btnCreateGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickOnCreateGroup();
                    }
                });
            } else { // Para los estudiantes no existe el boton de crear grupo
                btnCreateGroup.setVisibility(View.GONE);
            }

            etCode = (EditText) view.findViewById(R.id.et_group_code);

            btJoin = (Button) view.findViewById(R.id.button_activate_group_code);
            btJoin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickOnJoinGroup();
                }
            });

            btnMyGroups.selected();
            // The list must exist before fillAdapter, which does nothing while modelGroups is null
            // and would leave adapter null for setAdapter below.
            modelGroups = new ArrayList<ModelGroup>();
            fillAdapter();

            // The dialog is built here, before any join can start, because JoinGroup.onPreExecute
            // shows it without a null check.
            setupLoadingDialog();

            // Uses the adapter that fillAdapter just created; later refills replace the adapter
            // field, but the grid keeps this instance.
            gridLayout.setAdapter(adapter);

            changeKioskContainerTitle();
            // clickar
            clickOnMyGroups();

        }

        private void setupLoadingDialog() {
            loadingDialog = new ProgressDialog(getActivity());
            // Touches outside the dialog do not close it, so it stays up until the join task
            // finishes.
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setMessage(getResources().getString(R.string.loading));
        }

        /**
         * Clears modelGroups and refills it with one ModelGroup per row of i2c_s_groups. It then
         * builds a new adapter over the list and sets the grid's click listener again. Any
         * exception is logged, and the rows read up to that point stay in the list. The cursor is
         * closed on every path.
         */
        private void fillAdapter() {
            Cursor cGroups = null;
            try {
                if (modelGroups != null) {
                    modelGroups.clear();

                    cGroups = SQLiteManager.getInstance().launchQuery("SELECT DISTINCT * FROM i2c_s_groups");
                    // A null cursor leaves the list empty but still gets an adapter and a
                    // listener.
                    if (cGroups != null)
                        while (cGroups.moveToNext()) {
                            ModelGroup modelGroup = new ModelGroup();
                            modelGroup.fillWithCursor(cGroups);

                            modelGroups.add(modelGroup);
                        }

                    adapter = new AdapterGroupPreview(modelGroups);

                    // Position indexes straight into modelGroups, so the grid must show the list
                    // in the same order.
                    gridLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            ((ActivityContainer) getActivity()).clickOnGroup(modelGroups.get(position));
                        }
                    });
                }
            } catch (Exception e) {
                l.e("fillAdapter " + e.toString());
                e.printStackTrace();
            } finally {
                if (cGroups != null) {
                    cGroups.close();
                }
            }
        }


        private void clickOnMyGroups() {
            // All visible tabs are unselected first, then only the clicked one is selected;
            // create-group follows the same steps.
            disableAllOtherButtons();
            if (btnMyGroups != null && btnMyGroups.getVisibility() == View.VISIBLE)
                btnMyGroups.selected();

            // refrescar adapter
            updateAdapter();
        }

        private void clickOnCreateGroup() {
            disableAllOtherButtons();
            btnCreateGroup.selected();

            ((ActivityContainer) getActivity()).clickOnCreateGroup();
        }


        private void changeKioskContainerTitle() {
            TextView titleText = (TextView) view.findViewById(R.id.kiosk_container_title_text);
            titleText.setTypeface(typeLight);

            ImageView titleImage = (ImageView) view.findViewById(R.id.kiosk_container_title_image);

            titleText.setText(getString(R.string.groups_title));
            titleImage.setImageResource(R.drawable.grupos);
        }


        private void disableAllOtherButtons() {
            if (btnMyGroups != null && btnMyGroups.getVisibility() == View.VISIBLE)
                btnMyGroups.unSelected();
            if (btnCreateGroup != null && btnCreateGroup.getVisibility() == View.VISIBLE)
                btnCreateGroup.unSelected();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Refreshes only for results whose request code equals the ordinal of
            // ACTIVITY_CONTAINER; any other request is ignored.
            if (requestCode == Configuration.ActivitiesId.ACTIVITY_CONTAINER.ordinal())
                updateAdapter();
        }

        /**
         * Posts the refresh to the UI thread because fillAdapter touches the grid; it assumes the
         * fragment is still attached, since getActivity() is used unchecked.
         */
        public void updateAdapter() {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    fillAdapter();
                    adapter.notifyDataSetChanged();
                    gridLayout.invalidateViews();
                }
            });
        }

        /**
         * Same refresh run on the caller's thread, which must already be the UI thread; adapter
         * and grid are null-checked because this may be called before onViewCreated.
         */
        public void updateAdapterNoThread() {
            fillAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            if (gridLayout != null)
                gridLayout.invalidateViews();
        }

        public void clickOnJoinGroup() {
            new JoinGroup().execute();
        }

        /**
         * Dismisses the loading dialog and opens the apps screen, passing FRAGMENT_GROUPS as the
         * screen it came from.
         */
        public void goToMyApps() {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    loadingDialog.dismiss();
                    ((ActivityContainer) getActivity()).clickOnMyApps(true, ActivityContainer.FragmentType.FRAGMENT_GROUPS);
                }
            });
        }

        /**
         * Joins a group by code away from the UI thread. The exception field carries the result
         * from doInBackground to onPostExecute.
         */
        private class JoinGroup extends AsyncTask<Void, Void, Void> {
            /**
             * Null means success; otherwise it holds one of "empty", "offline", "fail" or
             * "downloadInProgress".
             */
            private String exception;

            @Override
            protected void onPreExecute() {
                // Reset on each run, so a flag left from an earlier join cannot affect this one.
                exception = null;
                loadingDialog.show();
            }

            @Override
            protected Void doInBackground(Void... unused) {
                joinGroup();
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                loadingDialog.dismiss();

                // With a null flag goToMyApps runs, which posts a second dismiss. Both "fail" and
                // "empty" show the same error_groups_error message.
                if (exception == null)
                    goToMyApps();
                else if (exception.equals("offline")) {
                    Toast toast = Toast.makeText(getActivity(), getString(R.string.error_groups_offline), Toast.LENGTH_LONG);
                    toast.show();
                } else if (exception.equals("fail")) {
                    Toast toast = Toast.makeText(getActivity(), getString(R.string.error_groups_error), Toast.LENGTH_LONG);
                    toast.show();
                }else if (exception.equals("empty")) {
                    Toast toast = Toast.makeText(getActivity(), getString(R.string.error_groups_error), Toast.LENGTH_LONG);
                    toast.show();
                }else if (exception.equals("downloadInProgress")) {
                    Toast toast = Toast.makeText(getActivity(), getString(R.string.error_join_group_while_downloading), Toast.LENGTH_LONG);
                    toast.show();
                }

            }

            /**
             * Runs on the background thread. Each early exit sets only the flag, and no request is
             * sent for an empty code, when offline, or during a download. For example, an empty
             * field sets "empty", skips the network, and onPostExecute shows error_groups_error.
             */
            private void joinGroup() {
                try {

                    // etCode is read here from the background thread, and its text is read again
                    // below for the request body.
                    if(etCode.getText().toString().equals("")){
                        exception="empty";
                    }else {
                        boolean online = ConnectionManager.getSingleton(ValmeviaApplication.getAppContext()).isConnectionAvailable();
                        if (online) {

                            //no hay ninguna desccarga activa
                            if(DownloadManagerPackages.getInstance().showDownloadersList()==0) {
                                HttpParams httpParameters = new BasicHttpParams();
                                // Both the connect timeout and the socket read timeout are 30000
                                // ms, so a stalled server ends in an exception and the "fail"
                                // flag.
                                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                                HttpConnectionParams.setSoTimeout(httpParameters, 30000);

                                HttpClient httpclient = new DefaultHttpClient(httpParameters);
                                HttpPost httpPost = new HttpPost(CurrentUser.api + "api/users_group");
                                // The current session id travels in the X-i2c-session header, and
                                // the code travels as a form-encoded "code" field.
                                httpPost.addHeader("X-i2c-session", CurrentUser.session_id);

                                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                                nameValuePairs.add(new BasicNameValuePair("code", etCode.getText().toString()));
                                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                                // BasicResponseHandler returns the body as a string and throws for
                                // a status of 300 or higher, which the catch below turns into
                                // "fail".
                                String response = httpclient.execute(httpPost, responseHandler);

                                // Success is decided only by whether the body contains the
                                // substring "success"; any other body counts as a failed join.
                                if (!response.contains("success")) {
                                    exception = "fail";

                                    // Limpiamos el codigo de grupo
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            etCode.setText("");
                                        }
                                    });
                                }
                            }else{
                                exception="downloadInProgress";
                            }

                        } else {
                            exception = "offline";
                        }
                    }

                } catch (Exception e) {
                    l.e("joinGroup: " + e.toString());
                    e.printStackTrace();

                    // Every exception, network or parsing, is collapsed into the "fail" flag, so
                    // the user sees the generic group error.
                    exception = "fail";
                } finally {
                    // UI Thread
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            etCode.setText("");
                        }
                    });
                }
            }
        }
    }
