/*
 * Tracks whether the device has a network connection and tells registered listeners when that
 * changes. The single instance starts a Timer that runs checkConnection at once and then every
 * REFRESH_PERIOD milliseconds. Each run compares the active network's connected state with the
 * cached connectionAvailable flag and notifies listeners on a change, but not on the first poll.
 * isConnectionAvailable adds an on-demand test: timeOut sends an HTTP GET to
 * Configuration.CONNECTION_CHECK_URL, and only if that answers does it go on to the Wi-Fi-only or
 * general check, chosen by CurrentUser.download_wifi_only. Every system service lookup uses the
 * static context last passed to getSingleton.
 */
package com.valmevia.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.StrictMode;

import com.valmevia.configuration.Configuration;
import com.valmevia.models.CurrentUser;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ConnectionManager {
	private static ConnectionManager instance = null;

	/**
	 * Replaced on every getSingleton call, so the timer task and all the checks use the context
	 * from the latest caller.
	 */
	private static Context context = null;

	/**
	 * Cleared after the first checkConnection. That first poll updates connectionAvailable
	 * silently, so listeners learn the starting state only through addListener.
	 */
	private boolean firstTime = true;
	private final static int REFRESH_PERIOD = 1000;
	private Vector<Listener> listeners = new Vector<Listener>();
	private boolean connectionAvailable = false;
	private boolean wifiConnectionAvailable = false; 

	public static ConnectionManager getSingleton(Context context) {
		ConnectionManager.context = context;
		if (instance == null) {
			synchronized (ConnectionManager.class) {
				if (instance == null) {
					synchronized (ConnectionManager.class) {
						instance = new ConnectionManager();
					}
				}
			}
		}
		return instance;
	}

	private ConnectionManager() {
		TimerTask myTask = new TimerTask() {
			public void run() {
				checkConnection();
			}
		};

		Timer myTimer = new Timer();
		// The delay of 0 runs the first check right away, then every 1000 ms on the Timer's own
		// non-daemon thread, so callbacks from polling arrive off the main thread.
		myTimer.schedule(myTask, 0, REFRESH_PERIOD);
	}

	private void checkConnection() {
		boolean newConnectionAvailable;

		// Check the net connectivity to know if the device is connected to
		// internet
		ConnectivityManager cm = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			// Connected to internet
			newConnectionAvailable = true;
		} else {
			// Disconnected from internet
			newConnectionAvailable = false;
		}

		// Example: starting from false, if the first poll finds a connected network the flag
		// becomes true without notice; if a later poll finds none, it becomes false and listeners
		// receive false.
		if (connectionAvailable != newConnectionAvailable) {
			connectionAvailable = newConnectionAvailable;
			if (!firstTime)
				notifyConnectionChangedToAllListeners();
		}

		firstTime = false;
	}

	public boolean isConnectionAvailable() {
		boolean result = false;
		
		// timeOut returns true when the server cannot be reached, and result then stays false with
		// no further check. Only the exact string "true" in download_wifi_only selects the
		// Wi-Fi-only path.
		if(!timeOut()){
			if(CurrentUser.download_wifi_only != null && CurrentUser.download_wifi_only.equals("true")){
				result = isWifiConnectionAvailable(); 
			} else {
				// Polls once more on the calling thread, so the answer is current rather than up
				// to one REFRESH_PERIOD old; a change found here also notifies listeners, from
				// this thread.
				checkConnection();
				result = connectionAvailable;
			}
		}
		
		return result;
	}

	public boolean isWifiConnectionAvailable() {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		boolean isWifiConnected = false; 
		
		if (connManager != null){
			// Reports the Wi-Fi interface state whatever network is active, so a device on mobile
			// data with Wi-Fi off gives false.
			NetworkInfo network = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			isWifiConnected = network.isConnected(); 
		}
		return isWifiConnected;
	}

	public void notifyConnectionChangedToAllListeners() {
		// a copy, so that a listener may come or go while the others are told
		for (Listener listener : listeners.toArray(new Listener[0])) {
			if(listener != null)
				listener.notifyConnectionChange(connectionAvailable);
		}
	}

	public void addListener(Listener listener) {
		// The new listener is told the cached state at once, before it is added, so it does not
		// wait for the next change to learn it.
		listener.notifyConnectionChange(connectionAvailable);
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public interface Listener {
		public void notifyConnectionChange(boolean isConnected);
	}
	
	public boolean timeOut(){
		// True means no working connection; it is cleared only when the request below gets a
		// response with an entity.
		boolean result = true; 
		
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		.permitAll().build();
		// permitAll lifts StrictMode limits for the calling thread, and they stay lifted after
		// return, so the blocking request below may run even on the main thread.
		StrictMode.setThreadPolicy(policy); 
		
		WifiManager mainWifi = (WifiManager) context
		.getSystemService(Context.WIFI_SERVICE);
		WifiInfo currentWifi = mainWifi.getConnectionInfo();
		
		Logger.i("speed "+ currentWifi.getLinkSpeed());
		
		// getLinkSpeed returns an int, so this is true only for speeds of 0 or below; then, unless
		// another network (mobile data) is connected, no HTTP request is made.
		NetworkInfo activeNetwork = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Example: a link speed of 0 with no connected active network gives true with no request;
		// a link speed of 0 with connected mobile data falls through to the request.
		if(currentWifi.getLinkSpeed() < 0.5 && (activeNetwork == null || !activeNetwork.isConnected())){
			result = true; 
		} else {
			// A response with a body means the connection works
			try {
				// The current time in milliseconds makes every probe URL distinct.
				String parameter = "?t=" + System.currentTimeMillis();
				String getUrl = Configuration.CONNECTION_CHECK_URL + parameter;
				HttpGet httpGet = new HttpGet(getUrl);
				HttpParams httpParameters = new BasicHttpParams();
				// The wait for connecting and the wait for each read are each limited to 3000 ms;
				// going past either throws, is caught below and gives true.
				int timeoutConnection = 3000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				int timeoutSocket = 3000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpResponse responseGet = httpClient.execute(httpGet);
				HttpEntity resEntityGet = responseGet.getEntity();
				if (resEntityGet != null) {
					result = false; 
				} 
				// Releases the connections held by this one-off client.
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
				Logger.i("Exception timeout " );
				// Any failure, including name lookup errors and the timeouts above, counts as no
				// connection.
				result = true; 
			}
		}
		
		return result; 
	}

	
	private boolean ping() {
		boolean success = false;
		
		System.out.println(" executeCammand");
		Runtime runtime = Runtime.getRuntime();
		try
		{
			Process mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
			int mExitValue = mIpAddrProcess.waitFor();
			System.out.println(" mExitValue "+mExitValue);
			if(mExitValue==0){
				success = true; 
			}else{
				success = false; 
			}
		}
		catch (InterruptedException ignore)
		{
			ignore.printStackTrace();
			System.out.println(" Exception:"+ignore);
			success = false; 
		}
		catch (IOException e)
		{
			e.printStackTrace();
			System.out.println(" Exception:"+e);
			success = false; 
		}
		
		return success; 
	}
}
