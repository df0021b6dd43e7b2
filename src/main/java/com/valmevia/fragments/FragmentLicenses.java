/*
 * Shows a license-code entry screen and redeems the typed code against the server. A button click
 * checks connectivity first. It then rejects an empty field, or starts a LicenseRequest task that
 * POSTs the upper-cased code to CurrentUser.api + "api/redeemed_codes" with the session header. If
 * the JSON reply's "status" is "success", control passes to the host activity's clickOnMyApps. Any
 * other status, a null body or a parse error shows the invalid-license dialog. The loading dialog
 * is built in onViewCreated, so it exists before any click can start a request.
 */
package com.valmevia.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valmevia.activities.ActivityContainer;
import com.valmevia.application.ValmeviaApplication;
import com.valmevia.configuration.Configuration;
import com.valmevia.models.CurrentUser;
import com.valmevia.player.R;
import com.valmevia.tools.ConnectionManager;
import com.valmevia.tools.l;

import java.util.ArrayList;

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
import org.json.JSONObject;

public class FragmentLicenses extends Fragment {
	
	/**
	 * Set to ERROR when the HTTP request throws, and cleared to null at the start of each request.
	 */
	private enum ErrorType {ERROR}
	
	private View rootView;
	private LayoutInflater inflater;
	private ViewGroup container;

	private EditText etLicenes;

	private ErrorType error;
	private TextView tvtitle;
	private TextView tvEnterLicense;
	private TextView tvLicenseExplain;
	 
    Typeface typeLight;

	private ProgressDialog loadingDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		// Inflates against the previously stored container (null on first creation)
		rootView = inflater.inflate(R.layout.layout_introduce_license,this.container, false);
		
		// Stored so that a later onCreateView inflates against this container.
		this.inflater = inflater;
		this.container = container;
		 
		// The font is loaded from assets on every view creation and applied to the field and the
		// three labels below.
		typeLight = Typeface.createFromAsset(ValmeviaApplication.getAppContext().getAssets(),"fonts/Oswald-Light.ttf");
		
		etLicenes = (EditText) rootView.findViewById(R.id.edittext_license);
		etLicenes.setTypeface(typeLight);
		
		tvtitle = (TextView) rootView.findViewById(R.id.tv_license_title);
		tvtitle.setTypeface(typeLight);
		
		tvEnterLicense = (TextView) rootView.findViewById(R.id.tv_enter_license);
		tvEnterLicense.setTypeface(typeLight);
		
		tvLicenseExplain = (TextView) rootView.findViewById(R.id.tv_license_explain);
		tvLicenseExplain.setTypeface(typeLight);
		
		
		Button buttonCreate = (Button) rootView.findViewById(R.id.button_license_enter);
		 
		buttonCreate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		
				l.i("estamos descargando libro?  " + Configuration.downloadingBook);
				
