/*
 * Serves files out of an unpacked content package over an embedded Jetty HTTP server that listens
 * only on the loopback address. A single shared instance is created on demand: init starts the
 * server on a fixed port with this object as its request handler, and setActivePackage builds the
 * MultiPackage that handle reads from, so it has to run before requests can be answered. Each
 * request target is turned into a path inside the package, and the whole file is read into memory
 * and written back with a MIME type taken from its extension. destroyInstance stops the server,
 * resets the port and drops the instance, so the next getInstance builds a fresh one.
 */
package com.valmevia.server;

import android.util.Log;
import android.webkit.MimeTypeMap;

import com.valmevia.activities.ActivityReader;
import com.valmevia.configuration.Configuration;
import com.valmevia.download.Downloadable;
import com.valmevia.models.ModelFile;
import com.valmevia.models.ModelPackage;
import com.valmevia.tools.Tools;
import com.valmevia.tools.l;
import com.oc.pkg.MultiPackage;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * contendrá toda la logica del servidor
 * Se va a encargar siempre de mantener viva una instancia
 *
 */
public class ServerManager extends AbstractHandler {

	/**
	 * Shared instance. It is created by getInstance and set back to null by destroyInstance.
	 */
	private static ServerManager instance = null;

	public static final int INITIAL_PORT = 1237;

	// variables del servidor
	private Server server;
	/**
	 * Static, so getPort reports it from any instance. init sets it to INITIAL_PORT and
	 * destroyInstance sets it to 0.
	 */
	public static int currentPort;
	private String packagePath;
	/**
	 * Replaced on every setActivePackage call; handle serves every file from it.
	 */
	private MultiPackage activePackage;

	private ActivityReader activityReader;

	/**
	 * The lock is taken only while no instance exists, and the null check is repeated inside it so
	 * that two threads racing past the outer check still create only one instance.
	 */
	public static ServerManager getInstance()
	{
		if(instance == null)
		{
			synchronized(ServerManager.class)
			{
				if(instance == null)
				{
					synchronized(ServerManager.class)
					{
						instance = new ServerManager();
					}
				}
			}
		}
		return instance;
	}

