/*
 * Records exercise results and creates, updates and soft-deletes note widgets in the local SQLite
 * tables i2c_r_exercise_results and i2c_r_widgets, answering each request with a JSON string
 * wrapped in a {"status":"success","data":{...}} envelope. Each handler parses the request body
 * and writes the row through SQLiteManager. It then marks the user preferences as unsynchronized,
 * reads the row back into a model to build the response, and calls
 * SyncUpJsonGenerator.syncUp(this) when a connection is available. The SynchroInterface callbacks
 * at the end then mark the data as synchronized again. The widget create and update handlers read
 * an attachment path from the shared static Configuration.PATH_FOR_FILE_NOTE, copy that file to
 * external storage, and clear the path in their finally blocks.
 */
package com.valmevia.traces;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.valmevia.DDBB.SQLiteManager;
import com.valmevia.activities.ActivityReader;
import com.valmevia.application.ValmeviaApplication;
import com.valmevia.configuration.Configuration;
import com.valmevia.models.CurrentUser;
import com.valmevia.models.ModelGroupForBook;
import com.valmevia.models.ModelTraceExerciseCompleted;
import com.valmevia.models.ModelTraceExerciseResultForReader;
import com.valmevia.models.ModelWidget;
import com.valmevia.models.ModelsLibrary;
import com.valmevia.models.WidgetFormatDecoder;
import com.valmevia.player.R;
import com.valmevia.synchro.SyncUpJsonGenerator;
import com.valmevia.synchro.SynchroInterface;
import com.valmevia.tools.ConnectionManager;
import com.valmevia.tools.Tools;
import com.valmevia.tools.l;
import com.valmevia.user_preferences.UserPreferences;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TraceHandler implements SynchroInterface
{
	/**
	 * Static, so every constructor call replaces it and the static response builders that post
	 * through JavaScript use the reader from the most recent constructor call.
	 */
	private static ActivityReader activityReader;
	private static int INDEX_URL = 0;
	private static int INDEX_BODY = 1;
	/**
	 * Set to the current time at the start of each create request, for exercises and widgets.
	 */
	private long lastTime;
	/**
	 * Assigned only when a create handler reaches its end without returning a response. That
	 * happens after a caught exception or when the newly inserted row cannot be found again.
	 */
	private String lastBody = "";

	/**
	 * The reader is kept for toasts and for running JavaScript in the book view, both during
	 * attachment handling and for postmessage responses.
	 */
	public TraceHandler(ActivityReader ac)
	{
		activityReader = ac;
		lastTime = 0;
	}
	/**
	 * devuelve el json de respuesta cuando se realiza un ejercicio
	 */
	 public String handleCompletedExercise(String body)
	 {
		 l.i ("body completed exercise: " + body);
		 // Stays "" unless the row is inserted and found again by its guid, so any parse, lookup
		 // or insert failure makes the caller receive an empty string.
		 String res = "";
		 
		 long time = System.currentTimeMillis();
		lastTime = time;
		  
		try
		{
			JSONObject json = new JSONObject(body);
			
			// sqlEscapeString adds the surrounding quotes and escapes inner quotes, because the
			// value is concatenated straight into the package query below.
			String package_identifier = DatabaseUtils.sqlEscapeString(json.getString("package_identifier"));
			// A user id that is not numeric throws NumberFormatException here, before anything is
			// written, and the method returns "".
			int user_id = Integer.parseInt(CurrentUser.id);
			String user_guid = CurrentUser.guid;
			String item_identifier = json.getString("item_identifier");
			String unitIdentifier = json.getString("unit_identifier");
			l.i ("unitIdentifier: " + unitIdentifier);
			Cursor c = SQLiteManager.getInstance().launchQuery("SELECT DISTINCT i2c_s_packages.* FROM i2c_s_packages WHERE i2c_s_packages.package_identifier = "+package_identifier);
			// Only the first matching package row is used; its id and guid link the result row to
			// that package.
			c.moveToFirst();	
			int package_id = Integer.valueOf(Tools.getDataFromDDBB(c, "id"));	
			String package_guid = Tools.getDataFromDDBB(c, "guid");		
			c.close();
			
			String cmi = json.getString("cmi");
			
			int is_public = 0;
			boolean selected_avg = false;
			
			//por defecto
			String feedback ="";
			
			String date_created = Tools.getFormattedDate();

			String created_at = date_created;
			String modified_at = date_created;
			String deleted_at = null;
			String synced_at = "";
			// A client-made guid with the "A-" prefix lets the new row be found again after the
			// insert, because createRecord's generated id is not used here.
			String guid = "A-"+UUID.randomUUID().toString();
	
			//insertamos en la base de datos
			
			//get all values inotherword, metadatos
			ContentValues values = new ContentValues();
			values.put ("user_id", user_id);		
			values.put ("user_guid", user_guid);
			values.put ("item_identifier" , item_identifier);	
			values.put ("package_id", package_id);			
			values.put ("package_guid", package_guid);
			// This inner try keeps a failure on the optional unit identifier from aborting the
			// whole insert. When the identifier is not defined, the column is simply left out.
			try
			{
				if (Tools.isDefined(unitIdentifier))
				{
					values.put ("unit_item_identifier", unitIdentifier);				
				}
			}catch(Exception e)
				{
					l.e ("handleCompletedExercise, en values put " +e.toString());
					e.printStackTrace();
				}
		
			//get score and total from the cmi
			String [] cmiArray = cmi.split("&");
			Integer scoreInt;
			Integer totalInt;
			float score;
			float total;
			// The cmi string is '&'-separated key=value pairs. For example,
			// "cmi__score__raw=7&cmi__score__max=10" stores score 7.0 and total 10.0. A value that
			// is not an integer, such as "7.5", throws in Integer.valueOf and aborts the insert. A
			// missing key leaves its column unset.
			for (String i : cmiArray)
			{
				
				// contains() rather than equality, so the key is matched anywhere inside the pair,
				// including any prefix before it.
				if (i.contains("cmi__score__raw"))
				{
					scoreInt = Integer.valueOf(Tools.GetValueFromString (i, '='));
					score = scoreInt;
					values.put ("score", score);		
				}
				else if (i.contains("cmi__score__max"))
				{
					totalInt = Integer.valueOf(Tools.GetValueFromString (i, '='));
					total = totalInt;
					values.put ("total", total);		
				}
			}

		
			values.put ("cmi", cmi);	
		
			values.put ("is_public", is_public);	
			values.put ("selected_avg", selected_avg);
			values.put ("feedback", feedback);
			values.put ("date_created", date_created);
			values.put ("created_at", created_at);
			values.put ("modified_at", modified_at);
			values.put ("deleted_at", deleted_at);
			values.put ("synced_at", synced_at);
			values.put ("guid", guid);
						
			// The pending flag is cleared again in syncUpFinished or errorWhileSyncro, once an
			// upload started below has ended.
			UserPreferences.getInstance().setIsSynchronized(false);
			SQLiteManager.getInstance().createRecord("i2c_r_exercise_results", values);
			
			//Now get the exercise from the DDBB				
			Cursor cExcer = getExercise (guid);
			if (cExcer!= null)
			{
				cExcer.moveToFirst();
				
				ModelTraceExerciseCompleted modelTraceExerciseResult = new ModelTraceExerciseCompleted ();
				modelTraceExerciseResult.fillWithCursor(cExcer);
				cExcer.close();
				
				res = getJsonResponseAfterMakeAnExercise(modelTraceExerciseResult );

				// Without a connection no upload is started, and the unsynchronized flag set above
				// stays false until a later upload.
				if (ConnectionManager.getSingleton (ValmeviaApplication.getAppContext ()).isConnectionAvailable())
				{
					SyncUpJsonGenerator.getInstance().syncUp(this);
				}
				return res;
			}			
		}
		catch (Exception e)
		{
			l.e("TraceHandler.handleExerciseResult: " +e.toString());
			e.printStackTrace();
		}
		lastBody = body;
		return res;
	}
	 
	 /**
	  * Returns null unless the url yields a non-negative id and a body is given, or when any step
	  * throws.
	  */
	 public String handleUpdateExercise(String url, String body)
	 {
		 String urlExercise = null;
		 Cursor c = null;
		 

		try 
		{
			int idEx =  Tools.getExerciseIdOfPutUrl(url);
			l.i("update exercise id "+idEx);
			if (idEx >= 0 && body != null)
			{
				// The id is an int, so concatenating it into the query needs no escaping.
				String query = "SELECT DISTINCT i2c_r_exercise_results.* FROM i2c_r_exercise_results WHERE i2c_r_exercise_results.id = " +idEx;
				c = SQLiteManager.getInstance().launchQuery(query);
				l.i("busco ejercicios para actulizar y hay "+c.getCount());
				c.moveToFirst();
							
				// All three fields are read before the first update, so a body missing score,
				// total or feedback throws here and leaves the row unchanged.
				JSONObject json = new JSONObject(body);
				//guardo solamente los elementos que se pueden actualizar
				//el body vendra con formato JSON
			
				String score = json.getString("score");
				String total = json.getString("total");
				String feedback = json.getString("feedback");

				// Four separate single-column updates keyed by id. They are not grouped, so a
				// failure partway through leaves the earlier columns already changed.
				SQLiteManager.getInstance().updateRecord("i2c_r_exercise_results", "id", String.valueOf(idEx), "modified_at", Tools.getFormattedDate());
				SQLiteManager.getInstance().updateRecord("i2c_r_exercise_results", "id", String.valueOf(idEx), "score", score);
				SQLiteManager.getInstance().updateRecord("i2c_r_exercise_results", "id", String.valueOf(idEx), "total", total);
				SQLiteManager.getInstance().updateRecord("i2c_r_exercise_results", "id", String.valueOf(idEx), "feedback", feedback);		
				
				c.close();
				// Queried again after the updates so that the model built below carries the new
				// score, total, feedback and modified_at.
				c = SQLiteManager.getInstance().launchQuery(query);
				c.moveToFirst();
				//se lo enviamos al libro
				ModelTraceExerciseResultForReader modelExercise = new ModelTraceExerciseResultForReader();
				modelExercise.fillWithCursor(c);
							
				if (ConnectionManager.getSingleton (ValmeviaApplication.getAppContext ()).isConnectionAvailable())
				{
					SyncUpJsonGenerator.getInstance().syncUp(this);
				}
			
				urlExercise = TraceHandler.getJsonResponseToSingleExercise (modelExercise);
			}
		} 
		catch (Exception e) 
		{
			l.e("handleUpdateWidget "+e.toString());
			e.printStackTrace();
		}
		finally
		{
			// The shared attachment path is reset whatever the outcome, so the next widget request
			// starts without an attachment.
			Configuration.PATH_FOR_FILE_NOTE = "";
			if (c!= null)
			{
				c.close();
			}	
		}
			
		
		
		return urlExercise;
	 }
	 
	
	//recibe el body y nos devuelve un json con la respuesta
	 public String handleCreateWidget(String body)
	 {
		 l.i("body to create widget: " +body);
	
		 // Result rules: a JSON string for a normal format, null when the format is "postmessage"
		 // (the reply goes through JavaScript instead), "" after a JSONException or when the new
		 // row is not found, and null after any other exception.
		 Cursor c = null;
		 Cursor cWidget = null;
		 String urlWidget = "";
		 long time = System.currentTimeMillis();
		l.i("CREO UN NUEVO WIDGET ");

		lastTime = time;
		try
		{
			// The decoder is read with getString keys just like a JSONObject; a JSONException from
			// it leads to the "" result.
			WidgetFormatDecoder json = new WidgetFormatDecoder (body);
			
			String package_identifier = DatabaseUtils.sqlEscapeString(json.getString("package_identifier"));
			String user_guid = CurrentUser.guid;
			String item_identifier = json.getString("item_identifier");
			json.getString("parent_id");
			String parentGuid = json.getString("parent_guid");
			// The package cursor stays open until the finally block closes it.
			c = SQLiteManager.getInstance().launchQuery("SELECT DISTINCT i2c_s_packages.* FROM i2c_s_packages WHERE i2c_s_packages.package_identifier = "+package_identifier);
			c.moveToFirst();	
			@SuppressWarnings("unused")
			int package_id = Integer.valueOf(Tools.getDataFromDDBB(c, "id"));	
			String package_guid = Tools.getDataFromDDBB(c, "guid");		
			
			String data = json.getString("data");			
			String type = json.getString("type");	
			String format = json.getString("format");
						
			boolean isPostmessage = false;
			// Only the exact string "postmessage" switches the reply to the JavaScript path; any
			// other defined value, or an undefined format, gives a plain JSON return.
			if (Tools.isDefined(format))
			{
				isPostmessage = format.equals("postmessage");
				l.i ("isPostmessage "+isPostmessage);
				
			}
			else
			{
				l.e("isPostMessage "+isPostmessage);
			}

			int is_public = 0;
			// is_public defaults to 0. A defined but non-numeric value throws
			// NumberFormatException, which the generic catch turns into a null result with no row
			// written.
			if (Tools.isDefined(json.getString("is_public")))
			{
				is_public = Integer.parseInt(json.getString("is_public"));
			}

			//metadatos
		
		
			String date_created = Tools.getFormattedDate();
			String created_at = date_created;
			String modified_at = date_created;
			String deleted_at = null;
			String synced_at = "";
			String guid = "A-"+UUID.randomUUID().toString();
	
			//insertamos en la base de datos
			
			//get all values inotherword, metadatos
			ContentValues values = new ContentValues();
			values.put ("type", type);		
			values.put ("data", data);	
			values.put ("user_id", CurrentUser.id);		
			values.put ("user_guid", user_guid);
			values.put ("item_identifier" , item_identifier);					
			values.put ("package_guid", package_guid);	
		
			values.put ("is_public", is_public);	
			values.put ("date_created", date_created);
			values.put ("created_at", created_at);
			values.put ("modified_at", modified_at);
			values.put ("deleted_at", deleted_at);
			values.put ("synced_at", synced_at);
			values.put ("guid", guid);
			values.put ("package_guid", package_guid);
			values.put ("parent_guid", parentGuid);
			
			//append the archive in base64 or the file that is going to be saved in the device
			String nameArchive = null;
			String fileBlobBase64 = null;
			String outputAbsoluteFile = null;
	        BufferedOutputStream bos = null;
	        BufferedInputStream bis = null;
			// An attachment is optional. If it is missing, too large, has a disallowed extension
			// or fails to copy, a toast is shown, file and file_blob stay null, and the widget is
			// still inserted without it.
			if (Tools.isDefined(Configuration.PATH_FOR_FILE_NOTE))
			{
				//get path
				File archive = new File (Configuration.PATH_FOR_FILE_NOTE);
				if (!archive.exists ())
				{
					l.i("el archivo no exite");					
					activityReader.showToast (R.string.error_file_attached_not_found);
				}
				else
				{
					l.i("el archivo exite");
					//check the size
					long sizeInBytes = archive.length ();
					l.i("fileSize "+sizeInBytes);
					// The limit is 256000 bytes. A 256000-byte file passes, while a 300000-byte
					// file is rejected with a toast.
					if (sizeInBytes > 256000L)
					{
						l.i("el archivo es demasiado grande "+sizeInBytes);					
						activityReader.showToast (R.string.error_file_too_large);
					}
					else
					{						
						nameArchive = archive.getName ();
						// Lowercasing first makes the suffix test case-insensitive, so "Photo.JPG"
						// matches if ".jpg" is listed.
						String nameInLowers = nameArchive.toLowerCase ();
						boolean isAllowed = false;
						boolean isAnImage = false;
						// The image list is only checked for names that already matched an allowed
						// extension, so isAnImage can be true only when isAllowed is.
						for (String s: Configuration.fileExtensionsAllowed)
						{
							if (nameInLowers.endsWith (s))
							{
								isAllowed = true;
								for (String img: Configuration.imageExtensions) 
								{
									if (nameInLowers.endsWith (img))
									{
										isAnImage = true;
									}
								}
							}
						}
						if (isAllowed)
						{
							l.i ("está permitido");
							if (isAnImage)
							{
								l.i("es imagen");
								//get base64 file
								try
								{
						       // For images, the stored base64 comes from the decoded bitmap
						       // re-encoded by Tools, not from the original file bytes. The raw
						       // file is still copied unchanged below.
						       BitmapFactory.Options options = new BitmapFactory.Options();
						       options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						       Bitmap bmp = BitmapFactory.decodeFile(Configuration.PATH_FOR_FILE_NOTE , options);
			 	
						       fileBlobBase64 = Tools.convertBMPToBase64(bmp);
				 	
						       String pathOutput = Environment.getExternalStorageDirectory() + File.separator + Configuration.PATH_STORAGE_NOTEFILES;
						       //create the folders                	
						       File dirPath = new File (pathOutput);
						       // mkdirs creates any missing parent folders and does nothing when
						       // they already exist.
						       dirPath.mkdirs();             
						       // The file name is appended directly to the configured folder path,
						       // so that configured value decides whether a separator sits between
						       // them.
						       outputAbsoluteFile =  pathOutput + archive.getName();
						       bis = new BufferedInputStream (new FileInputStream (archive));
						       bos = new BufferedOutputStream (new FileOutputStream (outputAbsoluteFile, false));
						    
						       byte [] auxBuf = new byte[1024];
						       // Copies in 1024-byte chunks until read returns -1. For example, a
						       // 2500-byte file is written as 1024, 1024 and 452 bytes.
						       int n = bis.read (auxBuf);
						       while (n != -1)
						       {
						    	   bos.write (auxBuf, 0, n);
						    	   n = bis.read (auxBuf);
						       }
						       activityReader.showToast (R.string.file_attached_succes);
					    	}
					       		catch (Exception e)
					       		{
					       			l.e("Error al adjuntar una imagen "+ e.toString ());
					       			e.printStackTrace ();
					       			nameArchive = null;
					       			fileBlobBase64 =null;
					       			activityReader.showToast (R.string.error_image_attached );
					       		}
							
							    finally 
							    {
							        // Streams are closed here on every path. A failure while
							        // closing also drops the attachment so that the row does not
							        // point at a partly written copy.
							        try 
							        {
							            if (bis != null) bis.close ();
							            if (bos != null) bos.close ();
							        } 
							        catch (IOException ex) 
							        {
							        	nameArchive = null;
						       			fileBlobBase64 =null;
							            l.e("Error handleCreateWidget closing bis and bos "+ ex.toString ());
							            ex.printStackTrace ();
							        }
								}	
							}
							else
							{							    
								try
								{
									//load file
							       final byte [] bytes = new byte [(int) archive.length ()];
							       @SuppressWarnings("resource")
								BufferedInputStream buf = new BufferedInputStream (new FileInputStream (archive));
							       buf.read (bytes, 0, bytes.length);
							       buf.close ();
						
							       // Non-image files are base64-encoded from their raw bytes.
							       fileBlobBase64 = Tools.convertBytesArrayToBase64(bytes);
				 	
							       String pathOutput = Environment.getExternalStorageDirectory() + File.separator + Configuration.PATH_STORAGE_NOTEFILES;
							       //create the folders                	
							       File dirPath = new File (pathOutput);
							       dirPath.mkdirs();             
							       outputAbsoluteFile =  pathOutput + archive.getName();
							       bis = new BufferedInputStream (new FileInputStream (archive));
							       bos = new BufferedOutputStream (new FileOutputStream (outputAbsoluteFile, false));
							    
							       byte [] auxBuf = new byte[1024];
							       int n = bis.read (auxBuf);
							       while (n != -1)
							       {
							    	   bos.write (auxBuf, 0, n);
							    	   n = bis.read (auxBuf);
							       }
							       activityReader.showToast (R.string.file_attached_succes);
								}
					           catch (Exception e)
					           {
					        	   nameArchive = null;
				       				fileBlobBase64 =null;
					        	   l.e("Error al adjuntar un archivo "+ e.toString ());
					        	   activityReader.showToast (R.string.error_file_attached );
					        	   e.printStackTrace ();
					           }
							   finally 
							   {
							        try 
							        {
							            if (bis != null) bis.close ();
							            if (bos != null) bos.close ();
							        } 
							        catch (IOException ex) 
							        {
							        	nameArchive = null;
				       					fileBlobBase64 =null;
							            l.e("Error handleCreateWidget closing bis and bos "+ ex.toString ());
							            ex.printStackTrace ();
							        }
								}										
							}							
						}
						else
						{
							nameArchive = null;
							fileBlobBase64 = null;
							l.e("File not allowed.");
							activityReader.showToast (R.string.error_file_not_allowed);
						}
					}
			   }
			}		
			// The note form is hidden before the insert, whatever happened with the attachment.
			activityReader.loadUrl ("javascript:androidHideNoteForm ()");
			// Null values here store SQL NULL in file and file_blob when there is no attachment.
			values.put ("file", nameArchive);		
			values.put ("file_blob", fileBlobBase64);		
			
			UserPreferences.getInstance().setIsSynchronized(false);
			SQLiteManager.getInstance().createRecord("i2c_r_widgets", values);
			
			//Now get the widget from the DDBB				
			cWidget = getWidget (guid);
			if (cWidget!= null)
			{
				l.i("encuentro el widget que acabo de crear. guid "+guid);
				cWidget.moveToFirst();
				String widgetId = Tools.getDataFromDDBB(cWidget, "id");
				
				Tools.convertDateFromDeviceToServer (date_created);
				// The package type of the package selected in ModelsLibrary is copied into the
				// response model.
				String packageType = ModelsLibrary.getInstance ().getPackageSelected ().type;
				ModelWidget modelWidget = new ModelWidget (CurrentUser.name, CurrentUser.surname, 
						CurrentUser.id, CurrentUser.guid, item_identifier, data, guid, type, is_public, 
						widgetId, nameArchive, CurrentUser.avatar, created_at, package_guid, fileBlobBase64, parentGuid, 
						packageType);
								
				//añado el id del grupo
				modelWidget.setGroupId(Tools.deleteQuotes (  ModelsLibrary.getInstance ().getGroupGuidSelected ()));
				
				 // With postmessage this posts the JSON through JavaScript and returns null, so
				 // null is what the caller receives.
				 urlWidget = getJsonResponseAfterCreateWidget(modelWidget, isPostmessage);
				//Run SyncUp (one single time)
				if (ConnectionManager.getSingleton (ValmeviaApplication.getAppContext ()).isConnectionAvailable())
				{
					SyncUpJsonGenerator.getInstance().syncUp(this);
				}
				return urlWidget;
			}
			else
			{
				l.i("no encuentro ese widget para la subida"+guid);
			}
				
		}
		catch (JSONException e)
		{
			l.e("TraceHandler.handleWidget 1: " +e.toString());
			e.printStackTrace();
		}
		catch (Exception e)
		{
			l.e("TraceHandler.handleWidget 2:" + e.toString());
			e.printStackTrace();
			// Exceptions other than JSONException return null here; the finally block below still
			// runs first.
			return null;
		}
		finally
		{
			// Runs on every exit, including the early returns, so the attachment path is always
			// reset and both cursors are closed.
			Configuration.PATH_FOR_FILE_NOTE = "";
			if (c!=null)
			{
				c.close ();	
			}
			if (cWidget != null)
			{
				cWidget.close ();
			}
			
		}
		lastBody = body;

		return urlWidget;
	}
	 
	 /**
	  * Returns the updated widget's JSON, or null when the guid is undefined, the row cannot be
	  * read back, the format is postmessage, or a step throws.
	  */
	 public String handleUpdateWidget(String url, String body)
	 {
		 Cursor cWidget = null;
		 
		 String urlWidget = null;
		 boolean isPostmessage = false;
		 l.i("body widget to update: "+body);
		 boolean isStudent = false;
		try 
		{
			// The escaped guid includes its surrounding quotes, and that quoted form is used both
			// in the query and as the key passed to updateRecord.
			String guid  = DatabaseUtils.sqlEscapeString(Tools.getStringGuidOfUrl (url));
			l.i("guid de la url: "+guid);
			if (Tools.isDefined(guid) && body != null)
			{
				String query = "SELECT DISTINCT i2c_r_widgets.* FROM i2c_r_widgets WHERE i2c_r_widgets.guid = " +guid; 
				l.i("query to update widget: "+query);
				cWidget = SQLiteManager.getInstance().launchQuery(query);
				l.i("results to update widget: "+cWidget.getCount());
				// Fields are changed only when a row with this guid exists. The read-back below
				// still runs either way.
				if(cWidget.moveToFirst())
				{
					WidgetFormatDecoder json = new WidgetFormatDecoder (body);
					
					String data = json.getString("data");
					String format = json.getString("format");
					
					// Remembered so that package_type can be overwritten after the model is filled
					// from the cursor.
					isStudent = ModelsLibrary.getInstance ().getPackageSelected ().type.equals(Configuration.keyStudent);
					l.i ("handleUpdateWidget isStudent: "+isStudent);	
					if (Tools.isDefined(format))
					{
						isPostmessage = format.equals("postmessage");
						l.i ("isPostmessage "+isPostmessage);
					}
					else
					{
						l.e("isPostMessage "+isPostmessage);
					}
								
					SQLiteManager.getInstance().updateRecord("i2c_r_widgets", "guid", guid, "data", data);
					SQLiteManager.getInstance().updateRecord("i2c_r_widgets", "guid", guid, "modified_at", Tools.getFormattedDate() );
					l.i("----widget data");
					
					String user_guid = Tools.getDataFromDDBB(cWidget, "user_guid");
					l.i("Guid: "+ user_guid);
					l.i("---------------");
					
					int is_public = 0;
					// is_public defaults to 0, so an update whose body leaves out is_public stores
					// 0 for the widget.
					if (Tools.isDefined(json.getString("is_public")))
					{
						l.i("is public esta definido");
						is_public  = Integer.parseInt(json.getString("is_public"));						
						l.i("--- is_public: "+ is_public);
					}
					else
					{
						l.i("is public NO esta definido");
					}					
					SQLiteManager.getInstance().updateRecord("i2c_r_widgets", "guid", guid, "is_public", Integer.toString(  is_public) );
					
					//copy the attached file to the device
					String nameArchive = null;
					String outputAbsoluteFile = null;
			        BufferedOutputStream bos = null;
			        BufferedInputStream bis = null;
			        	        
					// Unlike create, this path writes only the file column, and only after the
					// copy loop finishes. A failed copy therefore keeps the previous file value,
					// and file_blob is never updated here.
					if (Tools.isDefined(Configuration.PATH_FOR_FILE_NOTE))
					{
						//get path
						File archive = new File (Configuration.PATH_FOR_FILE_NOTE);
						if (!archive.exists ())
						{
							activityReader.showToast (R.string.error_file_attached_not_found);
						}
						else
						{
							nameArchive = archive.getName ();
							String nameInLowers = nameArchive.toLowerCase ();
							activityReader.showToast (R.string.file_attached_succes);

							boolean isAllowed = false;
							boolean isAnImage = false;
							for (String s: Configuration.fileExtensionsAllowed)
							{
								if (nameInLowers.endsWith (s))
								{
									isAllowed = true;
									for (String img: Configuration.imageExtensions) 
									{
										if (nameInLowers.endsWith (img))
										{
											isAnImage = true;
										}
									}
								}
							}
							if (isAllowed)
							{
								if (isAnImage)
								{
									try
									{
							       BitmapFactory.Options options = new BitmapFactory.Options();
							       options.inPreferredConfig = Bitmap.Config.ARGB_8888;
							       Bitmap bmp = BitmapFactory.decodeFile(Configuration.PATH_FOR_FILE_NOTE , options);
				 	
							       Tools.convertBMPToBase64(bmp);
				 	
							       String pathOutput = Environment.getExternalStorageDirectory() + File.separator + Configuration.PATH_STORAGE_NOTEFILES;
							       //create the folders                	
							       File dirPath = new File (pathOutput);
							       dirPath.mkdirs();             
							       outputAbsoluteFile =  pathOutput + archive.getName();
							       bis = new BufferedInputStream (new FileInputStream (archive));
							       bos = new BufferedOutputStream (new FileOutputStream (outputAbsoluteFile, false));
							    
							       byte [] auxBuf = new byte[1024];
							       int n = bis.read (auxBuf);
							       while (n != -1)
							       {
							    	   bos.write (auxBuf, 0, n);
							    	   n = bis.read (auxBuf);
							       }
								   SQLiteManager.getInstance().updateRecord("i2c_r_widgets", "guid", guid, "file", nameArchive);
						    	}
				       			catch (Exception e)
				       			{
				       				l.e("Error al adjuntar una imagen "+ e.toString ());
				       				e.printStackTrace ();
				       			}
								
								    finally 
								    {
								        try 
								        {
								            if (bis != null) bis.close ();
								            if (bos != null) bos.close ();
								        } 
								        catch (IOException ex) 
								        {
								            l.e("Error handleCreateWidget closing bis and bos "+ ex.toString ());
								            ex.printStackTrace ();
								        }
									}	
								}
								else
								{									
									try
									{
										//load file
								       final byte [] bytes = new byte [(int) archive.length ()];
								       @SuppressWarnings("resource")
										BufferedInputStream buf = new BufferedInputStream (new FileInputStream (archive));
								       buf.read (bytes, 0, bytes.length);
								       buf.close ();
							
								       Tools.convertBytesArrayToBase64(bytes);
					 	
								       String pathOutput = Environment.getExternalStorageDirectory() + File.separator + Configuration.PATH_STORAGE_NOTEFILES;
								       //create the folders                	
								       File dirPath = new File (pathOutput);
								       dirPath.mkdirs();             
								       outputAbsoluteFile =  pathOutput + archive.getName();
								       bis = new BufferedInputStream (new FileInputStream (archive));
								       bos = new BufferedOutputStream (new FileOutputStream (outputAbsoluteFile, false));
								    
								       byte [] auxBuf = new byte[1024];
								       int n = bis.read (auxBuf);
								       while (n != -1)
								       {
								    	   bos.write (auxBuf, 0, n);
								    	   n = bis.read (auxBuf);
								       }
								       SQLiteManager.getInstance().updateRecord("i2c_r_widgets", "guid", guid, "file", nameArchive);

									}
						           catch (Exception e)
						           {
						        	   l.e("Error al adjuntar un archivo "+ e.toString ());
						        	   e.printStackTrace ();
						           }
								    finally 
								    {
								        try 
								        {
								            if (bis != null) bis.close ();
								            if (bos != null) bos.close ();
								        } 
								        catch (IOException ex) 
								        {
								            l.e("Error handleCreateWidget closing bis and bos "+ ex.toString ());
								            ex.printStackTrace ();
								        }
									}										
								}
							}
							else
							{
								l.e("File not allowed.");
								activityReader.showToast (R.string.error_file_not_allowed);
							}							
						}
						
					}

				}
				else
				{
					l.i("no se ha encontrado nigún widget para actualizar");
				}

				// The note form is hidden whether or not a widget was found.
				activityReader.loadUrl ("javascript:androidHideNoteForm ()");

				//get modelwidget modifified to response to the preference
				cWidget.close();
				// Queried again so that the response reflects the data, modified_at, is_public and
				// file values just written.
				cWidget = SQLiteManager.getInstance().launchQuery(query);
				if(cWidget.moveToFirst())
				{
					ModelWidget modelWidget = new ModelWidget();
					l.i ("modelWidget package type: " + modelWidget.package_type);
					modelWidget.fillWithCursor (cWidget, false); 
					// The type string becomes "alumno" when the selected package type equals
					// Configuration.keyStudent, and "teacher" otherwise.
					modelWidget.package_type = (isStudent)?"alumno": "teacher";
							
					if (ConnectionManager.getSingleton (ValmeviaApplication.getAppContext ()).isConnectionAvailable())
					{
						SyncUpJsonGenerator.getInstance().syncUp(this);
					}

					urlWidget = TraceHandler.getJsonResponseToSingleWidget(modelWidget, isPostmessage);
				}
				else
				{
					l.i("2 no se ha encontrado ningún widget para atualizar");
				}
			}			
		}
		catch (Exception e) 
		{
			l.e("handleUpdateWidget "+e.toString());
			e.printStackTrace();			
		}
		finally
		{
			// The attachment path is reset on every exit so that it cannot carry over to a later
			// request.
			Configuration.PATH_FOR_FILE_NOTE = "";
			if (cWidget!= null)
			{
				cWidget.close();
			}
		}
		
		l.i("UPDATE WIDGET RESPONSE TO BOOK " + urlWidget);
		return urlWidget;
	 }
	 
	 /**
	  * A soft delete: the row stays in the table with deleted_at and modified_at set, is read
	  * back, and is returned under the "widgets" key. Returns null when the guid is undefined or
	  * any step throws.
	  */
	 public String handleDeleteWidget (String url)
	 {
		 l.i ("BORRO WIDGET");
		 Cursor cWidget = null;		 
		 String urlWidget = null;
		 
		try
		{
			//Run the query
			String guid = DatabaseUtils.sqlEscapeString(Tools.getStringGuidOfUrl(url));

			if (Tools.isDefined (guid))
			{
				String query = "SELECT DISTINCT i2c_r_widgets.* FROM i2c_r_widgets WHERE i2c_r_widgets.guid = "+guid;
				cWidget = SQLiteManager.getInstance().launchQuery(query);
				cWidget.moveToFirst();					
				l.i("encuentro un widget que borrar "+guid);
			
				SQLiteManager.getInstance().updateRecord("i2c_r_widgets", "guid", guid, "deleted_at",Tools.getFormattedDate());
				SQLiteManager.getInstance().updateRecord("i2c_r_widgets", "guid", guid, "modified_at",Tools.getFormattedDate());
				cWidget.close();
				// This second cursor is closed right after use, because the finally block only
				// closes cWidget.
				Cursor cWidgetAux = SQLiteManager.getInstance().launchQuery(query);
				cWidgetAux.moveToFirst();		
				ModelWidget modelWidget = new ModelWidget();
				modelWidget.fillWithCursor (cWidgetAux, false); 
				cWidgetAux.close();
			
				//Run SyncUp (one single time)
				if (ConnectionManager.getSingleton (ValmeviaApplication.getAppContext ()).isConnectionAvailable())
				{
					SyncUpJsonGenerator.getInstance().syncUp(this);
				}
			
				urlWidget = TraceHandler.getJsonResponseToEnterWidget (modelWidget);
			}
		}
		catch (Exception e) 
		{
			l.e("handleDeleteWidget "+e.toString());
			e.printStackTrace();
		}
		finally
		{
			if (cWidget != null)
			{
				cWidget.close ();
			}
		}
		

		
		return urlWidget;
	 }
	 
	//Responses
	 public static String getJsonResponseAfterMakeAnExercise (ModelTraceExerciseCompleted modelTraceExerciseResult)
		{
			GsonBuilder builder = new GsonBuilder ();
			builder.disableHtmlEscaping ();
			Gson gson = builder.create();
			String json = gson.toJson (modelTraceExerciseResult);
			json = "{\"status\":\"success\",\"data\":{\"exercise_result\":"+json+"}}";
			return json;
		}	
		
		/**
		 * When isPostMessage is true, this sends the JSON to the page through onPostMessage and
		 * returns null; otherwise it returns the enveloped JSON.
		 */
		public String getJsonResponseAfterCreateWidget (ModelWidget modelWidget, boolean isPostMessage)
		{
			GsonBuilder builder = new GsonBuilder ();
			builder.disableHtmlEscaping ();
			Gson gson = builder.create();
			String json = gson.toJson (modelWidget);
			if (!isPostMessage)
			{	
				json = "{\"status\":\"success\",\"data\":{\"widget\":"+json+"}}";
			}
			else
			{
				//reemplazo las comillas escapadas por $$$, escapo las comillas y al final vuelvo a sustituir
				json = json.replace ("\\\"", "$$$");
				json = json.replace ("\"", "\\\"");
				json = json.replace ("$$$", "\\\\\\\"");
				//escapo las comillas simples para la cadena de javascript
				json = json.replace ("'", "\\'");
				// The envelope is built with its quotes already escaped, so it matches the escaped
				// body inside it.
				json = "{\\\"status\\\":\\\"success\\\",\\\"data\\\":{\\\"widget\\\":"+json+"}}";
				l.i("------------------------------------------------------------------------------------------------FINAL "+json);		
				//call the javascript
				//after this the json is returned as null
				activityReader.loadUrl("javascript:onPostMessage('"+json+"')");		
				// Null tells the caller that the reply has already been delivered through
				// JavaScript.
				json = null;
			}
			return json;
		}
		
		/**
		 * The same escaping and postmessage path as the create response, but static, so it goes
		 * through the static activityReader.
		 */
		public static String getJsonResponseToSingleWidget (ModelWidget modelWidget, boolean isPostMessage)
		{
			GsonBuilder builder = new GsonBuilder ();
			builder.disableHtmlEscaping ();
			Gson gson = builder.create();
			String json = gson.toJson(modelWidget);
			if (!isPostMessage)
			{
				json = "{\"status\":\"success\",\"data\":{\"widget\":"+json+"}}";
			}
			else
			{
				//reemplazo las comillas escapadas por $$$, escapo las comillas y al final vuelvo a sustituir
				json = json.replace ("\\\"", "$$$");
				json = json.replace ("\"", "\\\"");
				json = json.replace ("$$$", "\\\\\\\"");
				//escapo las comillas simples para la cadena de javascript
				json = json.replace ("'", "\\'");
				json = "{\\\"status\\\":\\\"success\\\",\\\"data\\\":{\\\"widget\\\":"+json+"}}";
				l.i("------------------------------------------------------------------------------------------------FINAL "+json);		
				//call the javascript
				//after this the json is returned as null
				activityReader.loadUrl("javascript:onPostMessage('"+json+"')");		
				json = null;
			}
			return json;
		}	
		
		/**
		 * A single result is wrapped in a one-element array under "exercise_results", the same
		 * shape the list overloads produce.
		 */
		public static String getJsonResponseToEnterExercise (ModelTraceExerciseResultForReader modelTraceExerciseResult)
		{
			GsonBuilder builder = new GsonBuilder ();
			builder.disableHtmlEscaping ();
			Gson gson = builder.create();
			String json = gson.toJson (modelTraceExerciseResult);
			json = "{\"status\":\"success\",\"data\":{\"exercise_results\":["+json+"]}}";
			return json;
		}
		
		/**
		 * Gson writes the array as a JSON array, so it goes into the envelope without extra
		 * brackets.
		 */
		public static String getJsonResponseToAllEnterExercise (ModelTraceExerciseResultForReader[] modelTraceExerciseResults)
		{
			GsonBuilder builder = new GsonBuilder ();
			builder.disableHtmlEscaping ();
			Gson gson = builder.create();
			String json = gson.toJson (modelTraceExerciseResults);
			json = "{\"status\":\"success\",\"data\":{\"exercise_results\":"+json+"}}";
			return json;
		}	
		
		public static String getJsonResponseToAllEnterExercise (ArrayList<ModelTraceExerciseResultForReader> modelTraceExerciseResults)
		{
			GsonBuilder builder = new GsonBuilder ();
			builder.disableHtmlEscaping ();
			Gson gson = builder.create();
			String json = gson.toJson (modelTraceExerciseResults);
			json = "{\"status\":\"success\",\"data\":{\"exercise_results\":"+json+"}}";
			return json;
		}	
		
		/**
		 * Uses the singular "exercise_result" key with an object, matching the shape returned
		 * after an exercise is created.
		 */
		public static String getJsonResponseToSingleExercise (ModelTraceExerciseResultForReader modelExercise)
		{
			GsonBuilder builder = new GsonBuilder ();
			builder.disableHtmlEscaping ();
			Gson gson = builder.create();
			String json = gson.toJson (modelExercise);
			json = "{\"status\":\"success\",\"data\":{\"exercise_result\":"+json+"}}";
			return json;
		}
		
		/**
		 * Puts one widget object under the plural "widgets" key, while the array and list
		 * overloads below put a JSON array there.
		 */
		public static String getJsonResponseToEnterWidget (ModelWidget modelWidget)
		{
			GsonBuilder builder = new GsonBuilder ();
			builder.disableHtmlEscaping ();
			Gson gson = builder.create();
			String json = gson.toJson (modelWidget);
			json = "{\"status\":\"success\",\"data\":{\"widgets\":"+json+"}}";
			return json;
		}	
		
		public static String getJsonResponseToEnterWidget (ModelWidget[] modelWidget)
		{
			GsonBuilder builder = new GsonBuilder ();
			builder.disableHtmlEscaping ();
			Gson gson = builder.create();
			String json = gson.toJson (modelWidget);
			json = "{\"status\":\"success\",\"data\":{\"widgets\":"+json+"}}";
			return json;
		}	
		
		public static String getJsonResponseToEnterWidget (ArrayList<ModelWidget> modelWidget)
		{
			GsonBuilder builder = new GsonBuilder ();
			builder.disableHtmlEscaping ();
			Gson gson = builder.create();
			String json = gson.toJson (modelWidget);
			json = "{\"status\":\"success\",\"data\":{\"widgets\":"+json+"}}";
			return json;
		}	
		
		/**
		 * Wraps a group under the "group" key in the same envelope.
		 */
		public static String getJsonGroup (ModelGroupForBook modelGroup)
		{
			GsonBuilder builder = new GsonBuilder ();
			builder.disableHtmlEscaping ();
			Gson gson = builder.create();
			String json = gson.toJson (modelGroup);
			json = "{\"status\":\"success\",\"data\":{\"group\":"+json+"}}";
			return json;
		}	
		
		//Utils	
				
		private Cursor getExercise (String guid) throws Exception
		{
			// Returns a cursor on the last row with this guid, or null when there is no row or the
			// query throws. The caller owns the cursor and must close it.
			Cursor cExcer = null;
	
			try 
			{
				// The guid is escaped and quoted here, so callers pass it raw.
				cExcer = SQLiteManager.getInstance().launchQuery("SELECT DISTINCT i2c_r_exercise_results.* FROM i2c_r_exercise_results WHERE i2c_r_exercise_results.guid = " + DatabaseUtils.sqlEscapeString(guid));
				
				if(cExcer.getCount() > 0)
				{
					cExcer.moveToPosition(cExcer.getCount() - 1);
					return cExcer;
				}
				
			} 
			catch (Exception e)
			{
				l.e("getExercise "+e.toString());
				e.printStackTrace();
			}
			return null;
		}
		
		private Cursor getWidget (String guid) throws Exception
		{
			// Same contract as getExercise, but for i2c_r_widgets: a cursor on the last matching
			// row or null, which the caller must close.
			Cursor cWidget = null;
	
			try {
		
				cWidget = SQLiteManager.getInstance().launchQuery("SELECT DISTINCT * FROM i2c_r_widgets WHERE i2c_r_widgets.guid = " + DatabaseUtils.sqlEscapeString(guid));
				
				if(cWidget.getCount() > 0)
				{
					cWidget.moveToPosition(cWidget.getCount() - 1);
					return cWidget;
				}			
			} 
			catch (Exception e)
			{
				l.e("getWidget "+e.toString());
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Downloads need no action in this listener.
		 */
		@Override
		public void syncDownFinished() 
		{
		
		}

		/**
		 * Runs after an upload started by a handler; the data counts as synchronized and the time
		 * of the upload is stored.
		 */
		@Override
		public void syncUpFinished() 
		{
			l.i("****** CON EXITO Finalizo SYNCUP en traces");
			//si se ha actualizado correctamente podemos ponerlo como sincronizado
			UserPreferences.getInstance ().setIsSynchronized (true);
			//guardo la hora de la última sincronización
			UserPreferences.getInstance ().setLastSyncUpDate();			
		}

		/**
		 * An error is recorded the same way as success: the pending flag is cleared and the upload
		 * time is stored, until the next create or update sets it to false again.
		 */
		@Override
		public void errorWhileSyncro(SynchroInterface.SynchroErrorType error) 
		{
			UserPreferences.getInstance ().setIsSynchronized (true);
			UserPreferences.getInstance ().setLastSyncUpDate();			
		}

		/**
		 * Progress reports are ignored here.
		 */
		@Override
		public void syncPublishProgress(int currentItem) 
		{
		
		}
}
