/*
 * Runs the sign-in screen: on creation it fires a background GET to Configuration.FIRST_CALL,
 * which either reports maintenance or supplies a base URL that is stored in the static
 * Configuration.URL_FOR_LOGIN_NEW. The Enter button (or the keyboard's Done action) checks the
 * email, the password and connectivity, then starts LoginTask, which POSTs the credentials to that
 * base plus "api/login" on a worker thread and keeps the raw reply in loginResponseBody. On the UI
 * thread, onPostExecute either shows an error dialog or calls loginSuccess, which parses the reply
 * into CurrentUser and closes the screen with result 1003. Login reads the URL field when Enter is
 * tapped, so a tap before discovery finishes uses whatever value Configuration held at that
 * moment.
 */
package com.valmevia.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valmevia.configuration.Configuration;
import com.valmevia.models.CurrentUser;
import com.valmevia.player.R;
import com.valmevia.tools.ConnectionManager;
import com.valmevia.tools.Tools;
import com.valmevia.tools.l;
import com.valmevia.user_preferences.UserPreferences;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogin extends ActivityCustomized{
	
	private EditText etUserName;
	private EditText etPassword;
	private AlertDialog.Builder mustAcceptTermsDialog;
	private AlertDialog.Builder errorDialog;
	private ProgressDialog loadingDialog;
	/**
	 * Written by LoginTask.login on the worker thread and read by
	 * writeUserDataFromLoginOnCurrentUser after onPostExecute; AsyncTask makes the background
	 * write visible to the UI thread at that point.
	 */
	private String loginResponseBody;
	private boolean preLoginState;
	private AlertDialog quitDialog;
	private EditText etDeviceName;
	private CheckBox cbAcceptTerms;
	
	/**
	 * Returns true only when the status is "success" and the keys session_id, school_name and
	 * api_i2c are all present; every other outcome returns false, and most of them also show a
	 * dialog.
	 */
	private boolean writeUserDataFromLoginOnCurrentUser(){
		
		boolean correctLogin = false;
		try {
						
			JSONObject response = new JSONObject(loginResponseBody);
				
			if (response.getString("status").equals("success")){
				
				// The setters run in order, so if "school_name" or "api_i2c" is missing, the
				// session id is already stored on CurrentUser even though the method returns
				// false.
				JSONObject user = response.getJSONObject("data").getJSONObject("user");
				
				CurrentUser.setSessionId(user.getString("session_id"));
				
				l.i("session_id received");
				
				CurrentUser.setSchoolName(user.getString("school_name"));
				CurrentUser.setAPI(response.getJSONObject("data").getString("api_i2c"));
				l.i("api: " + CurrentUser.api);
				
				l.i("new version: " + Configuration.newVersionDetected);
				
				correctLogin = true;
			}
			else if(response.getString("status").equals("fail")){
				
				String data = response.getString("data");
				
				l.i("data: " + data);
				
				// Only this exact message gets a dialog; a "fail" status with any other data is
				// logged and returns false with nothing shown to the user.
				if(data.equals("Authentication error")){
					showErrorDialog(R.string.error_login_failure_passoruser);
				}
			}
			else if (response.getString("status").equals("must-update")){
				
				showErrorDialog(R.string.version_deprecated);
			}
			else
			{
				// Any status other than success, fail or must-update falls back to the
				// wrong-credentials message.
				showErrorDialog(R.string.error_login_failure_passoruser);
			}
		}
		catch (Error ex){
			showErrorDialog(R.string.error_login_failure_passoruser);
			Log.e("Error: ", "Error writting user data on DDBB " + ex.toString());
            ex.printStackTrace();
		}
		catch(JSONException ex){
			showErrorDialog(R.string.error_login_failure_passoruser);
			Log.e("Error: ", "Error writting user data on DDBB " + ex.toString());
			ex.printStackTrace();
		}
		return correctLogin;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The loading and error dialogs are built before the discovery task starts, because its
		// maintenance branch posts showErrorDialog back to the UI thread.
		super.onCreate(savedInstanceState);
				
		Configuration.login = true;
		
		try {
			// Saves the running app's versionName in preferences; a NameNotFoundException for the
			// app's own package is only printed.
			UserPreferences.getInstance(this).setLastVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
	
		l.i("onCreate Login");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setupLoadingDialog();
		
		setupDialogError();
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// Runs on a background thread and returns nothing; its only effect is updating
		// Configuration.URL_FOR_LOGIN_NEW or showing the maintenance dialog.
		new getUrlForLogin().execute(Configuration.FIRST_CALL);
		
		UserPreferences.wasLoggedByActivityLogin = true;
		// The last sync-down date is reset every time this screen is created.
		UserPreferences.getInstance(this).resetLastSyncDownDate();
		
		String loginType = "type_login";
		
		if(loginType.equals("type_login"))
		{
			setContentView(R.layout.layout_login_new);
			
			ScrollView scrollLogin = (ScrollView)findViewById(R.id.login_scroll);
			scrollLogin.scrollTo(0, scrollLogin.getBottom());
			
			etUserName = (EditText)findViewById(R.id.et_login_email);
			etPassword = (EditText)findViewById(R.id.et_loging_password);
			
			final Button buttonLaunchCreateAcount = (Button)findViewById(R.id.button_login_create_acount);
			buttonLaunchCreateAcount.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Once CreateAccount has started, finish() removes this screen, so Back from
					// account creation does not return here.
					if(ConnectionManager.getSingleton(getApplicationContext()).isConnectionAvailable())
					{
						Intent createAccount = new Intent(ActivityLogin.this, CreateAccount.class);
						ActivityLogin.this.startActivity(createAccount);	
						finish();
					}
					else
						Tools.showToast(getApplicationContext(), "Es necesario una conexion a Internet estable para crear una cuenta");
				}
			});
			
			final Button buttonEnter = (Button)findViewById(R.id.button_login_enter);
			buttonEnter.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The checks run in order: email format, then the password rule, then
					// connectivity; the first one that fails shows its dialog and no request is
					// sent.
					if(!Tools.isEmailValid(etUserName.getText().toString()))
					{
						l.i("email format text: " + etUserName.getText().toString());
						
						showErrorDialog(R.string.error_email_format);
					}
					else if(!Tools.isPasswordValid(etPassword.getText().toString()))
					{
						showErrorDialog(R.string.error_login_failure_passoruser);
					}
					else if(ConnectionManager.getSingleton(ActivityLogin.this).isConnectionAvailable())
					{
						l.i("----URL FOR LOGIN: " + Configuration.URL_FOR_LOGIN_NEW);
						// The suffix is joined to the base with no separator, so a discovered base
						// "base/" gives "base/api/login"; the base must therefore end with a
						// slash.
						new LoginTask().execute(Configuration.URL_FOR_LOGIN_NEW + "api/login");
					}
					else
					{
						showErrorDialog(R.string.error_login_failure_noconnection);
					}
				}
			});
			
			etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					
					// Done on the password keyboard goes through the same validation as tapping
					// Enter; returning false leaves the event unconsumed so default IME handling
					// still runs.
					if(actionId == EditorInfo.IME_ACTION_DONE)
					{
						l.i("keyboard done");
						buttonEnter.performClick();
					}
					
					return false;
				}
			});
		}
		else if(loginType.equals("type_create_account"))
		{
			setContentView(R.layout.layout_create_acount);
			
			ScrollView scrollAcount = (ScrollView)findViewById(R.id.acount_scrollview);
			scrollAcount.scrollTo(0, scrollAcount.getBottom());			
			
			etUserName = (EditText)findViewById(R.id.et_create_acount_email);
			etPassword = (EditText)findViewById(R.id.et_create_acount_password);
			etDeviceName = (EditText)findViewById(R.id.et_create_acount_device_name);
			cbAcceptTerms = (CheckBox)findViewById(R.id.cb_profile_accept_terms);
			
			setupMustAcceptTermsDialog();
			
			Button buttonCreate = (Button)findViewById(R.id.button_create_acount);
			buttonCreate.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(!Tools.isEmailValid(etUserName.getText().toString()))
					{
						showErrorDialog(R.string.error_email_format);
					}
					else if(!Tools.isPasswordValid(etPassword.getText().toString()))
					{
						showErrorDialog(R.string.error_login_failure_passoruser);
					}
					else if(!cbAcceptTerms.isChecked())
					{
						mustAcceptTermsDialog.show();
					}
					
					if(ConnectionManager.getSingleton(ActivityLogin.this).isConnectionAvailable())
					{
						new LoginTask().execute(Configuration.URL_FOR_LOGIN_NEW + "api/user");
					}
					else
					{
						showErrorDialog(R.string.error_login_failure_noconnection);
					}
				}
			});
		}
		
		// launchQuitDialog uses quitDialog, so it must not be called until onCreate has reached
		// this point.
		setupQuitDialog();
	}
	

	/**
	 * Confirming ends the whole process, not only this activity; Cancel just closes the dialog.
	 */
	private void setupQuitDialog(){
		
		quitDialog = new AlertDialog.Builder(this)
			.setMessage(getResources().getString(R.string.quit_dialog))
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
						
					public void onClick(DialogInterface dialog, int whichButton){
								
						dialog.dismiss();
						finish();
						System.exit(0);
						
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				})
					.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
							
						public void onClick (DialogInterface dialog, int whichButton){
								
							dialog.dismiss();
						}
					}).create();
	}
	
	private void setupLoadingDialog(){
		this.loadingDialog = new ProgressDialog(this);
		// Touching outside does not close the spinner; setCancelable is not called, so its default
		// applies to the Back key.
		this.loadingDialog.setCanceledOnTouchOutside(false);
	}
	
	public void setDialogLoadingMessage(String message){
	}
	
	/**
	 * A single builder is reused: showErrorDialog rewrites its message and Builder.show() creates
	 * a new dialog on each call.
	 */
	private void setupDialogError(){
		
		errorDialog = new AlertDialog.Builder(this)
		.setMessage(getResources().getString(R.string.error_login_failure_passoruser));
		
		errorDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
			
			public void onClick(DialogInterface dialog, int whichButton){
				
				dialog.dismiss();
			}
		});
	}
	
	public void setErrorDialogMessage(String message){
		this.errorDialog.setMessage(message);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    // Returning true without inflating anything leaves the options menu empty.
	    return true;
	}

	/**
	 * Touches views, so it must run on the UI thread; background callers reach it through
	 * runOnUiThread.
	 */
	private void showErrorDialog(int stringValue){
		setErrorDialogMessage(getString(stringValue));
		errorDialog.show();
	}

	private void loginSuccess(){
				
		// Fields are filled only on a successful parse; a rejected reply leaves the screen open so
		// the user can retry.
		if(writeUserDataFromLoginOnCurrentUser())
		{
			CurrentUser.isLogged = true;
			
			// The username and password saved are the text currently in the fields.
			String userName = etUserName.getText().toString();
			String password = etPassword.getText().toString();
			
			CurrentUser.setUsernameOnCurrenUserAndInnerDDBB(userName);
			CurrentUser.setPasswordOnCurrenUserAndInnerDDBB(password);
			
			finishLogin();
		}
	}
	
	private void setupMustAcceptTermsDialog(){
		
		mustAcceptTermsDialog = new AlertDialog.Builder(this)
		.setMessage(getResources().getString(R.string.must_accept_terms));
		
		mustAcceptTermsDialog.setCancelable(true);
	}
	
	@Override
	public void onBackPressed() {
		// result code for a cancelled login
		setResult(1001);
		super.onBackPressed();
	}
	
	public void launchQuitDialog()
	{
		// hide() keeps the dialog object, so the next call shows the same instance again.
		if(quitDialog.isShowing())
		{
			quitDialog.hide();
		}
		else
			quitDialog.show();
	}
	
	/**
	 * Posts to the UI thread, so it can be called from any thread; textId must be a string
	 * resource.
	 */
	public void showLoading(final int textId){
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				setLoadingMessage(getResources().getString(textId));
				loadingDialog.show();
			}
		});
	}
	
	/**
	 * Shows the dialog as well when it is not already visible; any exception from the dialog is
	 * only logged, so the caller never fails here.
	 */
	private void setLoadingMessage(final String message){
		
		try{
			if(loadingDialog != null){
				
				loadingDialog.setMessage(message);
				
				if(!loadingDialog.isShowing()){
					
					loadingDialog.show();
				}
			}
		}
		catch(Exception ex){
			
			l.e("setDialogMessage " + message + " error " + ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Loads the stored user data into CurrentUser and updates the stored-password flag before
	 * returning the success code and closing.
	 */
	private void finishLogin(){
		
		l.i("finish Login");
		
        CurrentUser.isLogged = true;
        
        CurrentUser.setUserDataGettingFromBBDD();
        
        CurrentUser.setIfPasswordStored();
        
        // result code for a successful login
        setResult(1003);
        
		finish();
	}
	
	private class getUrlForLogin extends AsyncTask<String, Void, Void> {
	    
		@Override
	    protected Void doInBackground(String... params) {
			beforeLogin(params[0]);
	        
			return null;
	    }
		
		private void beforeLogin(String url){
			
			l.i("url before login: " + url);
			// 30000 ms, or 30 s, applies separately to connecting and to each socket read.
			int timeout = 30000;
			
			try{
								
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
				HttpConnectionParams.setSoTimeout(httpParameters, timeout);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpGet request = new HttpGet();
				
				request.setURI(new URI(url));
				
				HttpResponse response = httpclient.execute(request);
				
				l.i("discover status: " + response.getStatusLine());
				
				String responseText = EntityUtils.toString(response.getEntity());
				l.i("response before login: " + responseText);
				
				JSONObject json = new JSONObject(responseText);
				
				String status = json.getString("status");
				// Only status "fail" together with message "maintenance" stops here; the stored
				// URL keeps its earlier value, and the dialog is posted because this code runs off
				// the UI thread.
				if (status.equals("fail") && json.optString("message").equals("maintenance")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showErrorDialog(R.string.maintenance_server);
						}
					});
					return;
				}
				// Any other status still needs a "url" key: a reply of {"status":"ok","url":"X"}
				// stores X, while a missing key throws and is handled below.
				String urlForLogin = json.getString("url");
				
				l.i("urlForlogin: " + urlForLogin);
				
				Configuration.URL_FOR_LOGIN_NEW = urlForLogin;
				
			}catch(Exception e){
				// Network, parse and missing-key failures are only logged; the user gets no dialog
				// and the URL field is left unchanged.
				l.e("Exception before login: " + e);
				e.printStackTrace();
			}
		}
	}
	
	private class LoginTask extends AsyncTask<String, Void, String> {
	    
		/**
		 * The two flags pick the dialog in onPostExecute; errorWhileLogging is checked first, so
		 * if both are set the credentials message wins.
		 */
		private boolean errorLogginServer;
		private boolean errorWhileLogging;	
		
	    protected void onPreExecute() {	
	    	
	    	// The flags are reset on the UI thread before doInBackground starts.
	    	this.errorWhileLogging=false;
	    	this.errorLogginServer=false;
	    	
	    	showLoading(R.string.logging_user);
	    	l.i("onPreExecute");
	    }
	    
		@Override
	    protected String doInBackground(String... params) {
			l.i("doInBackground");
			login(params[0]);
	        
			return null;
	    }
		
	    protected void onPostExecute(String result) {
	    	
	    	// When neither flag is set the request completed, but the reply may still be a
	    	// rejection; loginSuccess decides that from its status field.
	    	if (this.errorWhileLogging){
	    		l.e("errorWhileLogging");
	    		showErrorDialog(R.string.error_login_failure_passoruser);
	    	}else if(this.errorLogginServer){
	    		l.e("errorLogginServer");
	    		showErrorDialog(R.string.error_login_failure_server);
	    	}else{
	    		l.i("loginSuccess");
	    		loginSuccess();
	    	}
	    	
	    	// The spinner is dismissed on every path, after the error dialog or the login result
	    	// has been handled.
	    	loadingDialog.dismiss();
	    }
		
	    
		private void login(String url){
			
			if (! url.contains("examplepub") ){
			}
			
			l.i("url for login: " + url);
			
			// 30000 ms each for connecting and reading, the same as the discovery request.
			int timeout = 30000 ;
			
			
			HttpParams httpParameters = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
			HttpConnectionParams.setSoTimeout(httpParameters, timeout);
	        HttpClient httpclient = new DefaultHttpClient(httpParameters);
	        HttpPost httpPost = new HttpPost(url);
	        
	        try{
	            
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	            
	            // Uses one of two credential sources: the typed fields, with the password sent as
	            // Tools.md5 of the text, or the pair read from the local store, sent exactly as
	            // stored.
	            if(!CurrentUser.hasPasswordStored)
	            {
		            l.i("get text");
		            
		            UserPreferences.wasLoggedByActivityLogin = true;
		            
		            nameValuePairs.add(new BasicNameValuePair("username", etUserName.getText().toString()));
		            nameValuePairs.add(new BasicNameValuePair("password", Tools.md5(etPassword.getText().toString())));
	            }
	            else
	            {
	            	l.i("hasPasswordStored");
	            	
	            	String[] userAndPassword = CurrentUser.getUsernameAndPasswordFromDDBB();
	            	
	            	// The returned array is indexed by CurrentUser's position constants, not by a
	            	// fixed order.
	            	nameValuePairs.add(new BasicNameValuePair("username", userAndPassword[CurrentUser.ID_USERNAME]));
		            nameValuePairs.add(new BasicNameValuePair("password", userAndPassword[CurrentUser.ID_PASSWORD]));
	            }
	            
	            if(nameValuePairs.get(0).equals("") || nameValuePairs.get(1).equals(""))
	            {
	            	l.e("error while logging");
	            	
	            	errorWhileLogging = true;
	            }
	            
	            // Sends a form-encoded body such as username=...&password=...
	            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            	           	       
	            // The HTTP status code is only logged; the body of any response is passed on to be
	            // judged by its JSON status.
	            HttpResponse response = httpclient.execute(httpPost);
	            
	            l.i("code: " + response.getStatusLine().getStatusCode());
	            
	            loginResponseBody = EntityUtils.toString(response.getEntity());
		        
	            l.i("Json de respuesta al loguearse recibido");
	       
	        }
	        catch ( ClientProtocolException e  ) {
	        	errorWhileLogging = true;
	        	l.e("ClientProtocolException ActivityLogin.login: " + e.toString() + " message:" + e.hashCode());
	            e.printStackTrace();    
	        }
	        catch ( IOException e  ) {
	        	// Timeouts and connection failures land here and show the server-failure message
	        	// rather than the credentials one.
	        	errorLogginServer = true;
	        	l.e("IOException ActivityLogin.login: " + e.toString());
	            e.printStackTrace();   
	        }
	        catch (IllegalStateException e){
	        	errorLogginServer = true;
	            l.e("IllegalStateException ActivityLogin.login: " +  e.toString());
	            e.printStackTrace();
	        }
	        catch (Exception e){
	        	// Any other exception is reported with the wrong-credentials message.
	        	errorWhileLogging = true;
	        	l.e("ActivityLogin.login: " +  e.toString());
	            e.printStackTrace();
	        }
		}
	}
}
