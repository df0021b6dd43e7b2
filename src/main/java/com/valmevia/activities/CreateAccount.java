/*
 * Runs the account-creation web flow in a WebView and hands over to the native login screen when
 * the flow ends. onCreate sets up the loading dialog, configures the WebView, registers a
 * JavaScript interface built around the same client object that watches requests, and then loads
 * the configured domain at the step1 fragment. When a requested URL names the apps or login page,
 * the client starts ActivityLogin and finishes this activity. A page file input opens an image
 * picker with request code 0, and onActivityResult sends the picked Uri back through
 * uploadMessage.
 */
package com.valmevia.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.valmevia.configuration.Configuration;
import com.valmevia.player.BuildConfig;
import com.valmevia.player.R;
import com.valmevia.tools.l;
import com.valmevia.webview.JavascriptPostIntercept;

/**
 * NewApi lint is suppressed for the whole class; the debugging call in onCreate has its own SDK
 * check.
 */
@SuppressLint("NewApi")
public class CreateAccount extends Activity {

	private WebView wv;
	private LinearLayout ll;
	/**
	 * Built in setupLoadingDialog during onCreate; showLoading and hideLoading use it and log any
	 * exception rather than let it escape.
	 */
	private ProgressDialog loadingDialog = null;	
	/** The page's file input, waiting for the picked image */
	private ValueCallback<Uri> uploadMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		wv = (WebView) findViewById(R.id.wv_create_account);
		ll = (LinearLayout) findViewById(R.id.ll_create_group);

		// Runs before the page loads, so the dialog exists before showLoading can be reached.
		setupLoadingDialog();

		WebSettings settings = wv.getSettings();
		// JavaScript must be on for the page itself and for the interface added below.
		settings.setJavaScriptEnabled(true);
		settings.setAppCacheEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

		MyWebViewClient webViewClient = new MyWebViewClient(); 
		wv.setWebViewClient(webViewClient);
		wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// Form data, history and cache are wiped so a new visit doesn't reuse pages or entries
		// from an earlier one.
		wv.clearFormData();
		wv.clearHistory();
		wv.clearCache(true);

		// The page reaches this object under the name interception, and it wraps the same client
		// instance set above.
		wv.addJavascriptInterface(new JavascriptPostIntercept(webViewClient), "interception");

		String ua = settings.getUserAgentString();
		// The agent is the platform default followed by the suffix " Android player".
		settings.setUserAgentString(ua + " Android player");

		l.i("user-agent: " + settings.getUserAgentString());


		// The call only exists from KitKat, and debugging is on only in debug builds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
		}

		wv.setWebChromeClient(new WebChromeClient() {
			public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) { 
				l.i("JS alert");
				return super.onJsAlert(view, url, message, result);
			}

			public boolean onConsoleMessage(ConsoleMessage cmsg) {
				Log.d( "chrome", cmsg.message() + " -- From line "
						+ cmsg.lineNumber() + " of "
						+ cmsg.sourceId() );
				// Returning true marks the message as handled after it has been logged under the
				// chrome tag.
				return true;
			}

			// This is not an override of a public method; older WebView versions find it by its
			// signature when a file input is tapped.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				try{
					l.i("abrimos file chooser");
					// The callback is kept until onActivityResult answers it.
					uploadMessage = uploadMsg;

					Intent i = new Intent(Intent.ACTION_GET_CONTENT); 
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("image/*");
					// Request code 0 is the value onActivityResult checks before it answers
					// uploadMessage.
					startActivityForResult( Intent.createChooser( i, "File Chooser" ), 0 );

				}catch(Exception e) {
					l.e("openFileChooser 3 " + e.toString());
					e.printStackTrace();
				}
			}
		});

		wv.loadUrl(Configuration.VALMEVIA_DOMAIN + "#step1");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picked image goes to the page's file input; a cancelled pick hands it null
		if (requestCode == 0 && uploadMessage != null) {
			uploadMessage.onReceiveValue(resultCode == RESULT_OK && data != null ? data.getData() : null);
			// Cleared so that a later result with code 0 is ignored unless a new chooser has
			// stored a fresh callback.
			uploadMessage = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		l.i("Destroy create account");
		loadingDialog = null;
		// Detaches any child views from the WebView as the activity goes away.
		wv.removeAllViews();
	}

	@Override
	public void onBackPressed() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		// "Si" finishes the activity; "No" has no listener, so it only closes the dialog and the
		// flow stays open.
		alertDialog.setMessage("¿Estás seguro que quieres cancelar la creación de cuenta?").setPositiveButton("Si",

				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton("No", null)
				.show();

	}

	private void setupLoadingDialog() {
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getResources().getString(R.string.loading));
		loadingDialog.setCanceledOnTouchOutside(false);
		
	}

	public void showLoading() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					loadingDialog.show();
				} catch (Exception e) {
					l.e("Error showLoading " + e.toString());	
					e.printStackTrace();
				}
				
			}
		});
	}

	public void hideLoading() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					loadingDialog.hide();
				} catch (Exception e) {
					l.e("Error hideLoading " + e.toString());	
					e.printStackTrace();
				}
				
			}
		});
	}
	
	
	/**
	 * Implements the intercept interface so it can be handed to JavascriptPostIntercept in
	 * onCreate.
	 */
	private class MyWebViewClient extends WebViewClient implements JavascriptPostIntercept.JavascriptPostInterceptInterface {
		
		// Once the web flow reaches the apps or login page, hand over to the native login screen
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			Log.i("urls", "account: " + url );
			
			// This is a plain substring test, so a URL such as ".../apps.html?x=1" also triggers
			// the switch.
			if (url.contains("apps.html")){
				Intent intent = new Intent(CreateAccount.this, ActivityLogin.class);
				startActivity(intent);	
				
				view = null;
				// Finishing closes the web flow, so back from the login screen does not return
				// here.
				CreateAccount.this.finish();
			}
			
			
			if (url.contains("login.html")){
				Intent intent = new Intent(CreateAccount.this, ActivityLogin.class);
				startActivity(intent);
				
				view = null;
				CreateAccount.this.finish();
			}
			
			
			// With no replacement response, the WebView loads the URL normally.
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
		public void nextMessageIsAjaxRequest(JavascriptPostIntercept.AjaxRequestContents message) {
		}
		
		public void nextMessageIsFormRequest(JavascriptPostIntercept.FormRequestContents message) {
		}
		
	}
	

}
