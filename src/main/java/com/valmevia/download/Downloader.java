/*
 * Downloads the file of one Downloadable over HTTP into local storage, resuming a partly
 * downloaded book with a Range header, and reports the result to the download managers.
 * downloadFileTask starts a DownloadFileThread whose run calls downloadFile, which probes the URL
 * for error statuses, opens an HttpURLConnection, streams the body into a FileOutputStream and
 * records progress on the Downloadable. pauseConnection sets isPaused and closes the shared
 * connection, so the copy loop, or the exception the closed connection causes, ends the download
 * without any report. Otherwise downloadFile ends in notifyFinished or notifyException, which send
 * graphic resources to DownloadManagerGraphicsResources and books to DownloadManagerPackages.
 */
package com.valmevia.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.valmevia.activities.ActivityContainer;
import com.valmevia.application.ValmeviaApplication;
import com.valmevia.models.CurrentUser;
import com.valmevia.player.R;
import com.valmevia.tools.ConnectionManager;
import com.valmevia.tools.Tools;
import com.valmevia.tools.l;
import com.valmevia.user_preferences.UserPreferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Observable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Downloader extends Observable {

	// Downloadable object
	public Downloadable	downloadableObject			= null;

	// Objects of the download thread
	InputStream			inputStream;
	/**
	 * Static, so shared by every instance: holds the URL of the download that most recently
	 * entered downloadFile.
	 */
	public static String	checkUrl;

	// Downloads files
	private volatile HttpURLConnection	connection;

	/**
	 * Content-Length of the streamed response; when the server honours a range, this is only the
	 * count of bytes still missing.
	 */
	private int					totalSize;

	private boolean				stopped;
	private boolean				pause						= false;
	/**
	 * Written by pauseConnection and read by the download thread in the copy loop and in the
	 * catch, hence volatile.
	 */
	private volatile boolean	isPaused;
	/**
	 * Last whole megabyte (1,000,000 bytes) at which progress was pushed to the Downloadable.
	 */
	private int					lastMBDownloaded			= 0;
	private int					lastPercentDownloadedStoredInt;
	private int					lastPercentDownloadedNofied;
	private boolean				cancelled;
	/**
	 * Opened by downloadFile for the target file and closed in its finally block.
	 */
	FileOutputStream			fos;
	private Exception			exceptionDownloading;
	private HttpGet				httpGet;
	private boolean				isAbort;

	/**
	 * Thread that runs downloadFile; set to null once a pause or an error interrupts it.
	 */
	DownloadFileThread			downloadFileThread;

	/**
	 * @param downloadObject
	 */
	public Downloader(Downloadable downloadObject) {
		this.downloadableObject = downloadObject;
	}

	/**
	 * Blocking, so it runs on DownloadFileThread. It reports once, through notifyFinished or
	 * notifyException, except when a pause ends it; a pause reports nothing.
	 */
	public void downloadFile() {

		String exceptionInfo = null;
		String urlForDownload = this.downloadableObject.getURLForDownload();
		l.i("urlForDownload: " + urlForDownload);

		try {

			checkUrl = downloadableObject.urlForDownload;

			// The state is set before any network work, so it reads DOWNLOADING even while the
			// status probe runs.
			this.downloadableObject.setDownloadState(Downloadable.DownloadState.DOWNLOADING);

			String pathToSaveFileDownloaded = downloadableObject.getRootPathToSaveFileDownloaded();
			String filePathToSave = pathToSaveFileDownloaded + File.separator + downloadableObject.getFileName();

			l.i("fileName:  " + downloadableObject.getFileName());

			l.i("pathToSaveFileDownloaded: " + pathToSaveFileDownloaded);
			l.i("filePathToSave: " + filePathToSave);

			File file = new File(filePathToSave);

			// An existing graphic resource that is not forced to be overridden is not downloaded again
			if (!file.exists() || downloadableObject.forceOverride || !downloadableObject.isGraphicResource) {
				// mkdirs creates every missing directory of the tree and just returns false when
				// the tree already exists.
				String filePathFolder = Tools.getStringBeforeLastSlash(pathToSaveFileDownloaded);
				File dirTreeToDownload = new File(filePathFolder);
				dirTreeToDownload.mkdirs();

				// Byte offset the file already holds; the copy loop then uses it as the running
				// count.
				int downloaded = 0;

				URL url = new URL(urlForDownload);

				// Validate link
				try {
					// A separate Apache HttpClient request checks the status before the real
					// download; any exception here is only logged, and the download goes ahead.
					HttpParams httpParameters = new BasicHttpParams();

					// Both the connection and socket timeouts are 30000 ms, that is 30 seconds.
					int timeoutConnection = 30000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					// Set the default socket timeout (SO_TIMEOUT)
					// in milliseconds which is the timeout for waiting for data.
					int timeoutSocket = 30000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

					HttpClient httpclient = new DefaultHttpClient(httpParameters);

					HttpGet request = new HttpGet();

					request.addHeader("X-i2c-session", CurrentUser.session_id);
					request.addHeader("X-i2c-key", "no-cache");
					request.setURI(new URI(urlForDownload));
					HttpResponse response = httpclient.execute(request);
					int statusResponse = response.getStatusLine().getStatusCode();
					l.i("response download status code: " + statusResponse);
					String responseHeaderBeforeDownload = "";
					// 200, a 400 whose body lacks "different version", and any other code fall
					// through to the real download; 401, 403, 500 and the republished 400 report
					// an error and return, and finally still runs.
					switch (statusResponse) {
						// status codes from 400 on mean there is an error

						case 200:

							break;

						case 400:
							responseHeaderBeforeDownload = EntityUtils.toString(response.getEntity());
							l.i("response before download: " + responseHeaderBeforeDownload);
							if (responseHeaderBeforeDownload.contains("different version")) {
								notifyException("por que el libro se ha republicado. Por favor sincronice");
								return;
							}
							break;
						case 401:
							notifyException("por un error de autenticación");
							return;
						case 403:
							notifyException("por que no tiene permisos para descarga este libro");
							return;
						case 500:
							notifyException("por un error en el servidor");
							return;
						default:
							break;
					}
				}

				catch (Exception e) {
					l.e("Exception getting download entity: " + e);
				}

				// Open connection to URL to download
				connection = (HttpURLConnection) url.openConnection();

				// Same session headers as the probe, so both requests are made as the current
				// user.
				connection.setRequestProperty("X-i2c-session", CurrentUser.session_id);
				connection.setRequestProperty("X-i2c-key", "no-cache");
				connection.setRequestMethod("GET");

				// Specify what portion of file to download and resume download
				if (file.exists()) {
					if (!downloadableObject.isGraphicResource)
						l.i("el fichero existe en local: " + file.getName());

					// Forced override: the old file is removed and the range starts at byte 0.
					if (downloadableObject.forceOverride) {
						// We remove previous file
						l.i("borro el fichero " + file.getName());
						file.delete();
						downloaded = 0;
						// Set the range of bytes to download.
						String byteRange = downloaded + "-";
						connection.setRequestProperty("Range", "bytes=" + byteRange);
					} else // force override = false
					{
						// Resume: with 5000 bytes on disk, downloaded becomes 5000 and the request
						// asks for bytes=5000-.
						if (!downloadableObject.isGraphicResource) {
							// continue download
							downloaded = (int) file.length();
							l.i("es un libro y lleva descargado: " + downloaded);
							String byteRange = file.length() + "-";
							connection.setRequestProperty("Range", "bytes=" + byteRange);
						}
					}

				} else {
					// We dont have local file: we download all file from 0 byte
					l.i("El fichero no existe en local, hay que bajarlo");
					downloaded = 0;
					// Set the range of bytes to download; the end is left open because the size is unknown
					String byteRange = downloaded + "-";
					connection.setRequestProperty("Range", "bytes=" + byteRange);
				}

				connection.setDoInput(true);
				// 10000 * 3 gives a 30 second connect timeout.
				connection.setConnectTimeout(10000 * 3);
				// getResponseCode sends the request; for a resumed book a 206 answers with only
				// the requested range.
				int status = connection.getResponseCode();
				l.i("connection status: " + status);
				// A 200 answers with the whole file, whatever range was asked: it is written from the start
				if (status == HttpURLConnection.HTTP_OK)
					downloaded = 0;

				// A missing header makes parseInt throw, and the outer catch turns that into an
				// error report.
				totalSize = Integer.parseInt(connection.getHeaderField("Content-Length"));

				l.i("size with range: " + totalSize);

				int realTotalSize = 0;
				// Nothing is written in this branch. For -1, exceptionInfo stays null, so the
				// method still ends in notifyFinished.
				if (totalSize <= 0)
				{
					if (this.totalSize == -1 && !downloadableObject.forceOverride)
					{
						l.e("totalSize -1 : " + file);
					}
					else if (this.totalSize == 0) {
						exceptionInfo = "Longitud de fichero cero desde el servidor";
						l.e("Longitud de fichero cero desde el servidor: " + file);
						downloadableObject.setFileSize(downloaded);
						connection.disconnect();
						connection = null;
						downloadFileThread.interrupt();
						downloadFileThread = null;
					}
					else if (this.totalSize == -1)
					{
						l.e("totalSize -1 : " + file);
					}
				} else {
					// Example: 5000 bytes already on disk plus a 206 with Content-Length 15000
					// gives 20000 as the full file size.
					realTotalSize = totalSize + downloaded;
					l.i("realTotalSize: " + realTotalSize);
					downloadableObject.setFileSize(realTotalSize);

					inputStream = connection.getInputStream();
					l.i("inputstream: " + inputStream);
					BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
					l.i("Descargo File: " + file.getName());
					if (!file.exists())
						file.createNewFile();

					// Offset 0 truncates the file; any other offset appends after the bytes
					// already on disk.
					if (downloaded == 0)
						fos = new FileOutputStream(filePathToSave);
					else
						fos = new FileOutputStream(filePathToSave, true);

					byte[] data = new byte[10 * 1024];
					int x = 0;
					l.i("antes de entrar en el bucle de escritura");
					// read returns -1 at end of stream; apart from the pause break, that is the
					// only way out of the loop.
					while ((x = bufferedInputStream.read(data, 0, data.length)) >= 0) {
						fos.write(data, 0, x);
						downloaded += x;

						int currentMBDownloaded = downloaded / 1000000;

						// Progress needs allowNotifyProgress and goes out at every third megabyte:
						// 3,000,500 bytes gives 3, which differs from lastMBDownloaded 0 and
						// divides by 3, so it is sent; 4 and 5 are skipped.
						if (downloadableObject.allowNotifyProgress
								&& currentMBDownloaded != lastMBDownloaded
								&& currentMBDownloaded % 3 == 0)
						{
							lastMBDownloaded = currentMBDownloaded;
							downloadableObject.setDownloadedBytes(downloaded);
							l.i("Downloaded: " + downloaded);
						}

						// Checked after each chunk of up to 10 KB is written, so a pause stops
						// writing within one read.
						if (isPaused)
							break;
					}

					// A non-negative x means the loop left through the pause break rather than at
					// end of stream.
					if (x >= 0) {
						// The download was paused: stop without notifying
						l.i("connection status: " + connection);

						pauseConnection();

						l.i("Listo");
						return;
					}

					l.i("downloaded: " + downloaded + " - totalSize: " + totalSize);
					// downloaded counts from the resume offset, so a resumed file matches
					// realTotalSize, and a fresh one matches both.
					if (downloaded == totalSize || downloaded == realTotalSize) {
						l.i("Descarga completada " + file);
						downloadableObject.setDownloadedBytes(downloaded);
					} else
					{
						// A short stream leaves exceptionInfo set, so the method ends in
						// notifyException.
						exceptionInfo = "Descarga de fichero no completa d/t " + downloaded
								+ " / " + totalSize;
						l.e(exceptionInfo);
					}
				}
			}
		} catch (Exception e)
		{
			// A pause closes the connection on purpose: the download stops without an error
			if (isPaused)
				return;
			// Non-null, so the end of the method calls notifyException rather than notifyFinished,
			// once, with the loss of connection notice when that is the cause.
			exceptionInfo = "";
			ConnectionManager connectionManager = ConnectionManager
					.getSingleton(ValmeviaApplication.getAppContext());

			// A lost network replaces the empty message with the connection loss notice.
			if(!connectionManager.isConnectionAvailable())
			{
				l.i("No hay conexion para descargar");
				exceptionInfo = "debido a una perdida de conexión a internet";
			}

			if (connection != null) {
				connection.disconnect();
				connection = null;
			}

			// Once the thread is released here, notifyException finds downloadFileThread null and
			// skips its own interrupt.
			if (downloadFileThread != null) {
				downloadFileThread.interrupt();
				downloadFileThread = null;
			}
			l.i("exception message: " + e.getMessage());
			l.e("Dowloader.downloadFile " + this.downloadableObject.fileName
					+ " urlForDownload " + urlForDownload
					+ " error " + e.toString());
			e.printStackTrace();
		} finally
		{
			// The streams close in this order; a failure closing fos skips closing inputStream and
			// is only logged.
			try
			{
				fos.close();
				inputStream.close();
			} catch (Exception ex)
			{
				l.e("Error closing file " + ex);
				ex.printStackTrace();
			}
		}

		// Null means success, which includes a graphic resource skipped because it already exists.
		if (exceptionInfo == null)
		{
			notifyFinished();
			// The login flag is cleared only after a successful download.
			if (UserPreferences.wasLoggedByActivityLogin)
				UserPreferences.wasLoggedByActivityLogin = false;
		}
		else {
			notifyException(exceptionInfo);
		}
	}

	/**
	 * Returns at once; a new thread replaces the reference to any earlier one.
	 */
	public void downloadFileTask() throws Exception {

		downloadFileThread = new DownloadFileThread();
		downloadFileThread.start();
	}

	/**
	 * Pause the download
	 */
	public void pauseConnection() {
		l.i("pauso descarga");

		// run() is called directly, so the body runs on the calling thread before pauseConnection
		// returns.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// isPaused is set before the connection is closed, so the download thread can find
				// the pause in its loop check or its catch once the closed connection ends its
				// read.
				isPaused = true;
				pause = true;
				if (connection != null) {
					l.i("cerrando conexion");
					connection.disconnect();
					l.i("conexion de descarga cerrada");
					connection = null;
				}
				if (downloadFileThread != null)
				{
					downloadFileThread.interrupt();
					l.i("hilo de descarga interrumpido");
					downloadFileThread = null;
				}
			}
		}).run();
	}

	/**
	 * Notify the download managers the file has been successfully downloaded
	 */
	private void notifyFinished() {
		// Releases the connection and interrupts the thread before reporting; the
		// downloadFileThread reference itself stays set here.
		if (connection != null)
		{
			connection.disconnect();
			connection = null;
		}
		if(downloadFileThread != null)
			downloadFileThread.interrupt();

		// Books update their Downloadable, inform DownloadManagerPackages and post a system
		// notification; graphic resources only tell DownloadManagerGraphicsResources.
		if (!downloadableObject.isGraphicResource)
		{
			this.downloadableObject.downloadFinished();
			DownloadManagerPackages.getInstance().fileDownloaded();
			DownloadFinishedNotification();
		}
		else
			DownloadManagerGraphicsResources.getInstance().downloadFinished(this);
	}

	/**
	 * Notify the download managers an error has occured
	 * 
	 * @param e
	 *            description of the error
	 */
	private void notifyException(String e) {
		// Graphic resources are reported to their manager as finished even on error, so the error
		// text is dropped for them.
		if (downloadFileThread != null)
			downloadFileThread.interrupt();

		if (!downloadableObject.isGraphicResource)
		{
			l.e("notifico excepcion al usuario");
			// For a book the connection is closed and isPaused is set before the error reaches the
			// Downloadable and DownloadManagerPackages.
			pauseConnection();
			this.downloadableObject.downloadException(e);
			DownloadManagerPackages.getInstance().fileException(this);
		}
		else
			DownloadManagerGraphicsResources.getInstance().downloadFinished(this);
	}

	public Downloadable getDownloadableObject() {
		return downloadableObject;
	}

	/**
	 * Runs one downloadFile call; super.run() adds nothing because no Runnable was given to the
	 * thread.
	 */
	private class DownloadFileThread extends Thread {
		@Override
		public void run() {
			downloadFile();
			super.run();
		}
	}

	public void DownloadFinishedNotification() {

		// The custom RemoteViews layout supplies the icon, title and text the notification shows.
		RemoteViews layout = new RemoteViews(ValmeviaApplication.getAppContext().getPackageName(), R.layout.layout_download_finished_notification);

		String title = "Descarga finalizada";
		String text = "El libro ha terminado de descargarse";

		Intent intent = new Intent(ValmeviaApplication.getAppContext(), ActivityContainer.class);

		intent.putExtra("title", title);
		intent.putExtra("text", text);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its title
		// and text extras.
		PendingIntent pIntent = PendingIntent.getActivity(ValmeviaApplication.getAppContext(), 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				ValmeviaApplication.getAppContext())
				.setSmallIcon(R.drawable.valmevia_on).setTicker("Descarga finalizada")
				.setAutoCancel(true)
				.setContentIntent(pIntent).setContent(layout);

		layout.setImageViewResource(R.id.imagenotileft, R.drawable.valmevia_on);
		layout.setTextViewText(R.id.notification_text, text);
		layout.setTextViewText(R.id.notification_title, title);

		NotificationManager notificationmanager = (NotificationManager) ValmeviaApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is always 0, so each finished book replaces the previous finished-download
		// notification.
		notificationmanager.notify(0, builder.build());
	}

	/**
	 * Returns the state of the downloader
	 */
	public String getDownloadStatus() {
		// Name of the Downloadable's current DownloadState constant.
		return downloadableObject.downloadState.toString();
	}
}