				// Connectivity is checked before the input, so when offline even an empty code
				// gets the toast rather than the invalid dialog.
				if(ConnectionManager.getSingleton(getActivity()).isConnectionAvailable()){
					 
					// Only the exact empty string is caught here; a whitespace-only code still
					// goes to the server.
					if(etLicenes.getText().toString().equals("")){
						launchLicenseInvalid(); 
					}
					else{ 
						 // A new task is created per click because an AsyncTask instance can be
						 // executed only once.
						 new LicenseRequest().execute();		 
					}
					
				}else{  
					Toast t = Toast.makeText(getActivity(), getString(R.string.error_license_without_connection), Toast.LENGTH_LONG);
					t.show();
				}
				
			}
		});
		return rootView;
	}
	
	@Override 
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The dialog needs getActivity(), which is attached by now; it must exist before any click
		// reaches onPreExecute or launchLicenseInvalid.
		setupLoadingDialog(); 
		super.onViewCreated(view, savedInstanceState);
	}
	
	
	
	/**
	 * doInBackground runs on a worker thread, while onPreExecute and onPostExecute run on the UI
	 * thread and may touch the dialogs.
	 */
	private class LicenseRequest extends AsyncTask<Void, Integer, String> {
		
		String response;
		
		@Override
		  protected void onPreExecute() {
		      loadingDialog.show();
		      error = null;
		  }
		
		@Override
		protected String doInBackground(Void... unused) {
			return launchLicenseRequest();
	    }
		
			
		@Override
		protected void onPostExecute(String result) {
			
			// Dismissed before branching, so neither the success path nor the error dialog appears
			// over the spinner.
			loadingDialog.dismiss();			

			// Null means the request threw, including any HTTP status of 300 or above, which
			// BasicResponseHandler turns into an exception.
			if (result != null) {
				try {
					
					// For example, {"status":"success"} leads to FinishSuccess and
					// {"status":"error"} leads to the invalid dialog; a body without "status" or
					// one that is not JSON throws and is handled by the catch below.
					JSONObject response = new JSONObject(result);
					String licenseAccepted = response.getString("status");
					if(licenseAccepted.equals("success")){
						FinishSuccess();
					}
					else{
						launchLicenseInvalid();
					}
					 
					 
				} catch (Exception e) {
					l.e("FragmentLicense.onPostExecute: " + e.toString());
					launchLicenseInvalid();
					e.printStackTrace();
				}
			 
			}
			else{
				launchLicenseInvalid();
			}

		}
		
		private String launchLicenseRequest() {
			
			HttpParams httpParams = new BasicHttpParams();
			// Both the connect and socket timeouts are 20000 ms, so a stalled server ends the
			// request after about 20 s per phase.
			HttpConnectionParams.setConnectionTimeout(httpParams,	20000);
			HttpConnectionParams.setSoTimeout(httpParams, 20000);
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpPost httppost = new HttpPost(CurrentUser.api + "api/redeemed_codes");

			l.i("url for licenses: " + CurrentUser.api + "api/redeemed_codes");

			String responseHTTP = null;
			try {
				
					try {
						
						// The session id goes in a header, so the server ties the redeemed code to
						// the current user.
						httppost.addHeader("X-i2c-session", CurrentUser.session_id);
						
						ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
						
						// The code is sent upper-cased as form field "code"; typing "ab12" sends
						// "AB12".
						nameValuePairs.add(new BasicNameValuePair("code", etLicenes.getText().toString().toUpperCase()));
						
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
						ResponseHandler<String> responseHandler = new BasicResponseHandler();
			
						// BasicResponseHandler returns the body as a string for 2xx replies and
						// throws otherwise, leaving responseHTTP null.
						responseHTTP = httpclient.execute(httppost, responseHandler);
					
					} catch (Exception e) {
						error = ErrorType.ERROR;
						l.e("FragmentLicense.launchLicenseRequest: " + e.toString());
						e.printStackTrace();
					}
				
				
			
			} catch (Throwable t) {
				
				
			}
			return responseHTTP;

		}
		
	
	}
	
	private void launchLicenseInvalid(){
		
		// This is also reached from the click handler for an empty code, when no request is
		// running.
		loadingDialog.dismiss();
		
		AlertDialog.Builder erroDialog =new AlertDialog.Builder(getActivity())
		.setMessage(getResources().getString(R.string.error_invalid_license));

		 erroDialog.setPositiveButton(getResources().getString(R.string.ok),  new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int whichButton) {

                 dialog.dismiss();

			     }

			 });
		erroDialog.show();
	}
	
	/**
	 * The cast requires the host activity to be an ActivityContainer; it is then asked to switch
	 * to My Apps.
	 */
	private void FinishSuccess(){
		loadingDialog.dismiss();
		((ActivityContainer)getActivity()).clickOnMyApps(true,null);
		
	}
	
	private void setupLoadingDialog(){
		loadingDialog = new ProgressDialog(getActivity());
		// The dialog is not closed by touches outside it, so the user cannot tap past it while a
		// request runs.
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setMessage(getResources().getString(R.string.loading));
	}

}