	public static void destroyInstance()
	{
		if(ServerManager.instance != null)
		{
			// The port is cleared before stopping, and the finally block drops the instance even
			// when stop throws.
			ServerManager.currentPort = 0;
			try
			{
				if(ServerManager.instance.server != null)
				{
					ServerManager.instance.server.stop();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				ServerManager.instance = null;
			}
		}
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try
		{
			String url = target;

			// Get Module Name String from URL
			url = getModuleStr(url);
			if(url.contains(Configuration.DOMAIN))
			{
				if(url.contains("modules"))
				{
				}
				// Removes the DOMAIN prefix together with the separator after it, so only the path
				// inside the package remains.
				url = url.replace(Configuration.DOMAIN + File.separator, "");
			}
			// Package entries are looked up by relative path, so "/index.html" becomes
			// "index.html".
			if(url.startsWith(File.separator))	url = url.substring(1);

			l.i("url after: " + url);


			com.oc.pkg.Package.File file = activePackage.getFile(url);
			com.oc.pkg.Package.File.Reader reader = activePackage.getFileReader(url);

			int size = file.getSize();
			// The buffer holds the entire file, sized from the package entry; reader.get then
			// fills it before it is written out.
			byte[] fileContent = new byte[file.getSize()];

			if(url.contains("reader_com.js"))
			{
				l.e("url " + url);
				new String(fileContent, Charset.forName("UTF-8"));
				l.e("value " + fileContent.toString());
			}
			reader.get(fileContent);

			MimeTypeMap mime = MimeTypeMap.getSingleton();
			// The type comes only from the extension, so a path with an unknown extension gets a
			// null content type.
			String ext = mime.getFileExtensionFromUrl(url);
			String type = mime.getMimeTypeFromExtension(ext);

			response.setContentType(type);

			response.setStatus(HttpServletResponse.SC_OK);
			response.getOutputStream().write(fileContent, 0, size);
			response.getOutputStream().flush();
			// Marks the request as answered so Jetty does not pass it to another handler.
			baseRequest.setHandled(true);
		}
		catch (Exception e)
		{
		}
	}


	public void init()
	{
		ServerManager.currentPort = ServerManager.INITIAL_PORT;

		server = new Server(new InetSocketAddress("127.0.0.1", ServerManager.currentPort));
		server.setHandler(this);

		try {
			server.start();
		} catch (Exception e) {
			Log.e("Error: ", "Error creating server " + e.toString());
			e.printStackTrace();
		}

	}

	@Override
	public Server getServer()
	{
		return server;
	}

    public int getPort() {
		return ServerManager.currentPort;
	}

    /**
     * Activates a package
     * @param model_package
     * @param page
     * @return true if the package was activated
     */
	public boolean setActivePackage(ModelPackage model_package, int page) {
		try
		{
			String pathToTestPackage = Configuration.PATH_FOR_TEST + "/test.package";

			l.i("readeridentifier " + model_package.reader_identifier + " readerincluded " + model_package.reader_included);

			boolean mainFileFound = false;
			List<String> pathList = new ArrayList<String>();

			// The flag starts true, so a package with no downloaded files still counts as found.
			// It becomes false only when a downloaded file is missing or a "sources" unwrap fails
			// to add.
			mainFileFound = true;

			activePackage = new MultiPackage();
			if(Tools.testPackageExists(pathToTestPackage))
			{
			}
			//Search for main file
			for (ModelFile file : model_package.files)
			{
				if(file.downloadState == Downloadable.DownloadState.DOWNLOADED)
				{
					//This is the package file
					String pathToReadFile =  Configuration.PATH_ABSOLUTE_FILES_DOWNLOADED + File.separator + model_package.package_identifier + File.separator + file.path;

					//This has the absolute path to the package
					File fileTest = new File(pathToReadFile);
					if(fileTest.exists())
					{
						l.i("path to book package: " + pathToReadFile);

						boolean res = false;
						if(Tools.isDefined(model_package.reader_identifier))
						{

							File folder = new File(Configuration.PATH_ABSOLUTE_FILES_DOWNLOADED + File.separator + model_package.package_identifier + File.separator);
							// In this branch the specific file is not what gets unwrapped: every
							// entry of the package folder is. With two downloaded files, the
							// folder is therefore added twice.
							for (final File fileEntry : folder.listFiles() )
							{
								String parent_identifier = "sources";

								res = this.activePackage.addPackage(com.oc.pkg.Package.unwrap(fileEntry.getAbsolutePath(), parent_identifier, null)) ;

								l.i("book activePackage: " + res);

								if(!res) mainFileFound = false;

								pathList.add(fileEntry.getAbsolutePath());

							}
						}
						else
						{
							res = this.activePackage.addPackage(com.oc.pkg.Package.unwrap(pathToReadFile, null, null)) ;
							l.i("book activePackage: " + res);
							pathList.add(pathToReadFile);
						}


					}
					else
					{
						l.e("file " +  file.path + " no existe en el dispositivo. pathToReadFile " + pathToReadFile);
						mainFileFound = false;
					}
				}
			}

			//Reader not downloaded. reader package already in device
			if(Tools.isDefined(model_package.reader_identifier))
			{

				File folder = new File(model_package.reader_parent);
				// The result of addPackage is only logged here, so a reader entry that fails to
				// add does not change the return value.
				for (final File fileEntry : folder.listFiles() )
				{
					com.oc.pkg.Package.unwrap(fileEntry.getAbsolutePath(),"","");
					l.i("path to reader package: " + fileEntry.getAbsolutePath());

				    boolean res = this.activePackage.addPackage(com.oc.pkg.Package.unwrap(fileEntry.getAbsolutePath(), "", "")) ;
					l.i("reader activePackage: " + res);
				}
			}


			if (mainFileFound)
			{
				l.i("mainFile found");
				l.i("pathList: " + pathList);

				if(this.activePackage != null)
				{

					Tools.readXml(activePackage);
					return true;
				}
				else
				{
					l.e("activatePackage is null");
				}

			}
			else
			{
				l.e("mainFile NOT found");
				return false;
				// KO DATA DOES NOT EXIST
			}

		}
		catch(Exception e)
		{
			Log.e("Error: ", "Error activating pakage. " + e.toString());
			e.printStackTrace();
			return false;
		}


		return false;
	}

	public void setActivity(ActivityReader activity) {
		activityReader = activity;
	}

    /**
     * Auxiliar method to chek the URL
     * @param str the url
     * @return the path to use
     */
	private String getModuleStr(String str)
	{
		// Only the first matching rule is applied. For example, "/app/method=go" becomes
		// "/app/index.html?method=go", and "/app/page.html" is returned unchanged.
		if (str.endsWith("/")) {
			str += "index.html";

		} else if (str.contains("/?")) {
			str = str.replace("/?", "/index.html?");
		} else if (str.contains("/method")) {
			str = str.replace("/method", "/index.html?method");
		}
		return str;
	}

}
