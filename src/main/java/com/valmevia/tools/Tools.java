/*
 * Static helpers shared across the app: string slicing and parsing with fallback values, MD5 hex
 * hashing, date formatting and shifting by the server delay stored in UserPreferences, SQLite
 * lookups through the SQLiteManager singleton, Base64 and bitmap decoding, file copies into
 * configured storage paths, and parsing of a package manifest. Most methods catch their own
 * exceptions, log through Logger and return a default such as "", -1, "0", null or false, so
 * callers must check those values rather than expect an exception. Database helpers build SQL
 * text, read columns through getDataFromDDBB and close their cursor where they do so in a finally
 * block. The manifest helpers share ModelsLibrary.itemsXml: readXml replaces that map, addNodes
 * fills it, and searchItem, searchUnitItem and getModule read it. Date helpers convert between
 * "yyyy-MM-dd HH:mm:ss" and a URL-style form that uses "+" for the space and "%3A" for each colon.
 */
package com.valmevia.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.valmevia.DDBB.SQLiteManager;
import com.valmevia.activities.ActivityInitialLoad;
import com.valmevia.application.ValmeviaApplication;
import com.valmevia.configuration.Configuration;
import com.valmevia.download.Downloadable;
import com.valmevia.models.CurrentUser;
import com.valmevia.models.ModelFile;
import com.valmevia.models.ModelItem;
import com.valmevia.models.ModelItemXml;
import com.valmevia.models.ModelPackage;
import com.valmevia.models.ModelsLibrary;
import com.valmevia.user_preferences.UserPreferences;
import com.oc.pkg.MultiPackage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Declared abstract and holds only static members except isExternalStorageWritable,
 * isExternalStorageReadable and getUrlParams, which can be called only through an instance of a
 * subclass.
 */
public abstract class Tools {

	/**
	 * Devuelve el string que se le entra pero añadiendo ' al principio y al final. 
	 */
	public static String addCuotesAtStartAndEnd (String guid) {
		// Wraps the value so it can be pasted into SQL text as a string literal, as
		// showPackagesAvailables and getStudentGuid do; for example abc becomes 'abc', and a null
		// guid becomes 'null', which isDefined treats as undefined.
		String result = "'" + guid + "'";
		return result;
	}
	
	/**
	 * Devuelve el string que se le entra pero borrando cualquier comilla simple. 
	 */
	public static String deleteQuotes (String guid) {
		// replaceAll takes a regex, but a single quote has no special meaning in one, so every
		// literal quote is removed: 'abc' becomes abc. A null argument throws
		// NullPointerException.
		String result = guid.replaceAll("'", "");
		return result;
	}
	
	/**
	 * Devuelve el string sin modificar
	 */
	public static String deleteBrackets (String parameterToParse) {
		return parameterToParse;
	}
	
	/**
	 * Si la cadena es la palabra null (sin distinguir mayúsculas) devuelve "null" en minúsculas,
	 * si no, devuelve la cadena tal cual.
	 */
	public static String parseNullStringInsteadOfNullValue (String guidGroup) {
		// Only the letter case of the word null is normalised: "NULL" and "Null" both become
		// "null", and any other text comes back unchanged with its case kept. A null argument
		// throws at the toLowerCase call.
		String result = guidGroup;
		String resultLowCase = guidGroup.toLowerCase();
		
		if (resultLowCase.equals("null")) {
			result = "null";
		}
		
		return result;
	}
	
	/**
	 * Any failure, including null, an empty string or "12a", yields -1, so a caller cannot tell a
	 * stored "-1" from bad input.
	 */
	public static int parseInt (String cad) {
		int result;
		
		try {
			result = Integer.parseInt(cad);
		}
		catch (Exception e) {
			result = -1;
		}
		
		return result;
	}
	
	/**
	 * Mirrors parseInt: null or unparseable text gives -1.0F.
	 */
	public static float parseFloat (String cad) {
		float result;
		
		try {
			result = Float.parseFloat(cad);
		}
		catch (Exception e) {
			result = -1.0F;
		}
		
		return result;
	}
	
	/**
	 * Only the exact strings "true" and "1" give true; "TRUE", " 1" and "yes" give false, and a
	 * null argument throws inside the try, which the catch turns into false.
	 */
	public static boolean parseBoolean (String cad) {
		boolean result = false;
		
		try {
			if (cad.equals("true") || cad.equals("1")) {
				result = true;
			}
		}
		catch (Exception e) {
		}
		
		return result;
	}
	
	/**
	 * Keeps the trailing slash, so "a/b/c.txt" gives "a/b/". Input without any slash gives the
	 * literal text "error" rather than an empty string.
	 */
	public static String getStringBeforeLastSlash (String string) {
		
		String stringResult = new String();
		int endIndex = string.lastIndexOf("/");
		if (endIndex != -1)  
		{
		    stringResult = string.substring(0, endIndex+1);
		}
		else {
			stringResult = "error";
		}
		
		return stringResult;
	}
	
	/**
	 * Returns everything after the last slash: "a/b/c.txt" gives "c.txt", "abc/" gives "", and
	 * input without a slash also gives "".
	 */
	public static String getStringAfterLastSlash (String string) {
		
		String stringResult = new String();
		int endIndex = string.lastIndexOf("/");
		if (endIndex != -1)  
		{
		    stringResult = string.substring(endIndex + 1, string.length());
		}
		
		return stringResult;
	}
	
	/**
	 * Takes the text after the last "widgets/" and stops at the first "?", so
	 * ".../widgets/clock?x=1" gives "clock". Input without "widgets/" gives "", and any exception,
	 * including a null argument, is logged and also gives "".
	 */
	public static String getStringAfterLastSlashAfterWidget (String string) {
		
		String stringResult = new String();
		
		Logger.i("------- url for widget: " + string);
		
		try {
			int endIndex = string.lastIndexOf("widgets/");
			
			Logger.i("endIndex " + endIndex);
			
			if (endIndex != -1)  
			{
				// Eight is the length of "widgets/", so the index moves past the marker to the
				// first character of the name.
				endIndex = endIndex + 8;
				stringResult = string.substring(endIndex, string.length());
				
				int endIndex2 = stringResult.indexOf("?");
				
				// a widget URL without a query ends with the name
				if (endIndex2 != -1)
					stringResult = stringResult.substring(0, endIndex2);
			}
			
		}
		catch (Exception e) {
			Logger.e("Error getStringAfterLastSlashAfterWidget " + e.toString() + " string " + string);
			e.printStackTrace();
			stringResult = "";
		}

		return stringResult;
	}
	
	/**
	 * Same as getStringAfterLastSlash with any separator: "a&b&c" with '&' gives "c", and a
	 * missing separator gives "".
	 */
	public static String getStringAfterLastChar (String string, Character chart) {
		
		String stringResult = new String();
		int endIndex = string.lastIndexOf(chart);
		if (endIndex != -1)  
		{
		    stringResult = string.substring(endIndex + 1, string.length());
		}
		
		return stringResult;
	}
	
	/**
	 * Drops the separator and what follows it: "a&b&c" with '&' gives "a&b". A missing separator
	 * returns the whole input, unlike getStringBeforeLastSlash, which returns "error" in that
	 * case.
	 */
	public static String getStringBeforeLastChar (String string, Character chart) {
		
		String stringResult = new String();
		int endIndex = string.lastIndexOf(chart);
		if (endIndex != -1)  
		{
			stringResult = string.substring(0, endIndex);
		}
		else {
			stringResult = string;
		}
		
		return stringResult;
	}
	
	/**
	 * The port counts as free only if both a TCP server socket and a UDP socket can bind to it.
	 * The finally block closes whichever sockets were opened, so the port is released again before
	 * the method returns. Any IOException gives false. A port outside 0 to 65535 makes the
	 * constructor throw IllegalArgumentException, which is not caught here, and port 0 binds an
	 * ephemeral port and so reports true.
	 */
	public static boolean isPortAvailable(int port) {

	    ServerSocket ss = null;
	    DatagramSocket ds = null;
	    try {
	        ss = new ServerSocket(port);
	        ss.setReuseAddress(true);
	        ds = new DatagramSocket(port);
	        ds.setReuseAddress(true);
	        return true;
	    } catch (IOException e) {
	    } finally {
	        if (ds != null) {
	            ds.close();
	        }

	        if (ss != null) {
	            try {
	                ss.close();
	            } catch (IOException e) {
	                /* should not be thrown */
	            }
	        }
	    }

	    return false;
	}
	
	/**
	 * The string is encoded with the platform default charset. The 16-byte digest becomes 32
	 * lower-case hex characters, and "" is returned only if the runtime has no MD5 provider.
	 */
	public static String md5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
         
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
               
                // Integer.toHexString drops leading zeros, so bytes below 0x10 get an explicit
                // "0": 0x0a becomes "0a" and not "a", which keeps every byte at two characters.
                if ( ( 0xff & messageDigest[i]) < 0x10) {
                    hexString.append("0"  + Integer.toHexString((0xFF & messageDigest[i])));
                }
                else { 
               	 hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
                }
            }
            return hexString.toString();
             
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * Returns null when the file cannot be opened, whereas the stream overload returns "" for its
     * own failures. Callers therefore have to handle both values.
     */
    public static String md5(File file){
    	InputStream fis;
    	String resultString = null;
		try {
			fis = new FileInputStream(file.getAbsolutePath());
			resultString =  md5( fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
        return resultString;
    }
    
    /**
     * Reads the stream in 1 KB chunks until read returns -1 and skips zero-length reads. It closes
     * the stream once reading completes, then builds the same zero-padded hex string as the String
     * overload.
     */
    public static String md5(InputStream fis){
            byte[] buffer = new byte[1024];
            MessageDigest complete;
            String result = "";
			try {
				complete = MessageDigest.getInstance("MD5");
				int numRead;
	            do {
	                  numRead = fis.read(buffer);
	                  if (numRead > 0) {
	                  	complete.update(buffer, 0, numRead);
	                  }
	             } while (numRead != -1);
	            fis.close();
	            byte[] messageDigest = complete.digest();
	            
	            // Create Hex String
	            StringBuffer hexString = new StringBuffer();
	            for (int i=0; i<messageDigest.length; i++) {
	                
	                if ( ( 0xff & messageDigest[i]) < 0x10) {
	                    hexString.append("0"  + Integer.toHexString((0xFF & messageDigest[i])));
	                }
	                else { 
	               	 hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
	                }
	            }
	            
	            result = hexString.toString();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				result = "";
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				result = "";
			} catch (IOException e) {
				e.printStackTrace();
				result = "";
			}
            
            return result;      
    }
    
    /**
     * Uses Android's built-in address pattern, and the whole string must match. This is a looser
     * rule than isEmailValid, so the two methods can disagree on the same input. A null argument
     * throws.
     */
    public static Boolean isValidMail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    
    /**
     * Deletes depth first: an empty directory is removed at once; otherwise each child is deleted
     * recursively, and the directory is removed only if listing it afterwards shows it empty.
     * Failed deletions return no status and raise no error, so callers cannot detect leftovers.
     */
    public static void delete(File file)	throws IOException{
        
    	if(file.isDirectory()){
        		//directory is empty, then delete it
    		    if(file.list().length == 0){
        		   file.delete();
        		   System.out.println("Directory is deleted : " 
                                                 + file.getAbsolutePath());
        		} else{
        		   //list all the directory contents
	        	   String files[] = file.list();
	        	   for (String temp : files) {
	        	      //construct the file structure
	        	      File fileDelete = new File(file, temp);
	        		 //recursive delete
	        	     delete(fileDelete);
	        	   }
	        		
	        	   //check the directory again, if empty then delete it
	        	   if(file.list().length == 0){
	           	     file.delete();
	        	   }
        		}
        	} else {
        		//if file, then delete it
        		file.delete();
        		System.out.println("File is deleted : " + file.getAbsolutePath());
        	}
    }
    
    /**
     * Devuelve la fecha actual en formato yyyy-MM-dd HH:mm:ss
     */
    public static String getFormattedDate () {
    	// Formats the current moment in the device's default time zone, with no server delay
    	// applied; compare getFormattedDateFromDeviceToServerWithDelay.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	String formattedDate = sdf.format(new Date());
    	
    	return formattedDate;
    }
    
    /**
     * Devuelve la fecha actual del dispositivo para mandársela al servidor
     * con el delay aplicado
     * @return fecha actual - delay en formato yyyy-MM-dd HH:mm:ss
     */
	public static String getFormattedDateFromDeviceToServerWithDelay() {

		// The delay from UserPreferences is subtracted as milliseconds from the device clock. With
		// a delay of 5000, a device time of 10:00:05 is sent as 10:00:00.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date currentDate = new Date();
		long currentUnixTime = currentDate.getTime();

		long unixTimeWithDelay = currentUnixTime
				- UserPreferences.getInstance().getServerDelay();

		Date finalDate = new Date(unixTimeWithDelay);
		String formattedDate = sdf.format(finalDate);

		return formattedDate;
	}
	
	/**
	 * Pasa la cadena con la fecha de server a una cadena con la fecha del dispositivo en formato yyyy-MM-dd HH:mm:ss
	 */
	public static String convertDateFromServerToDevice (String strCurrentDate) {

		// Normalises the URL-style form first, then parses, adds the server delay and reformats,
		// the inverse of convertDateFromDeviceToServer. With a delay of 3000 ms, 10:00:00 becomes
		// 10:00:03. Undefined input comes back unchanged. A parse failure is logged, and the
		// string is returned as it stood after the "+" and "%3A" replacement.
		try {

			if (Tools.isDefined(strCurrentDate)) {

				strCurrentDate = convertDateStringServerToDateString(strCurrentDate);

				SimpleDateFormat sdFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");

				Date fieldDate = sdFormat.parse(strCurrentDate);

				long currentUnixTime = fieldDate.getTime();

				long unixTimeWithDelay = currentUnixTime
						+ UserPreferences.getInstance().getServerDelay();

				Date finalDate = new Date(unixTimeWithDelay);
				strCurrentDate = sdFormat.format(finalDate);
			}

		} catch (Exception e) {

			Logger.e("Tools.convertDateStringToDateObject(R date): "
					+ e.toString());

		}
		
		return strCurrentDate;
	}
    
	/**
	 * Pasa la cadena con la fecha de dispositivo a una cadena con la fecha de server en formato yyyy-MM-dd HH:mm:ss
	 */
	public static String convertDateFromDeviceToServer (String strCurrentDate) {
    	
		// Same steps as convertDateFromServerToDevice but subtracts the delay, so passing a value
		// through both methods returns the original time.
		Logger.i("antes de convertDateFromDeviceToServer " + strCurrentDate);
    	
		try {
			
			if (Tools.isDefined(strCurrentDate)) {

				strCurrentDate = convertDateStringServerToDateString(strCurrentDate);

				SimpleDateFormat sdFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");

				Date fieldDate = sdFormat.parse(strCurrentDate);

				long currentUnixTime = fieldDate.getTime();

				long unixTimeWithDelay = currentUnixTime
						- UserPreferences.getInstance().getServerDelay();

				Date finalDate = new Date(unixTimeWithDelay);
				strCurrentDate = sdFormat.format(finalDate);
			}
			
		} catch (Exception e) {
			
			Logger.e("Tools.convertDateFromDeviceToServer(R date): " + e.toString());
		
		} 
    	
    	Logger.i("despues de convertir " + strCurrentDate);
    	
    	return strCurrentDate;
    }
    
    /**
     * Devuelve la fecha en formato para el server yyyy-MM-dd+HH%3Amm%3Ass
     * @return la fecha en formato para el server yyyy-MM-dd+HH%3Amm%3Ass
     */
    public static String getFormattedDateForServer () {
    	
    	// Produces the URL-encoded form: a clock reading of 10:05:30 becomes "10%3A05%3A30",
    	// joined to the date with "+". The date and the time come from two separate new Date()
    	// calls.
    	SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
    	String sDate = date.format(new Date());
    	
    	SimpleDateFormat hour = new SimpleDateFormat("HH:mm:ss");
    	String separatorForServer = "%3A";
    	String sHour = hour.format(new Date()).replace(":", separatorForServer);
    	
    	String dateForServer = sDate + "+" + sHour;
    	
    	return dateForServer;
    }
    
    public static String changeDateFormat (String strCurrentDate){
    	try {    		
    		if (isDefined(strCurrentDate)) {
    			// The single H in the pattern accepts a one- or two-digit hour, so "... 9:05:00"
    			// parses as well as "... 09:05:00". The time part is dropped from the output.
    			// Unparseable input is logged and returned unchanged.
    			SimpleDateFormat oldFormat = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");
				Date date = oldFormat.parse(strCurrentDate);

				SimpleDateFormat newFormat = new SimpleDateFormat("dd/MM/yyyy");
				strCurrentDate = newFormat.format(date);
			}
    	}
    	catch (Exception e) {
    		Logger.e("Tools.changeDateFormate: " + e.toString());
			e.printStackTrace();
		}
    	
    	return strCurrentDate;
    }
    
    public static String changeDateFormatToDateFmt (String strCurrentDate){
    	try {    		
    		if (isDefined(strCurrentDate)) {
    			// Reorders the date to day-month-year and keeps the time. Input that does not
    			// match the pattern is logged and returned as it was.
    			SimpleDateFormat oldFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = oldFormat.parse(strCurrentDate);

				SimpleDateFormat newFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				strCurrentDate = newFormat.format(date);
			}
    	}
    	catch (Exception e) {
    		Logger.e("Tools.changeDateFormate: " + e.toString());
			e.printStackTrace();
		}
    	
    	return strCurrentDate;
    }
    
    
    /**
     * Accepts both the plain and the URL-style forms, because "+" and "%3A" are mapped back before
     * parsing. Returns null for null input or for text that fails to parse.
     */
    public static Date convertDateStringToDateObject (String strCurrentDate) {
    	
    	Date currentDate = null;
    	
    	if (strCurrentDate != null && strCurrentDate != "null") {
    		try {				
				
				String sDate = strCurrentDate.replace("+", " ").replace("%3A", ":");
				
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				 
				if ((sDate != null && sDate != "null")){
					currentDate= format.parse(sDate);
				}
				    
				
			} catch (Exception e) {
				Logger.e("Tools.convertDateStringToDateObject(R date): " + e.toString());
			} 
    	}
    	
    	return currentDate;
    }
    
    /**
     * Returns null for a null date; otherwise returns the plain "yyyy-MM-dd HH:mm:ss" text in the
     * device time zone.
     */
    public static String convertDateToString (Date date) {
    	String sDate = null;
    	
    	if (date != null) {
    		try {
    			
    			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    			sDate = format.format(date);
    			
    			sDate = sDate.replace("+", " ").replace("%3A", ":");
    			
    		} catch (Exception e) {
    			Logger.e("Tools.convertDateToString: " + e.toString());
    		}
    	}
    	    	
    	
    	return sDate;
    }
    
    /**
     * Removing colons and hyphens turns "yyyy-MM-dd HH:mm:ss" into "yyyyMMdd HHmmss". The space
     * stays, and the resulting strings sort in time order when compared as text.
     */
    public static String convertDateStringToCompareDate (String date) {
    	
    	String sDate = date.replace(":", "").replace("-", "");
    	
    	sDate.trim();
    	
    	Logger.i("date to compare: " + sDate);
    	
    	return sDate;
    }
    
    /**
     * Encodes a plain date for a URL: each space becomes "+" and each colon becomes "%3A". It is
     * the inverse of convertDateStringServerToDateString, and null in gives null out.
     */
    public static String convertDateStringToDateStringForServer (String date) {
        	
    	String sDate = null;
    	
    	if (date != null) {
    		try {
    			
    			sDate = date.replace(" ", "+").replace(":", "%3A");
    		    			   			
    		} catch (Exception e) {
    			Logger.e("Tools.convertDateStringToDateObject(Str): " + e.toString());
    		}
    	}
    	
    	return sDate;
    }
    /**
     * Decodes the URL-style form back to plain text. Both device/server converters call this
     * before parsing, so they accept either form.
     */
    public static String convertDateStringServerToDateString (String date) {
        	
    	String sDate = null;
    	
    	if (date != null) {
    		try {
    			
    			sDate = date.replace("+", " ").replace("%3A", ":");
    		    			   			
    		} catch (Exception e) {
    			Logger.e("Tools.convertDateStringToDateObject(Str): " + e.toString());
    		}
    	}
    	
    	return sDate;
    }
    
    /**
	 * Coge un valor Boolean y devuelve su representación en un string
	 * @param boolValue Valor booleano
	 * @return "true" o "false"
	 */
	public static String GetBooleanString (boolean boolValue) {
		// Produces the lower-case literals that parseBoolean and GetBooleanValue accept back.
		return boolValue ? "true" : "false";
	}
    
    public static Boolean GetBooleanValue (String value) {
    	// Case-insensitive: "TRUE" gives true, and a null argument throws NullPointerException.
    	return value.toLowerCase ().equals ("true");
    }
    
    /**
     * Shared column reader for every query helper in this class. getColumnIndex gives -1 when the
     * column is not in the result. The throws clause lets whatever the cursor then raises, or an
     * empty cursor raises, reach each caller's catch block, which is how those callers fall back
     * to their defaults.
     */
    public static String getDataFromDDBB (Cursor cursor, String field) throws Exception {
		String value;
				
		value = cursor.getString (cursor.getColumnIndex (field));
		
		if (value == "-1") {
			value = "";
		}
		
		return value;
	}
	
	public static boolean isEmailValid(String email) {
        
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{1,4}$";
        CharSequence inputStr = email;
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        
        return matcher.matches();
    }
	
	public static boolean isPasswordValid(String password) {
	       
		// Only the empty string is rejected; a password of a single space passes, and null throws.
		return !password.equals("");
	}
    
    /**
     * Reads avatar_blob from the first row of the users table. With an empty table the cursor
     * stays before the first row, the read fails, and the catch keeps the default "".
     */
    public static String getAvatarBlobOfBBDD () {
    	Cursor cursorUser = null;
    	
    	String avatarBlob = "";
    	
    	try {
    		String query = "SELECT * FROM i2c_s_users";
    		
			cursorUser = SQLiteManager.getInstance().launchQuery(query);
						
			cursorUser.moveToFirst();
						
			Logger.i("cursorUser  " + cursorUser.getCount());
		
			avatarBlob = getDataFromDDBB(cursorUser, "avatar_blob");
			
        	cursorUser.close();
		}
		catch (Exception e) {
			Logger.e("Tools.getAvatarBlobOfBBDD: " + e.toString());
		}
		finally {
			if (cursorUser != null) {
				cursorUser.close();
			}
		}
		
		return avatarBlob;
    }
    
    /**
     * Debug dump of every row in the users table. The value logged as "guid" comes from the name
     * column, and the one logged as avatar comes from the avatar column.
     */
    public static void showUserOfInnerBBDD () {
    	Cursor cursorUser = null;
    	
    	try {
    		String query = "SELECT * FROM i2c_s_users";
    		
			cursorUser = SQLiteManager.getInstance().launchQuery(query);
			
			int count = 0;
						
			while(cursorUser.moveToNext()) {
				String guid = getDataFromDDBB(cursorUser, "name");
				String code = getDataFromDDBB(cursorUser, "avatar");
				String surname = getDataFromDDBB(cursorUser, "surname");
				String username = getDataFromDDBB(cursorUser, "username");
				
				count ++;
				
				Logger.i("user guid on DDBB: " + guid + " surname " + surname + " avatar " + code + " count  " + count + " username " + username);
			}
			
			Logger.i("nombre de usuario " + CurrentUser.name);
		}
		catch (Exception e) {
			Logger.e("Tools.showUserOfInnerBBDD: " + e.toString());
		}
		finally {
			cursorUser.close();
			Log.i("cursors","c *2");
		}
		
		
    }
    
    /**
     * Logs the key columns of each stored exercise result for debugging.
     */
    public static void showOfExercises () {
    	
    	try {
    		
    		String query = "SELECT DISTINCT i2c_r_exercise_results.* FROM i2c_r_exercise_results";
			Cursor cursor = SQLiteManager.getInstance().launchQuery(query);
			Log.i("cursors","o *4");
			
			Logger.i("muestro trazas de ejercicios " + cursor.getCount());
    		
			while (cursor.moveToNext()) {
				Logger.i("en bbdd FIELD_ITEM_IDENTIFIER " + getDataFromDDBB(cursor, "item_identifier"));
				
				Logger.i("en bbdd FIELD_PACKAGE_ID " + getDataFromDDBB(cursor, "package_id"));
				
				Logger.i("en bbdd FIELD_CREATED_AT " + getDataFromDDBB(cursor, "created_at"));
				
				Logger.i("en bbdd FIELD_MODIFIED_AT " + getDataFromDDBB(cursor, "modified_at"));
				
				Logger.i("en bbdd FIELD_GUID " + getDataFromDDBB(cursor, "guid"));
			}
			
			cursor.close();
			Log.i("cursors","c *4");
		}
		catch (Exception e) {
			Logger.e("Tools.showOfExercises: " + e.toString());
		}
    }
   
    /**
     * Logs guid, id, s_id and type for each widget row. The "cursors" log lines pair each cursor
     * open with its close.
     */
    public static void showWidgets () {
    	Cursor cursor = null;
    	
    	try {
    		
    		String query = "SELECT DISTINCT i2c_r_widgets.* FROM i2c_r_widgets";
			cursor = SQLiteManager.getInstance().launchQuery(query);
			
			Logger.i("--------muestro widgets " + cursor.getCount());
			
			Log.i("cursors","o *5");
    		
			while (cursor.moveToNext()) {
				Logger.i("--------en bbdd FIELD_GUID " + getDataFromDDBB(cursor, "guid"));
				Logger.i("--------en bbdd FIELD_ID " + getDataFromDDBB(cursor, "id"));
				Logger.i("--------en bbdd FIELD_SID " + getDataFromDDBB(cursor, "s_id"));
				Logger.i("--------en bbdd FIELD_TYPE " + getDataFromDDBB(cursor, "type"));
			}
			
			cursor.close();
			Log.i("cursors","c *5");
		}
		catch (Exception e) {
			Logger.e("Tools.showWidgets: " + e.toString());
		}
		finally {
			if (cursor != null) {
				cursor.close();
				Log.i("cursors","c *6");
			}
		}
    }
    
    /**
     * Logs guid, title and synced_at for every package row.
     */
    public static void showSyncedAtPackages () {
    	Cursor cursor = null;
    	
    	try {
    		
    		String query = "SELECT DISTINCT i2c_s_packages.* FROM i2c_s_packages";
			cursor = SQLiteManager.getInstance().launchQuery(query);
			
			Logger.i("--------muestro packages" + cursor.getCount());
    		
			while (cursor.moveToNext()) {
				Logger.i("--------en bbdd FIELD_GUID " + getDataFromDDBB(cursor, "guid"));
				Logger.i("--------en bbdd FIELD_ID " + getDataFromDDBB(cursor, "title"));
				Logger.i("--------en bbdd FIELD_SYNCED_AT " + getDataFromDDBB(cursor, "synced_at"));
			}
			
			cursor.close();
			Log.i("cursors","c *5");
		}
		catch (Exception e) {
			Logger.e("Tools.showPackages: " + e.toString());
		}
		finally {
			if (cursor != null) {
				cursor.close();
				Log.i("cursors","c *6");
			}
		}
    }
    
    /**
     * Logs only guid and title of every package row.
     */
    public static void showAllPackages () {
    	Cursor cursor = null;
    	
    	try {
    		
    		String query = "SELECT DISTINCT i2c_s_packages.* FROM i2c_s_packages";
			cursor = SQLiteManager.getInstance().launchQuery(query);
			
			Logger.i("muestro todos los paqutes de ejercicios " + cursor.getCount());
    		
			while (cursor.moveToNext()) {
				Logger.i("en bbdd FIELD_GUID " + getDataFromDDBB(cursor, "guid"));
				Logger.i("en bbdd FIELD_TITLE " + getDataFromDDBB(cursor, "title"));
			}
			
			cursor.close();
		}
		catch (Exception e) {
			Logger.e("Tools.showAllPackages: " + e.toString());
		}
		finally {
			if (cursor != null) {
				Log.i("cursors","c *8");
				cursor.close();
			}
		}
    }
    
    /**
     * The guid is pasted into the SQL as is, so it must already be a quoted literal, for example
     * from addCuotesAtStartAndEnd. With several matching rows the last one wins. No match or a
     * failure gives null.
     */
    public static String getPackageSyncDate (String guid) {
    	Cursor cursor = null;
    	String syncedAt = null;
    	
    	try {
    		
    		String query = "SELECT DISTINCT i2c_s_packages.* FROM i2c_s_packages WHERE guid =" + guid;
			cursor = SQLiteManager.getInstance().launchQuery(query);
    		    		
			while (cursor.moveToNext()) {
				syncedAt = getDataFromDDBB(cursor, "synced_at");
			}
			
		}
		catch (Exception e) {
			Logger.e("Tools.getPackageSyncDate: " + e.toString());
			syncedAt = null;
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
    	
    	return syncedAt;
    }
    
    /**
     * Here the identifier is escaped with sqlEscapeString, so callers pass it raw and unquoted.
     * Reads the version column, and the last matching row wins; null if there is no match.
     */
    public static String getReaderVersion (String readerIdentifier) {
  
    	Cursor cursor = null;
    	String version = null;
    	
    	 try {
    		
    		String query = "SELECT version from i2c_s_readers where reader_identifier = " + DatabaseUtils.sqlEscapeString(readerIdentifier);
    		cursor = SQLiteManager.getInstance().launchQuery(query);
    			
    		while (cursor.moveToNext()) {
				version = getDataFromDDBB(cursor, "version");
			}
    	}
    	catch (Exception e) {
    		Logger.e("getReaderVersion Exception: " + e);
    	}
    	finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    	 
    	return version;
    }
    
    
    /**
     * Same lookup as getReaderVersion, but for the guid column; returns null when no row matches
     * or the query fails.
     */
    public static String getReaderGuid (String readerIdentifier) {
    	  
    	Cursor cursor = null;
    	String guid = null;
    	
    	 try {
    		
    		String query = "SELECT guid from i2c_s_readers where reader_identifier = " + DatabaseUtils.sqlEscapeString(readerIdentifier);
    		cursor = SQLiteManager.getInstance().launchQuery(query);
    		
    		Logger.i("count" + cursor.getCount() + " getReaderGuid query: " + query);
    		
    		while (cursor.moveToNext()) {
    			guid = getDataFromDDBB(cursor, "guid");
			}
    	}
    	catch (Exception e) {
    		Logger.e("getReaderGuid Exception: " + e);
    	}
    	finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    	 
    	return guid;
    }
    
    /**
     * Returns true when the version column differs from version_local for the reader.
     * Objects.equals makes two nulls count as equal, which gives false, while one null against a
     * value gives true. A query failure gives false.
     */
    public static boolean compareReaderLocalWithServerVersion  (String readerIdentifier) {
    	String readerVersion = getReaderVersion(readerIdentifier);
    	String readerVersionLocal = null;
    	
    	boolean result = false;
    	
    	Cursor cursor = null;
    	
    	try {
    		
    		String query = "SELECT version_local from i2c_s_readers where reader_identifier = " + DatabaseUtils.sqlEscapeString(readerIdentifier);
    		cursor = SQLiteManager.getInstance().launchQuery(query);
    		    			
    			while (cursor.moveToNext()) {
    				readerVersionLocal = getDataFromDDBB(cursor, "version_local");
    				
    				Logger.i("readerVersion: " + readerVersion);
    				Logger.i("localVersion: " + readerVersionLocal);
    			}
    	}
    	catch (Exception e) {
    		Logger.e("compareReaderLocalWithServerVersion Exception: " + e);
    		e.printStackTrace();
    		return false;
    	}
    	finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    	
    	if (java.util.Objects.equals(readerVersion, readerVersionLocal)) {
    		result = false;
    	}
    	else {
    		result = true;
    	}
    	 
    	return result;
    }
    
    /**
     * Collects the guid of every package whose downloaded flag is 1. On a failure the method
     * returns null rather than an empty or partial list.
     */
    public static ArrayList<String> getGuidsForSync () {
    	Cursor cursor = null;
    	ArrayList<String> guid = new ArrayList<String>();
    	
    	 try {
			String query = "SELECT DISTINCT i2c_s_packages.* FROM i2c_s_packages WHERE downloaded = 1";
			cursor = SQLiteManager.getInstance().launchQuery(query);
				
				while (cursor.moveToNext()) {
					Logger.i("GUID: " + getDataFromDDBB(cursor, "guid"));
					
					guid.add(getDataFromDDBB(cursor, "guid"));
				}
			}
			catch (Exception e) {
				Logger.e("Tools.getGuidsForSync: " + e.toString());
				guid = null;
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
    	 
    	return guid;
    }
    
    /**
     * Returns the synced_at of each downloaded package in server form. Missing or undefined values
     * are replaced by a fixed fallback date, and a failure gives null instead of a list.
     */
    public static ArrayList<String> getDataForSync () {
    	Cursor cursor = null;
    	ArrayList<String> syncedAt = new ArrayList<String>();
    	
    	 try {
			String query = "SELECT DISTINCT i2c_s_packages.* FROM i2c_s_packages WHERE downloaded = 1";
			cursor = SQLiteManager.getInstance().launchQuery(query);
				
				while (cursor.moveToNext()) {
					String syncDate = getDataFromDDBB(cursor, "synced_at");
					
					Logger.i("syncDate: " + syncDate);
					
					if (!isDefined(getDataFromDDBB(cursor, "synced_at"))) {
						// The fallback has no space or colon, so its second pass through the
						// encoder at the next conversion leaves it unchanged.
						syncDate = convertDateStringToDateStringForServer("2012-09-18");
					}
					
					Logger.i("synced_at: " + getDataFromDDBB(cursor, "synced_at"));
					String syncedAtForServer = convertDateStringToDateStringForServer(syncDate);
					syncedAt.add(syncedAtForServer);
				}
			}
			catch (Exception e) {
				Logger.e("Tools.getDataForSync: " + e.toString());
				syncedAt = null;
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
    	 
    	return syncedAt;
    }
    
    /**
     * Joins with commas and no trailing separator: ["a","b","c"] becomes "a,b,c", and an empty
     * list gives "". A null list throws.
     */
    public static String convertFromArrayToString (ArrayList<String> array) {
    	String data = "";
    	
    	for (int i = 0; i < array.size(); i++) {
    		data += array.get(i);
    		
    		if (i < array.size() - 1) {
    			data += ","; 
    		}
    	}
    	
    	Logger.i("data: " + data);
    	
    	return data;
   	
    }

    
    /**
     * Logs the user_guid of each user-to-group row for debugging.
     */
    public static void showAllUserXGroup () {
    	Cursor cUser = null;
    	    	    	    
	    try {
	    		String query = "SELECT DISTINCT * FROM i2c_aux_users_x_group";
    		    			    		
	    		cUser = SQLiteManager.getInstance().launchQuery(query);
	    		
	    		Logger.i("showAllUserXGroup " + cUser.getCount());
		    	    		
	    		while (cUser.moveToNext()) {		    			
	    			String userGuid = getDataFromDDBB(cUser, "user_guid");
	    			Logger.i("en bbdd FIELD_GUID " + userGuid);
	    		}
	    		
	    		cUser.close();    			 
	    }
	    catch (Exception e) {
	    	Logger.e("Tools.showAllUserXGroup: " + e.toString());
	    }
	    finally {
    		if (cUser != null) {
    			cUser.close();
    	    }    		
    	}
    }
    
    public static void showPackageWithGUID (String guid) {
    	Cursor cursor = null;
       
        Log.i("cursors", "o *9");

    	try {
    		
    		// The guid goes into the SQL unescaped, so the caller must pass a quoted literal.
    		String query = "SELECT DISTINCT i2c_s_packages.* FROM i2c_s_packages WHERE i2c_s_packages.guid = " + guid;
			cursor = SQLiteManager.getInstance().launchQuery(query);
			
			Logger.i("muestro trazas de paquete con guid " + cursor.getCount());
    		
			while (cursor.moveToNext()) {				
				Logger.i("en bbdd FIELD_ICON " + getDataFromDDBB(cursor, "icon"));
				Logger.i("en bbdd FIELD_IMAGE " + getDataFromDDBB(cursor, "image"));				
			}
			
			Log.i("cursors", "c *9");
			cursor.close();
		}
		catch (Exception e) {
			Logger.e("Tools.showPackageWithGUID: " + e.toString());
		}
		finally {
			if (cursor != null) {
                Log.i("cursors", "c *10");

				cursor.close();
			}
		}
    }
	

	/**
	 * Prefers version_local from the database, and the last matching row wins. If that value is
	 * undefined or "0", the method reads the bundled asset "<readerIdentifier>.txt" and joins its
	 * lines with no separator. Failures give the four-letter string "null", not a null reference,
	 * and isDefined treats that string as undefined.
	 */
	public static String getReaderLocalVersion(String readerIdentifier) {

		String readerVersion = "";
		try {
		
		Cursor cursor = SQLiteManager
				.getInstance()
						.launchQuery(
								"SELECT version_local from i2c_s_readers where reader_identifier = "
										+ DatabaseUtils.sqlEscapeString(readerIdentifier));

		while (cursor.moveToNext()) {
			readerVersion = getDataFromDDBB(cursor, "version_local");
			Logger.i("version en bbdd: " + readerVersion);
		}
		}

		catch (Exception e) {
			Logger.e("getReaderLocalVersion exception: " + e.toString());
			readerVersion = "null";
			return readerVersion;
		}
		if (!isDefined(readerVersion) || readerVersion.equals("0")) {
			// LEEMOS LA VERSION DEL ARCHIVO SI NO EXISTIA EN LA DDBB
			Logger.i("getReaderLocalVersion readerIdentifier: " + readerIdentifier);
			try {
				InputStream is = ValmeviaApplication.getAppContext().getAssets().open(readerIdentifier + ".txt");
				StringBuilder sb = new StringBuilder();
		        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		        String line = null;
		        while ((line = reader.readLine()) != null) {
		            sb.append(line);
		        }
		        is.close();
		        
		        readerVersion = sb.toString();
			}

			catch (Exception e) {
				Logger.e("getReaderLocalVersion: " + e);
				readerVersion = "null";
			}		
		}
		else{
			Logger.i("tenemos version local en la bbdd y es: " + readerVersion);
		}
		
		

		return readerVersion;
	}
	
	/**
	 * Reads only the bundled "<readerIdentifier>.txt" asset, joining its lines without separators.
	 * A failure returns a real null, unlike the "null" string returned by getReaderLocalVersion.
	 */
	public static String getReaderLocalVersionInFile(String readerIdentifier) {

		Logger.i("getReaderLocalVersion readerIdentifier: " + readerIdentifier);
		String readerVersion = null;

		try {
				
				InputStream is = ValmeviaApplication.getAppContext().getAssets().open(readerIdentifier + ".txt");
				StringBuilder sb = new StringBuilder();
		        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		        String line = null;
		        while ((line = reader.readLine()) != null) {
		            sb.append(line);
		        }
		        is.close();
		        
		        readerVersion = sb.toString();
		 }

		catch (Exception e) {
				Logger.e("getReaderLocalVersion: " + e);
				readerVersion = null;
		}
		
		return readerVersion;
		}
    
    /**
     * Debug dump in two parts: database rows nested package, then item, then file, and afterwards
     * the in-memory package list in ModelsLibrary. The join condition sits in WHERE instead of ON,
     * which for an inner join keeps the same rows.
     */
    public static void showPackagesAvailables () {
    	Cursor cPackages = null;
    	Cursor cFiles = null;
    	
    	try {
    		
    		String query = "SELECT p.* FROM i2c_s_packages p INNER JOIN i2c_aux_packages_x_users pu WHERE pu.package_guid = p.guid";
			cPackages = SQLiteManager.getInstance().launchQuery(query);
			
			Logger.i("muestro paquetes disponibles " + cPackages.getCount());
    		
			while (cPackages.moveToNext()) {
				
				String packageTitle = getDataFromDDBB(cPackages, "title");		
				String packageGuid = Tools.addCuotesAtStartAndEnd(getDataFromDDBB(cPackages, "guid"));
				// The package guid is quoted before use because this query pastes it straight into
				// the SQL.
				Cursor cursorItemsPerPackage = SQLiteManager.getInstance().launchQuery("SELECT DISTINCT * FROM i2c_items WHERE package_guid = " + packageGuid);
				while (cursorItemsPerPackage.moveToNext()) {
					String itemGuid =  Tools.addCuotesAtStartAndEnd(getDataFromDDBB(cursorItemsPerPackage, "guid"));
	        		cFiles = SQLiteManager.getInstance().launchQuery("SELECT * FROM i2c_files where guid IN (SELECT i2c_files_x_items.file_guid FROM i2c_files_x_items WHERE i2c_files_x_items.item_guid = " + itemGuid + ")");
	        		while (cFiles.moveToNext()) {
	        			String fileName = getDataFromDDBB(cFiles, "path");
	        			String guid = getDataFromDDBB(cFiles, "guid");
	        			String downloadState = getDataFromDDBB(cFiles, "downloaded");
	                	Logger.i("DDBB pckg " + packageTitle + " fileName " + fileName + " downloadstateServer " + getDataFromDDBB(cPackages, "downloaded") +
	        			" downloadState " + downloadState + " deleteAt " + getDataFromDDBB(cFiles, "deleted_at") + " guid " + guid);
	        		}
	        		// Each file cursor is closed inside the item loop, so only one stays open per
	        		// iteration.
	        		cFiles.close();
				}
				cursorItemsPerPackage.close();
				
			}			
			cPackages.close();	
			
			Logger.i("SHOWPACKAGESAVALIBLE");
			
			if (ModelsLibrary.getInstance().getPackagesAvailable() != null) {
				for (ModelPackage packg : ModelsLibrary.getInstance().getPackagesAvailable()) {
					Logger.i("SHOWPACKAGESAVALIBLE pquete " + packg.title + " downstate " + packg.downloadState);
				
					for (ModelItem item : packg.items) {
						Logger.i("SHOWPACKAGESAVALIBLE item ");
						
						for (ModelFile file : item.files) {
							Logger.i("SHOWPACKAGESAVALIBLE ----file " + file.getFileName() + " downloadstate " + file.downloadState);
						}
					}
				}
			}			
		} 
    	
    	catch (Exception e) {
    		Logger.e("Tools.showPackagesAvailables: " + e.toString());    		
    	}
    }
    
/**
 * Despite the name, the argument is compared with the items' package_guid, so it is a package guid
 * given as a quoted literal. GROUP BY f.guid counts a file shared by several items once. A failure
 * gives 0.
 */
public static int getFilesXItem (String guid) {
    	
    	int numOfFiles = 0;
    	
    	Cursor cFiles = null;
    	
    	try {
    		
    		String newQuery = "SELECT f.* FROM i2c_files f INNER JOIN i2c_files_x_items fi ON fi.file_guid = f.guid INNER JOIN i2c_items i ON fi.item_guid = i.guid WHERE i.package_guid = " + guid + " GROUP BY f.guid ORDER BY f.created_at";    				    		
    		cFiles = SQLiteManager.getInstance().launchQuery(newQuery);
    		
			numOfFiles = cFiles.getCount();			            
			
		} 
    	
    	catch (Exception e) {
    		Logger.e("Tools.showPackagesAvailables: " + e.toString());
    		e.printStackTrace();
    	}
    	finally {
    		if (cFiles != null) {
    			cFiles.close();    			
    		}    		
    	}        	
    	
    	return numOfFiles;
    }
    
    public static void showGroups () {
    	Cursor cGroups = null;
    	
    	try {
    		
    		String query = "SELECT DISTINCT * FROM i2c_s_groups";
			cGroups = SQLiteManager.getInstance().launchQuery(query);
			
			if (cGroups != null) {
				while (cGroups.moveToNext()) {
					String fileName = getDataFromDDBB(cGroups, "name");
					
					Logger.i("groups fileName " + fileName);				
				}			
			}
		} catch (Exception e) {
			Logger.e("Tool.showPackagesAvailables " + e.toString());
			e.printStackTrace();
		}
		finally {
			if (cGroups != null) {
				cGroups.close();
				
			}			
		}
    	
    	
    }
    
public static void showUserPerGroup () {
    	Cursor cGroups = null;
    	
    	try {
    		
    		String query = "Select * from i2c_aux_users_x_group";
			cGroups = SQLiteManager.getInstance().launchQuery(query);
			
			Logger.i("showUserPerGroup " + cGroups.getCount());
			
			if (cGroups != null) {
				while (cGroups.moveToNext()) {
					String name = getDataFromDDBB(cGroups, "user_name");
					String groupGuid = getDataFromDDBB(cGroups, "group_guid");
					String userGuid = getDataFromDDBB(cGroups, "user_guid");
				
					Logger.i("userName " + name + " userGuid " + userGuid + " groups fileName " + groupGuid);				
				}			
			}
		} catch (Exception e) {
			Logger.e("Tool.showUserPerGroup " + e.toString());
			e.printStackTrace();
		}
		finally {
			if (cGroups != null) {
				cGroups.close();
				
			}			
		}
    	
    	
    }
    
    /**
     * First dumps every user-group row to the log through showUserPerGroup, then counts the rows
     * for this group. The guid must be a quoted literal. The count comes back as text, with "0" on
     * failure.
     */
    public static String getMembersOfGroup (String guid) {
    	Cursor cursor = null;
    	String result = "0";
    	
    	showUserPerGroup ();
    	
    	try {
    		
    		String query = "Select * FROM i2c_aux_users_x_group WHERE i2c_aux_users_x_group.group_guid = " + guid;
			cursor = SQLiteManager.getInstance().launchQuery(query);	
			
			result = String.valueOf(cursor.getCount());
		}
		catch (Exception e) {
			Logger.e("Tools.getMembersOfGroup: " + e.toString());
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
    	
    	return result;    	
    }
    
    
    /**
     * Returns the guid of the first item found for the package (packageGuid quoted by the caller),
     * or "" when there is none or the query fails.
     */
    public static String getItemGuidOfPackage (String packageGuid) {
    	Cursor cFiles = null;
    	
    	String itemGuid = "";
    	
    	try {
			
			cFiles = SQLiteManager.getInstance().launchQuery("SELECT DISTINCT * FROM i2c_items WHERE package_guid = " + packageGuid);
			
			cFiles.moveToFirst();
			
			itemGuid = getDataFromDDBB(cFiles, "guid");
			
			cFiles.close();
			
		}
		catch (Exception e) {
			Logger.e("Tools.getItemGuidOfPackage: " + e.toString());
			e.printStackTrace();
		}
		finally {
			if (cFiles != null) {
				cFiles.close();
			}
		}
    	
    	return itemGuid;
    }
    

    
    /**
	 * Coge un bitmap y lo convierte en jpg y seguidamente a BASE64.
	 * @param bitmap Bitmap a codificar
	 * @return cadena en BASE64
	 */
	static public String convertBMPToBase64 (Bitmap bitmap) {
		// Encodes the bitmap as JPEG at full quality before Base64. With Base64.DEFAULT the output
		// is wrapped with line breaks, so callers needing a single line must remove them.
		String base64 = "";
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			
			byte[] byteArrayImage = baos.toByteArray();
			
			base64 = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
			
		}
		catch (Exception e) {
			Logger.e("Tool.convertBMPToBase64 " + e.toString());
			e.printStackTrace();
		}
		
		return base64;
	}
	
	static public String convertStringToBase64 (String value) {
		String base64 = "";
		
		try {
			
			// Encodes the text's UTF-8 bytes with the same line-wrapped Base64 settings.
			base64 = Base64.encodeToString(value.getBytes("UTF-8"), Base64.DEFAULT);
						
		}
		catch (Exception e) {
			Logger.e("Tool.convertStrinToBase64 " + e.toString());
			e.printStackTrace();
		}
		
		return base64;
	}
	
	/**
	 * Encodes raw bytes with the same line-wrapped Base64 settings; a failure leaves "".
	 */
	static public String convertBytesArrayToBase64 (byte[] bytes) {
		String base64 = "";
		
		try {
			
			base64 = Base64.encodeToString(bytes, Base64.DEFAULT);
					
		}
		catch (Exception e) {
			Logger.e("Tool.convertStrinToBase64 " + e.toString());
			e.printStackTrace();
		}
		
		return base64;
	}
	
	/**
	 * Recurses depth first and stops at the first child that fails, returning false and leaving
	 * the remaining entries in place. Each entry, file or directory, is renamed to its path plus
	 * the current milliseconds before deletion, so the original path is gone as soon as the rename
	 * succeeds. The return value is the result of deleting the renamed entry.
	 */
	public static boolean deleteDir(File dir) {
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }

	    // The directory is now empty so delete it
	    File to = new File(dir.getAbsolutePath() + System.currentTimeMillis());
	    dir.renameTo(to);
	    return to.delete(); 
	}
	
	public static boolean isDefined (String cad) {
		// Treats null, "", any letter case of null, and any letter case of 'null' (the quoted form
		// addCuotesAtStartAndEnd makes from a null guid) as undefined.
		return (cad != null && !cad.equals("") && !cad.equalsIgnoreCase("null") && !cad.equalsIgnoreCase("'null'"));
	}
	
	/**
	 * The first decode reads only the image size. The sample size is then the larger of the two
	 * rounded-up ratios, and the second decode loads the reduced image. A 4000x3000 file into
	 * 1000x1000 gives ratios 4 and 3, so inSampleSize is 4 and the result is about 1000x750. When
	 * both ratios are 1 or less the image loads at full size.
	 */
	public static Bitmap ShrinkBitmap(String file, int width, int height){

	    BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
	    bmpFactoryOptions.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(file, bmpFactoryOptions);

	    int heightRatio = (int)Math.ceil(bmpFactoryOptions.outHeight/(float)height);
	    int widthRatio = (int)Math.ceil(bmpFactoryOptions.outWidth/(float)width);

	    if (heightRatio > 1 || widthRatio > 1){
	         if (heightRatio > widthRatio){
	            bmpFactoryOptions.inSampleSize = heightRatio;
	        } else {
	            bmpFactoryOptions.inSampleSize = widthRatio; 
	        }
	    }

	    bmpFactoryOptions.inJustDecodeBounds = false;
	    return BitmapFactory.decodeFile(file, bmpFactoryOptions);

	}
	
	/**
	 * Appends "\n" after every line, including the last one, so non-empty output ends with a
	 * newline. Every line is also logged, and the stream is closed in the finally block.
	 */
	public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        
        try {
            while ((line = reader.readLine()) != null) {
            	Logger.i("lineLength " + line.length() + " line " + line );
                sb.append(line + "\n");
            }
                        
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                	is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return sb.toString();
    }
	
	/**
	 * Inserts the port after every ".com/": "a.com/b" with 8080 becomes "a.com:8080/b". URLs
	 * without ".com/" come back unchanged. File.separator is "/" on Android.
	 */
	public static String addPortToUrl (String baseUrl, int port) {
		baseUrl = baseUrl.replace(".com/", ".com:" + port + File.separator);
		
		return baseUrl;
	} 
	
	public boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    // MEDIA_MOUNTED means mounted with write access; the read-only state is accepted only by
	    // isExternalStorageReadable.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}

	/* Checks if external storage is available to read */
	public boolean isExternalStorageReadable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Returns the text after the first start character up to the first end character after it:
	 * "x[abc]y" with '[' and ']' gives "abc". A missing start character makes indexOf give -1, so
	 * the search starts at position 0. A missing end character makes the second substring throw,
	 * and the result keeps everything after the start character.
	 */
	public static String GetValueFromString (String stringData, Character start, Character end) {
		String result = "";
		
		try {
			
			result = stringData.substring(stringData.indexOf(start) + 1);
			result = result.substring(0,result.indexOf(end));
			
		} catch (Exception e) {
			Logger.e("Tools.GetValueFromString: " + e.toString());
			e.printStackTrace();
		}
		
		
		
		return result;
	}
	
	/**
	 * Returns the text after the first occurrence of start; if start is absent, indexOf gives -1
	 * and the whole string comes back.
	 */
	public static String GetValueFromString (String stringData, Character start) {
		String result = "";
		
		try {
			
			result = stringData.substring(stringData.indexOf(start) + 1);
			
		} catch (Exception e) {
			Logger.e("Tools.GetValueFromString: " + e.toString());
			e.printStackTrace();
		}		
		
		return result;
	}
   
	 /**
	 * Comprueba que la fecha no sea nula, vacía ni la palabra null
	 * @param date_value fecha
	 * @return boolean
	 * */
	public static boolean isRightDateFormat(String date_value) {

		// Checks only that a value is present, not its layout: null, "", "null", "Null" and "NULL"
		// fail, while mixed forms such as "nUll" pass.
		if (date_value == null || date_value.equals("") || date_value.equals( "null") || date_value.equals( "Null") || date_value.equals( "NULL")) {
		
			return false;
		} else {
		
			return true;
		}
		
	}

	/**
	 * The identifier is pasted raw, so it must be a quoted literal. Parses the id column of the
	 * first match and returns -1 when there is no row or the value is not numeric.
	 */
	public static int getPackageIdWithPackageIdentifier(String package_identifier) {
		
		Cursor cPackage = null;
		
		int value = -1;
		
		try {

			cPackage = SQLiteManager.getInstance().launchQuery("SELECT DISTINCT i2c_s_packages.* FROM i2c_s_packages WHERE i2c_s_packages.package_identifier = " + package_identifier);	
			cPackage.moveToFirst();		
			value = Integer.valueOf(getDataFromDDBB(cPackage, "id"));
						
		} catch (Exception e) {
			Logger.e("getPackageGuidWithPackageIdentifier " + e.toString());
			e.printStackTrace();
		}
		
		return value;
	}
	
	/**
	 * Returns the package guid without quotes, or "" if nothing matches.
	 */
	public static String getPackageGuidWithPackageIdentifier(String package_identifier) {
		
		Cursor cPackage = null;
		
		String value = "";
		
		try {

			cPackage = SQLiteManager.getInstance().launchQuery("SELECT DISTINCT i2c_s_packages.* FROM i2c_s_packages WHERE i2c_s_packages.package_identifier = " + package_identifier);	
			cPackage.moveToFirst();		
			value = getDataFromDDBB(cPackage, "guid");
			cPackage.close();
			
			
		} catch (Exception e) {
			Logger.e("getPackageGuidWithPackageIdentifier " + e.toString());
			e.printStackTrace();
		}
		finally {
			if (cPackage != null) {
				cPackage.close();
			}
		}		
		
		return value;
	}
	
	/**
	 * Like getPackageIdWithPackageIdentifier but parses the s_id column; -1 on failure.
	 */
	public static int getPackageSIdWithPackageIdentifier(String package_identifier) {
		
		Cursor cPackage = null;
		int value = -1;
		
		try {

			cPackage = SQLiteManager.getInstance().launchQuery("SELECT DISTINCT i2c_s_packages.* FROM i2c_s_packages WHERE i2c_s_packages.package_identifier = " + package_identifier);	
			cPackage.moveToFirst();		
			value = Integer.valueOf(getDataFromDDBB(cPackage, "s_id"));
			cPackage.close();
			
			
		} catch (Exception e) {
			Logger.e("getPackageGuidWithPackageIdentifier " + e.toString());
			e.printStackTrace();
		}
		finally {
			if (cPackage != null) {
				cPackage.close();
			}
		}		
		
		return value;
	}
	
	/**
	 * Returns the guid already wrapped in quotes, ready for the next query. A failure returns a
	 * bare "", not a quoted empty literal.
	 */
	public static String getPackageGUIDWithPackageIdentifier(String package_identifier) {
		
		Cursor cPackage = null;
		
		String value = "";
		
		Logger.i("package_identifier en getPackageGUIDWithPackageIdentifier: " + package_identifier);
		
		try {

			cPackage = SQLiteManager.getInstance().launchQuery("SELECT DISTINCT i2c_s_packages.* FROM i2c_s_packages WHERE i2c_s_packages.package_identifier = " + package_identifier);	
			cPackage.moveToFirst();		
			value = addCuotesAtStartAndEnd(getDataFromDDBB(cPackage, "guid"));
			
		} catch (Exception e) {
			Logger.e("getPackageGuidWithPackageIdentifier " + e.toString());
			e.printStackTrace();
		}
		
		return value;
	}
	
	/**
	 * The guid is escaped here, so callers pass it unquoted. Returns the s_id column as text, or
	 * "" on failure.
	 */
	public static String getPackageIdWithPackageGuid(String package_guid) {
		
		Cursor cPackage = null;
		
		String value = "";
		
		
		try {

			cPackage = SQLiteManager.getInstance().launchQuery("SELECT DISTINCT i2c_s_packages.* FROM i2c_s_packages WHERE i2c_s_packages.guid = " + DatabaseUtils.sqlEscapeString(package_guid));	
			cPackage.moveToFirst();		
			value = getDataFromDDBB(cPackage, "s_id");
			cPackage.close();
					
		} catch (Exception e) {
			Logger.e("getPackageIdWithPackageGuid " + e.toString());
			e.printStackTrace();
		}
		finally {
			if (cPackage != null) {
				cPackage.close();
			}
		}		
		
		return value;
	}
	
	/**
	 * Same lookup as getPackageIdWithPackageGuid but against the users table.
	 */
	public static String getUserIdWithUserGuid(String guid) {
		
		Cursor cPackage = null;
		
		String value = "";
		
		try {

			cPackage = SQLiteManager.getInstance().launchQuery("SELECT DISTINCT i2c_users.* FROM i2c_users WHERE i2c_users.guid = " + DatabaseUtils.sqlEscapeString(guid));	
			cPackage.moveToFirst();		
			value = getDataFromDDBB(cPackage, "s_id");
			cPackage.close();
					
		} catch (Exception e) {
			Logger.e("getUserIdWithUserGuid " + e.toString());
			e.printStackTrace();
		}
		finally {
			if (cPackage != null) {
				cPackage.close();
			}
		}		
		
		return value;
	}
	
	/**
	 * Overwrites any existing file, writing the text in the platform default charset. IOExceptions
	 * are only logged, so the caller gets no signal on failure.
	 */
	public static void LoadFile (String path, String fileName, String content) {
		try {
			
			File file = new File (path, fileName);
			OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file));
			osw.write(content);
			osw.flush();
			osw.close();
			
		} catch (IOException ioe) {
			Logger.e("No se ha podidio grabar el archivo");
		}
	}
	
	/**
	 * Writes the raw HTTP entity body to the file, overwriting it; IOExceptions are only logged.
	 */
	public static void LoadFile (String path, String fileName, HttpResponse content) {
		try {
			
			File file = new File (path, fileName);
			FileOutputStream osw = new FileOutputStream(file);
			content.getEntity().writeTo(osw);			
			
		} catch (IOException ioe) {
			Logger.e("LoadFile: No se ha podidio grabar el archivo con httprequest");
		}
	}
	
	/**
	 * Same result as deleteQuotes, using a literal replace instead of a regex.
	 */
	public static String deleteSimpleCuotes (String value) {
		return value.replace("'", "");
	}
	
	/**
	 * Returns null for text that is not a valid JSON object, logging the rejected text.
	 */
	public static JSONObject getJsonFromString (String string) {
		
		JSONObject json;
		
		try {
			
			json = new JSONObject(string);
		}
		catch (Exception e) {
			Logger.e("getJsonFromString: formato de json incorrecto " + string);
			
			json = null;
			
			e.printStackTrace();
		}
		
		return json;
	}
	
	public static void showToast (Context context, String text) {
		
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);

		toast.show();
		
	}
	
	public static void showToast (Context context, int text) {
		
		// This overload treats the int as a string resource id and resolves it through the
		// context.
		Toast toast = Toast.makeText(context, context.getString(text), Toast.LENGTH_LONG);
		

		toast.show();
		
	}
	
	/**
	 * The cast applies to bytes before the division, so the whole part is integer division:
	 * 3145728 bytes give 3. Zero or negative sizes give "0", and an exception gives null.
	 */
	public static String ConverToMB (float bytes) {

		String result ="";

		try {
			if (bytes > 0) {			
				String entero = String.valueOf((int) bytes/(1024 * 1024));
				String decimal = String.valueOf( bytes % (1024 * 1024)).substring(0, 2);
				result = entero + "," + decimal + "MB";
			}
			else{
				result = "0";
			}			
		} catch (Exception e) {
			Logger.e("error convertToMB: " + e);
			result = null;
		}

		return result;
	}
	
	/**
	 * Same layout as ConverToMB with 1024 as the divisor; there is no try here, so exceptions
	 * reach the caller.
	 */
	public static String ConverToKB (float bytes) {

		String result ="";
		if (bytes > 0) {
			String entero = String.valueOf((int) bytes/(1024));
			String decimal = String.valueOf( bytes % 1024).substring(0, 2);
			result = entero + "," + decimal + "KB";
			}

			else{
			result = "0";
			}

		return result;
	}

	public static boolean isATimeField(String timeStr){
		// Matches the three column names exactly as written, including "moidified_at".
		return (timeStr.equals("deleted_at")||timeStr.equals("modified_at")||timeStr.equals("moidified_at"));
	}
	
	/**
	 * Splits the URL on "&type". The part before the first marker is ignored, and each later part
	 * becomes an escaped equality test joined with OR inside " AND( ... )". For
	 * "x?a=1&type[]=clock&type[]=note&page=2", the last part "[]=note&page=2" loses "[]" and every
	 * "=", becoming "note&page2", and is cut at '&' to "note". The output is " AND(
	 * i2c_r_widgets.type = 'clock' OR i2c_r_widgets.type = 'note')". A URL without "&type" gives
	 * "".
	 */
	public static String AddToQueryForWidgetType(String query) {
		String finalQuery = "";						

		String[] arrayStrings = query.split("&type");
		
		int arrayLength = arrayStrings.length;
	
		if ((arrayLength > 0) && query.contains("&type")) {
			finalQuery = " AND( ";	
		}
		
		
		for (int i = 0; i < arrayStrings.length; i++) {

			if (i >= 1) {
				if (i < arrayStrings.length - 1 ) {
					arrayStrings[i] = arrayStrings[i].replace("[]", "");
					arrayStrings[i] = arrayStrings[i].replace("=", "");
					finalQuery += ("i2c_r_widgets.type = " + DatabaseUtils.sqlEscapeString(arrayStrings[i]) + " OR ");
				}
				else if (i == arrayStrings.length - 1) {
					arrayStrings[i] = arrayStrings[i].replace("[]", "");
					arrayStrings[i] = arrayStrings[i].replace("=", "");
					
					// Trailing query parameters after the last type value are cut off here. The
					// extra indexOf cut below handles two or more of them, for example
					// "note&page2&size10" becoming "note".
					arrayStrings[i] = getStringBeforeLastChar(arrayStrings[i], '&');
					
					if (arrayStrings[i].contains("&")) {
						
						arrayStrings[i] = arrayStrings[i].substring(0, arrayStrings[i].indexOf("&"));
					}
					
					Logger.i("widget type de la url: " + arrayStrings[i]);
					
					finalQuery += ("i2c_r_widgets.type = " + DatabaseUtils.sqlEscapeString(arrayStrings[i]) + ")");
				} 
			}
		}
		
		return finalQuery;
	}
	
	/**
	 * The URI parse only rejects malformed input. The id is taken from the full URL after the last
	 * slash, with quotes stripped, so "/widgets/'42'" gives 42. A query string or non-numeric tail
	 * makes parsing fail and leaves -1.
	 */
	public static int getGuidOfUrl (String url) {
		
		int id = -1;
		
		Logger.i("getIdOfUrl: " + url);
		
		try {
			
			URI uri = new URI(url);
			
			uri.getPath().toString();
			
			String idStr = deleteQuotes(getStringAfterLastSlash(url));
			
			id = Integer.valueOf(idStr);
			
		}
		catch (Exception e) {
			Logger.e("getWidgetIdOfPutUrl: " + e.toString());
			e.printStackTrace();
		}
		
		Logger.i("---------id: " + id);
			
		return id;
	}
	
	/**
	 * Uses the URI path, so a query string is ignored. Surrounding quotes are stripped, and a
	 * malformed URL gives "".
	 */
	public static String getStringGuidOfUrl (String url) {
		
		String id = "";
		
		Logger.i("getGuidOfUrl: " + url);
		
		try {
			
			URI uri = new URI(url);
			
			String path = uri.getPath().toString();
						
			id = deleteQuotes(getStringAfterLastSlash(path));
			
			
		}
		catch (Exception e) {
			Logger.e("getWidgetStringIdOfPutUrl: " + e.toString());
			e.printStackTrace();
		}
		
		Logger.i("---------String Guid: " + id);
			
		return id;
	}
	
	/**
	 * Returns the last path segment as is, with quotes kept, or "" when the URL cannot be parsed.
	 */
	public static String getStringIdOfUrl (String url) {
		
		String id = "";
		
		try {
			
			URI uri = new URI(url);
			

			String path = uri.getPath().toString();
			
			id = getStringAfterLastSlash(path);
			
			
		}
		catch (Exception e) {
			Logger.e("getWidgetStringIdOfPutUrl: " + e.toString());
			e.printStackTrace();
		}
			
		return id;
	}
	
	/**
	 * Parses the last path segment as an int, and returns -1 when the URL is malformed or the
	 * segment is not numeric.
	 */
	public static int getExerciseIdOfPutUrl (String url) {
		
		int id = -1;
		
		try {
			
			URI uri = new URI(url);
			

			String path = uri.getPath().toString();
			
			String idStr = getStringAfterLastSlash(path);
			
			id = Integer.valueOf(idStr);
			
			
		}
		catch (Exception e) {
			Logger.e("getExerciseIdOfPutUrl: " + e.toString());
			e.printStackTrace();
		}
			
		return id;
	}
	
	/**
	 * Copies the database file Valmevia-empty.db from the app's database folder to
	 * BBDDbackup/database-name.db on external storage, in 1 KB chunks, overwriting any previous
	 * copy. Failures are logged only.
	 */
	public static void copyDataBase() {
		
		try {			
			
			String pathOutput = Environment.getExternalStorageDirectory() + File.separator + "BBDDbackup/";
			String absolutePathOutput = pathOutput + "database-name.db";
			
			String pathInput = getPathDDBB () + "Valmevia-empty.db";				
			
			File auxOutput = new File(pathOutput); 
			// mkdirs creates the backup folder and any missing parents; it returns false without
			// throwing when they already exist.
			auxOutput.mkdirs();
			auxOutput = new File(pathOutput);

			File file = new File(absolutePathOutput);
			file.createNewFile();
			OutputStream myOutput = new FileOutputStream(absolutePathOutput);
			     
			InputStream myInput = new FileInputStream(pathInput);
			  
			byte[] buffer = new byte[1024];
			
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			  
			myOutput.flush();
			myOutput.close();
			myInput.close();
			
			Logger.i("bbdd copiada con exito");
		
			
		} catch (Exception e) {
			Logger.e("Error copyDataBase");
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the database folder path from the app's data directory, ending in a separator so
	 * callers can append a file name. If the package lookup fails, s still holds the package name,
	 * and the result becomes a relative path "<package>/database/".
	 */
	public static String getPathDDBB () {
		
		PackageManager m = ValmeviaApplication.getAppContext().getPackageManager();
			String s = ValmeviaApplication.getAppContext().getPackageName();
			
		try {
			PackageInfo p = m.getPackageInfo(s, 0);
			s = p.applicationInfo.dataDir;
			Logger.i("package path: " + s);

		} catch (Exception e) {
			Logger.e("Exception getting package path");
		}
		
		String path = s + File.separator + "database" + File.separator;
		
		return path;
	}
	
	/**
	 * Copies the bundled asset named R1 to readers/<readerIdentifier>/<version> under the SD path.
	 * An existing file at that path is left untouched whatever it holds, so the copy runs once per
	 * version.
	 */
	public static void copyReaderSecundaria(String readerIdentifier, String version){
		try {			
			Logger.i("Copiamos reader");
			String pathOutput = Configuration.PATH_SD
					+ Configuration.PATH_STORAGE_READERS + readerIdentifier + File.separator;
			String absolutePathOutput = pathOutput + version;		 								
			
			File auxOutput = new File(pathOutput); 
			auxOutput.mkdirs();
			auxOutput = new File(pathOutput);
			
			File file = new File(absolutePathOutput);
			Logger.i("file exists: " + file.exists());
			if(!file.exists()){
				file.createNewFile();
				OutputStream myOutPut = new FileOutputStream(absolutePathOutput);				
				
				InputStream is = ValmeviaApplication.getAppContext().getAssets().open("R1");
				
				byte[] buffer = new byte[1024];		
				
				int length;
				while ((length = is.read(buffer)) > 0) {
					myOutPut.write(buffer, 0, length);
				}
				
				myOutPut.flush();
				myOutPut.close();
				is.close();
				Logger.i("Reader copiado");
			}
		 			
		} catch (Exception e) {
			Logger.e("Exception copying reader " + e);
			e.printStackTrace();
		}		
	}
	
	/**
	 * Same as copyReaderSecundaria but the source is the asset named R0.
	 */
	public static void copyReaderPrimaria(String readerIdentifier, String version){
		
		try {			
			Logger.i("Copiamos reader");
			String pathOutput = Configuration.PATH_SD
					+ Configuration.PATH_STORAGE_READERS + readerIdentifier + File.separator;
			String absolutePathOutput = pathOutput + version;		 
			
			File auxOutput = new File(pathOutput); 
			auxOutput.mkdirs();
			auxOutput = new File(pathOutput);
			
			File file = new File(absolutePathOutput);
			Logger.i("file exists: " + file.exists());
			if(!file.exists()){
				file.createNewFile();
				OutputStream myOutPut = new FileOutputStream(absolutePathOutput);
				
				
				InputStream is = ValmeviaApplication.getAppContext().getAssets().open("R0");
				
				byte[] buffer = new byte[1024];		
				
				int length;
				while ((length = is.read(buffer)) > 0) {
					myOutPut.write(buffer, 0, length);
				}
				
				myOutPut.flush();
				myOutPut.close();
				is.close();
				Logger.i("Reader copiado");
			}
		} catch (Exception e) {
			Logger.e("Exception copying reader " + e);
			e.printStackTrace();
		}		
	}
	
	/**
	 * Returns the name of the first entry that listFiles yields for DCIM/<packageIdentifier> on
	 * external storage; File.listFiles does not promise any order. An empty folder gives null, and
	 * a missing folder makes listFiles return null, which ends in the catch and also gives null.
	 */
	public static String checkFileNameOnImportDir(String packageIdentifier){
		String fileName = null;
		try {			
			File inputFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "DCIM" + File.separator + packageIdentifier + File.separator);
	 		 for (File fileEntry : inputFolder.listFiles()) {
	 			 fileName = fileEntry.getName();
	 			 break;	 			
	 		 }
		} catch (Exception e) {
			Logger.e("checkFileNameOnImportDir exception: " + e);
			return null;
		}		
		return fileName;
	}
	
	/**
	 * Copies the file at pathToImport, relative to external storage, into the downloaded-files
	 * folder for this package, deleting any old copy first. Returns true only after the whole copy
	 * completes.
	 */
	public static boolean importBook(ModelPackage modelPackage, String fileName, String pathToImport) {
		
		boolean result = false;
		
		try {
			Logger.i("vamos a importar un libro");
			String pathOutput = Configuration.PATH_ABSOLUTE_FILES_DOWNLOADED + File.separator + modelPackage.package_identifier + File.separator;
			String absolutePathOutput = pathOutput + fileName;	
			
			File auxOutput = new File(pathOutput);
			auxOutput.mkdirs();
			
			File file = new File(absolutePathOutput);
			Logger.i("file exists: " + file.exists());
			if(file.exists()){
				file.delete();
			}
			file.createNewFile();					
			OutputStream myOutPut = new FileOutputStream(absolutePathOutput);
			InputStream is = new FileInputStream(Environment.getExternalStorageDirectory().toString() + File.separator + pathToImport);
			
			byte[] buffer = new byte[1024];
			int length;
			while ((length = is.read(buffer)) > 0) {
				myOutPut.write(buffer, 0, length);
			}
			
			myOutPut.flush();
			myOutPut.close();
			is.close();
			Logger.i("Libro importado");	

			result = true;

		} 
		catch (Exception e) {
				Logger.e("Exception importing book: " + e);
				e.printStackTrace();
		}
		
		return result;
		
	}
	
	
	/**
	 * Checks the same path the copyReader methods write to, so it reports whether one of them has
	 * already copied this version.
	 */
	public static boolean readerExists(String filename, String version){
		
		String pathOutput = Configuration.PATH_SD
				+ Configuration.PATH_STORAGE_READERS + filename + File.separator;
		String absolutePathOutput = pathOutput + version;
		
		File file = new File(absolutePathOutput);
		
		return file.exists();
		
	}
	
	/**
	 * The guid must be a quoted literal. The result is true only when the downloaded column is
	 * exactly "1"; no row or any failure gives false, and nothing is logged in that case.
	 */
	public static boolean getPackageState(String guid){
		boolean result = false;
		try{
	    	Cursor cursor = SQLiteManager.getInstance().launchQuery("SELECT downloaded from i2c_s_packages where guid = " + guid);	    	    	
	    	
	    	cursor.getCount();	    

	    	cursor.moveToFirst();	    	
	    	
	    	String downloaded = getDataFromDDBB(cursor, "downloaded");	    		    			    		
	    	
	    	Logger.i("downloaded: " + downloaded);
	    	
	    	if(downloaded.equals("1")){
	    		result = true;
	    	}
	    	
		}
		catch (Exception e){
			
		}
		
		return  result;
		
	}
	
	/**
	 * Finds another package with the same area_guid, excluding the given one, and returns the
	 * first match. The guid is pasted twice as a quoted literal. No match or a failure gives null.
	 */
	public static String getPackageByAreaGuid(String guid){
		try{
	    	Cursor cursor = SQLiteManager.getInstance().launchQuery("select guid from i2c_s_packages where area_guid = (SELECT area_guid from i2c_s_packages where guid = " + guid + ") and guid != " + guid);
	    	
	    	cursor.moveToFirst();
	    	String finalGuid = getDataFromDDBB(cursor, "guid");
	    	return finalGuid;	    		    			    		   	    		    	    	
		}
		catch (Exception e){
			Logger.e("Exception getPackageByAreaGuid: " + e);
			return null;
		}				
	}
	
	
	/**
	 * Derives the identifier of the companion package: "'ABC'" becomes "'STU-VERSION-ABC'".
	 * Returns that package's guid quoted, or "" when nothing matches.
	 */
	public static String getStudentGuid(String packageIdentifier) {
		Cursor cAux = null;
		
		String stuGuid = "";
		
		try {
			
			String stuVersion = addCuotesAtStartAndEnd("STU-VERSION-" + deleteQuotes(packageIdentifier));
			
			String auxQuery = "SELECT * FROM i2c_s_packages WHERE i2c_s_packages.package_identifier = " + stuVersion;
			
			cAux = SQLiteManager.getInstance().launchQuery(auxQuery);
					
			cAux.getCount();
				
			cAux.moveToFirst();
			
			stuGuid = addCuotesAtStartAndEnd(getDataFromDDBB(cAux, "guid")); 
			

			cAux.close();
			
		}
		catch (Exception e) {
			Logger.e("getStudentGuid no se ha encontrado ning\ufffdn paquete con STU-VERSION " + e.toString());
			
			e.printStackTrace();
		}
		finally {
			if (cAux != null) {
				cAux.close();
			}
		}
		
		return stuGuid;
	}
	
	
	/**
	 * Debug dump of parent_id for every item row.
	 */
	public static void showAuxCursor () {
		Cursor cAux = null;
		
		try {
			
			String auxQuery = "select * from i2c_items";
			
			cAux = SQLiteManager.getInstance().launchQuery(auxQuery);
					
			cAux.getCount();
			
			while(cAux.moveToNext()){
				String parent_id = getDataFromDDBB(cAux, "parent_id");				
				Log.i("group_stats", "parent_id " + parent_id);							
			}				

		}		
		
		catch (Exception e) {
			Log.e("group_stats", "error en aux " + e.toString());
			e.printStackTrace();
		}
		finally {
			if (cAux != null) {
				cAux.close();
			}
		}
	}
	
	/**
	 * Copies imsmanifest.xml out of the package into a byte array of the reported size and parses
	 * it as DOM. Takes the first <organization> inside the first <organizations> and passes each
	 * direct <item> child to addNodes as a root. A missing tag throws before itemsXml is replaced,
	 * so the previous map survives such a failure. A missing manifest is logged without touching
	 * the map.
	 */
	public static void readXml(MultiPackage mPackage) {
		try {
			com.oc.pkg.Package.File file = mPackage.getFile("imsmanifest.xml");
			if (file != null) {
				com.oc.pkg.Package.File.Reader manifest = mPackage.getFileReader("imsmanifest.xml");			
				
				byte[] b = new byte[file.getSize()];
				manifest.get(b);
	
				ByteArrayInputStream bais = new ByteArrayInputStream(b);
	
				XMLDOMParser xmlDomParser = new XMLDOMParser();
				Document doc = xmlDomParser.getDocument(bais);		
	
				// Obtenemos root de la imsmanifest
				Element nodeRootElement = (Element) doc.getElementsByTagName(
						"organizations").item(0);
				// Nos quedamos con el primer organization
				Element nodeTree = (Element) nodeRootElement.getElementsByTagName(
						"organization").item(0);
				
				
				NodeList nodes = nodeTree.getChildNodes();	
	
				int size = nodes.getLength();
				
				// Replacing the map here drops items from any earlier manifest before this tree is
				// added.
				ModelsLibrary.getInstance().itemsXml = new HashMap<String, ModelItemXml>();
				
				for (int i = 0; i < size; i++) {
					if (nodes.item(i).getNodeName()
							.equals("item")) {
						Element nodeItem = (Element) nodes.item(i);
						
						nodeItem.getAttribute("identifier");
	
						addNodes (nodeItem, null);	
					}
				}
			}
			else {
				Logger.e("El imsmanifest no se encuentra");
			}

		} 
		catch (Exception e) {
			Logger.e("readXml " + e.toString());
			
			e.printStackTrace();
		}

		
	}
	
	/**
	 * Builds the item tree depth first, giving each item a parent link, and registers it in
	 * itemsXml under its own identifier. A repeated identifier overwrites the earlier entry. Only
	 * direct children named item are followed.
	 */
	public static void addNodes (Element nodeItem, ModelItemXml modelItemXmlParent) {
		if (nodeItem != null) {
			
			String itemIdentifier = nodeItem.getAttribute("identifier");
			
			if (modelItemXmlParent != null) {
				itemIdentifier = modelItemXmlParent.itemIdentifier;
				
			}
				
				ModelItemXml modelItemXml = createModelItemXml (nodeItem, modelItemXmlParent);
				
				ModelsLibrary.getInstance().itemsXml.put(modelItemXml.itemIdentifier, modelItemXml);
				
				NodeList nodes = nodeItem.getChildNodes();
				
				int size = nodes.getLength();
				
				if (size > 0) {
					for (int j=0; j<size; j++) {
						if (nodes.item(j).getNodeName().equals("item")) {
							Element automaticGenraedNode = (Element) nodes.item(j);
							
							addNodes (automaticGenraedNode, modelItemXml);
						}	
					}					
				}
		}
	}
	
	/**
	 * Returns null for an unknown identifier, and also when itemsXml is null, because the
	 * resulting exception is caught.
	 */
	public static ModelItemXml searchItem (String item_identifier) {
		
		ModelItemXml modelItem = null;
		
		try {
			
			modelItem = ModelsLibrary.getInstance().itemsXml.get(item_identifier);	
			
		}
		catch (Exception e) {
			Logger.e("Error searchItem " + e.toString());
			
			e.printStackTrace();
		}
		
		return modelItem;
		
	}
	
	/**
	 * Walks up the parent chain and returns the first item whose parent has containsModule set,
	 * that is the node directly under a module-carrying ancestor. For a chain leaf, unit, module,
	 * it returns unit, and if the start item's own parent is the module it returns the start item.
	 * Reaching a root gives null, while a null argument throws.
	 */
	public static ModelItemXml searchUnitItem (ModelItemXml modelItem) {
		
		ModelItemXml modelItemUnit = null;
		
		boolean finished = false;
		
		do {
			if (modelItem.parent == null) { // si no lo ha encontrado, salgo del bucle y devuelvo null
				finished = true;
			}
			else if (modelItem.parent.containsModule) {
				modelItemUnit = modelItem;
		
				finished = true;
			}
			else {
				modelItem = modelItem.parent;
			}
		}
		while (!finished);		
		
		return modelItemUnit;
		
	}
	
/**
 * Walks up like searchUnitItem but returns the parent's module text. An ancestor flagged
 * containsModule with undefined text is passed over and the walk continues upward. An unknown
 * identifier throws inside the try, which is caught, and null is returned.
 */
public static String getModule (String item_identifier) {
		
		ModelItemXml modelItem = null;
		
		String module = null;
		
		try {
			
			modelItem = ModelsLibrary.getInstance().itemsXml.get(item_identifier);
			
			boolean finished = false;
			
			do {
				if (modelItem.parent == null) { // si no lo ha encontrado, salgo del bucle y devuelvo null
					finished = true;
				}
				else if (modelItem.parent.containsModule && isDefined(modelItem.parent.module)) {
					
					module = modelItem.parent.module;
					
					return module;
					
				}
				else {
					modelItem = modelItem.parent;
				}
			}
			while (!finished);							
			
		}
		catch (Exception e) {
			Logger.e("Error searchItem " + e.toString());
			
			e.printStackTrace();
		}
		
		return null;
		
	}
	
	/**
	 * getElementsByTagName searches all descendants, so a metadata or module element belonging to
	 * a nested child item also marks this item. The module text is taken from the first matching
	 * element in document order. Without any metadata descendant, module lookup is skipped and the
	 * flag stays false.
	 */
	public static ModelItemXml createModelItemXml (Element nodeItem, ModelItemXml modelItemXmlParent) {
		
		String itemIdentifierResult = "";
		boolean containsModuleResult = false;
		String moduleResult = "";
				
		NodeList metaData = nodeItem.getElementsByTagName ("metadata");
		
		int metaDataSize = metaData.getLength();	
		
		if (metaDataSize > 0) {
			
			NodeList module = nodeItem.getElementsByTagName ("module");
			int moduleSize = module.getLength();
			
			if (moduleSize > 0) {
				containsModuleResult = true;
			}
			else {
				containsModuleResult = false;
			}
			
			if (containsModuleResult) {			
				Element moduleElement = (Element) module.item(0);						
				moduleResult = moduleElement.getTextContent();			
			}
		}
		
		if (nodeItem.getAttribute("identifier") != null) {
			itemIdentifierResult = nodeItem.getAttribute("identifier");						
		}
		
		ModelItemXml modelItemXml = new ModelItemXml(modelItemXmlParent, itemIdentifierResult, containsModuleResult, moduleResult);
		
		return modelItemXml;
			
	}
	
	 /**
	  * For a ByteArrayInputStream, available() is the number of unread bytes, so one read takes
	  * them all. Any other stream is read in 1 KB chunks into a ByteArrayOutputStream until read
	  * returns -1. The stream is not closed here, and IOException reaches the caller.
	  */
	 public static byte[] getBytes(InputStream is) throws IOException {

	        int len;
	        int size = 1024;
	        byte[] buf;

	        if (is instanceof ByteArrayInputStream) {
	          size = is.available();
	          buf = new byte[size];
	          len = is.read(buf, 0, size);
	        } else {
	          ByteArrayOutputStream bos = new ByteArrayOutputStream();
	          buf = new byte[size];
	          
	          while ((len = is.read(buf, 0, size)) != -1)
	            bos.write(buf, 0, len);
	          
	          buf = bos.toByteArray();
	        }
	        
	        return buf;
	      }
	
	/**
	 * Joins lines with no separator, unlike convertStreamToString, which keeps "\n". A read
	 * failure is logged and gives whatever the method had by then, starting from "".
	 */
	public static String getStringFromInputSream (InputStream is) {
	
			String result = "";
			
			try {			
				BufferedReader r = new BufferedReader(new InputStreamReader(is));
			    StringBuilder total = new StringBuilder();
			    String line;
			    while ((line = r.readLine()) != null) {
			    	total.append(line);
			    }
			    
			    result = total.toString();
			    
			}
			catch (Exception e) {				
				Logger.e("getStringFromInputSream " + e.toString());
				
				e.printStackTrace();
			}
			
			return result;
		}
	
	public static void copyFileToLocation (String from, String to) {
		
		File source = new File(from);
        File destination = new File(to);
        
        try {
			// Apache Commons IO overwrites an existing destination. An IOException only prints a
			// stack trace, so callers are not told the copy failed.
			FileUtils.copyFile(source, destination);
        } 
        catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	 /**
	  * Drops the query, takes the text from the last dot, cuts it at '%' or '/', and lowercases
	  * it; the dot is included. "a/Photo.JPG?x=1" gives ".jpg", and "a.b/c" gives ".b". Without
	  * any dot the result is null.
	  */
	 public static String fileExt(String url) {
		    if (url.indexOf("?")>-1) {
		        url=url.substring(0,url.indexOf("?"));
		    }
		    if (url.lastIndexOf(".") == -1) {
		        return null;
		    } else {
		        String ext = url.substring(url.lastIndexOf(".")); 
		        if (ext.indexOf("%") > -1) {
		            ext=ext.substring(0,ext.indexOf("%"));
		        }
		        if (ext.indexOf("/") > -1) {
		            ext=ext.substring(0,ext.indexOf("/"));
		        }
		        return ext.toLowerCase();

		    }
		}
	 
	 	/**
	 	 * The guid must be a quoted literal. Returns expires_at of the first matching package-user
	 	 * row, or "" when the guid is undefined, no row matches or the query fails.
	 	 */
	 	public static String getExpirationDate (String guid) {
	 		String expiration = "";
	 		
			Cursor cursor = null;
			
			if (Tools.isDefined(guid)) {
				try {
					
					String query = "SELECT * FROM i2c_aux_packages_x_users uxp WHERE uxp.package_guid = " + guid;
					
					cursor = SQLiteManager.getInstance().launchQuery(query);
					
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						expiration = getDataFromDDBB(cursor, "expires_at");
					}
					else {
						Logger.i("no hay elementos");
					}				
			
				} catch (Exception e) {
					Logger.e("Error setBookView " + e.toString());
					e.printStackTrace();
				} 
				finally {
					if (cursor != null) {
						cursor.close();
					}
			    }
			}
			
			return expiration;
		}
		
		public static String getExpirationDate (ModelPackage modelPackage) {
			String expirationDate = "";
			
			if (modelPackage != null) {
				expirationDate = getExpirationDate(modelPackage.guid);
			}
			else {
				Logger.e("Error getExpirationDate ");
			}				
			
			return expirationDate;
		}
		
		/**
		 * Parses expires_at in the device time zone and returns true only when the current moment
		 * is strictly after it. An undefined or unparseable value, or a null package (whose
		 * exception is caught), gives false.
		 */
		public static boolean hasPacakgeExpired (ModelPackage modelPackage) {
			
			try {
		
				String expiredAt = modelPackage.expires_at;
				
				if (Tools.isDefined(expiredAt)) {
			
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					new Date();
					Date dateExpired = dateFormat.parse(expiredAt);
					
					if (dateExpired != null) {
		            
						Date dateNow = new Date();              
		            
						SimpleDateFormat sDformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
						String currrentDate = sDformat.format(dateNow);
						
						boolean hasExpired = dateNow.after(dateExpired);
						
						Logger.i("currrent date " + currrentDate + " expiredAt " + expiredAt + " hasExpired " + hasExpired);
						
						return hasExpired;
					}
					else {
						return false;
					}
				}					
						
						
			}
			catch (Exception e) {
				Logger.e("Error expiredAt " + e.toString());
				e.printStackTrace();
			}
			
			return false;
		}
		
		/**
		 * Scales to roughly 128 pixels on the shorter side: a 1024x768 image gives min(8, 6) = 6,
		 * and the decoder may round that down to a power of two. Images under 128 on a side give
		 * 0, which the decoder treats as 1. An unreadable file gives null.
		 */
		public static Bitmap decodeFile(String f){
	        Bitmap b = null;
	        try {
	            //Decode image size
	            BitmapFactory.Options o = new BitmapFactory.Options();
	            o.inJustDecodeBounds = true;

	            BitmapFactory.decodeFile(f, o);

	            int height = o.outHeight;
	            int width = o.outWidth;
	            o.inSampleSize = Math.min(width/128, height/128);
	            
	            // Decode with inSampleSize
	            o.inJustDecodeBounds = false;
	            b = BitmapFactory.decodeFile(f, o);
	            
	        } catch (Exception e) {
	        	Logger.e("Error decodeFile " + e.toString());
	        }
	        
	        return b;
	    }
		
		/**
		 * Doubles the factor while both halved dimensions stay above the request, so the result
		 * never goes below it. For 4000x3000 with a request of 500x500, the halves are 2000x1500:
		 * 1 becomes 2, 2 becomes 4, and at 4 the test 500 > 500 fails, giving 4 and an image of
		 * 1000x750.
		 */
		public static int calculateInSampleSize (BitmapFactory.Options options, int reqWidth, int reqHeight) {
		    // Raw height and width of image
		    final int height = options.outHeight;
		    final int width = options.outWidth;
		    int inSampleSize = 1;

		    if (height > reqHeight || width > reqWidth) {

		        // Calculate ratios of height and width to requested height and width
		        final int halfHeight = height / 2;
		        final int halfWidth = width / 2;

		        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
		        // height and width larger than the requested height and width.
		        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
		            inSampleSize *= 2;
		        }
		    }

		    return inSampleSize;
		}
		
		/**
		 * Pastes the widget id raw into the SQL. Returns the guid of the first matching widget, or
		 * null when none matches or the query fails.
		 */
		public static String getParentGuid (String idParent) {
			
			Cursor cursor = null;
			
			String parentGuid = null;
			
			try {
				
				String query = "SELECT DISTINCT * FROM i2c_r_widgets WHERE i2c_r_widgets.id =  " + idParent;
				
				cursor = SQLiteManager.getInstance().launchQuery(query);
				
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					parentGuid = getDataFromDDBB(cursor, "guid");
				}
				else {
					Logger.i("no hay elementos");
				}				
		
			} 
			catch (Exception e) {
				Logger.e("Error getParentGuid " + e.toString());
			} 
			finally {
				if (cursor != null) {
					cursor.close();
				}
		    }
		
			return parentGuid;
		}
		
		/**
		 * Starts the initial-load activity with a plain intent and adds no flags.
		 */
		public static void forceToBackToInitialLoad (Context context) {
			Intent intent = new Intent(context, ActivityInitialLoad.class);
			context.startActivity(intent);
		}
		
		/**
		 * Opens the URL and logs every response header. The values of a header are appended with
		 * nothing between them.
		 */
		public static void GetResponseHeadersFromHTTPRequest(String urlForResponse) {
		    try {
		      URL url = new URL(urlForResponse);
		      URLConnection conn = url.openConnection();

		      Map<String, List<String>> headerFields = conn.getHeaderFields();

		      Set<String> headerFieldsSet = headerFields.keySet();
		      Iterator<String> hearerFieldsIter = headerFieldsSet.iterator();

		      while (hearerFieldsIter.hasNext()) {

		        String headerFieldKey = hearerFieldsIter.next();
		        List<String> headerFieldValue = headerFields.get(headerFieldKey);

		        StringBuilder sb = new StringBuilder();
		        for (String value : headerFieldValue) {
		          sb.append(value);
		          sb.append("");
		        }

		        Logger.i("HEADERS DE: " + urlForResponse);
		        Logger.i("key: " + headerFieldKey + "= value: " + sb.toString()); 
		        
		        
		      }

		    } catch (Exception e) {
		      Logger.e("Error al recorrer los header: " + e);
		    }
		  }
		
		/**
		 * Logs each Set-Cookie value. A response without that header gives a null list, and the
		 * resulting exception is logged.
		 */
		public static void getCookies (String url) {
			
			List<String> cookies;
			URLConnection connection;
			try {
				Logger.i("getCookies");
				 URL _url = new URL(url);
				 connection = _url.openConnection();

				Map<String, List<String>> headerFields = connection.getHeaderFields();
				cookies = headerFields.get("Set-Cookie");
				
				Logger.i("cookies size: " + cookies.size());
				
				for (String value : cookies) {
					
			          Logger.i("values: " + value);			          
			          
			    }
				
			} catch (Exception e) {
				Logger.e("error getting cookies: " + e);
				e.printStackTrace();
			}

		}
		
		public static boolean testPackageExists (String filePath) {
			boolean fileExists = false;
			
			File testPackage = new File(filePath);
			fileExists = testPackage.exists();
			
			return fileExists;
		}
		
		public static void createTempFile (String serial) {
			try {
				// Java needs a prefix of at least three characters; a shorter serial throws
				// IllegalArgumentException, which this catch for IOException does not handle. The
				// created file is left in place.
				File tempFile = File.createTempFile(serial, ".tmp");
				Logger.i("tempFile path: " + tempFile.getAbsolutePath());
			} catch (IOException e) {				
				Logger.e("error create temp file: " + e);
			}
		}
		
		/**
		 * Turns off every StrictMode thread check for the calling thread only. After that call,
		 * disk or network work on that thread, such as the URL helpers here, no longer triggers
		 * the thread policy.
		 */
		public static void enableStrictMode() {
			
		    StrictMode.ThreadPolicy policy = 
		            new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		
		public static void getFilesOfFolder (String folderToCheck) {
			File inputFolder = new File(folderToCheck);
	 		 for (File fileEntry : inputFolder.listFiles()) {
	 		 }
		}
		
		public static long getAvailableSize () {
			
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// Both factors are widened to long before multiplying so large volumes do not overflow
			// int. 4096-byte blocks times 500000 free blocks give 2048000000 bytes, which integer
			// division turns into 1953 MB.
			long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
			long megAvailable = bytesAvailable / 1048576;
			
			Logger.i("Megs :" + megAvailable);
			
			return megAvailable;
		}
		
		/**
		 * The offset depends on the current instant, so summer time is included: a zone at UTC+1
		 * gives 3600, and 7200 while its summer time is in effect.
		 */
		public static int getCurrentTimezoneOffsetInSeconds() {

		    TimeZone tz = TimeZone.getDefault();
		    Calendar cal = GregorianCalendar.getInstance(tz);
		    int offsetInSeconds = tz.getOffset(cal.getTimeInMillis())/1000;

		    return offsetInSeconds;
		}
		
		/**
		 * Only checks the disk when the package is not marked DOWNLOADED. A package that is marked
		 * DOWNLOADED therefore returns false, and true means the book file exists even though the
		 * flag says otherwise.
		 */
		public static boolean checkIfBookIsDownloaded (ModelPackage modelPackage) {
			boolean result = false;
			// Si el paquete no está marcado como descargado, comprobamos si el libro existe en disco
			if(modelPackage.downloadState != Downloadable.DownloadState.DOWNLOADED){
				File book = new File(Configuration.PATH_ABSOLUTE_FILES_DOWNLOADED + modelPackage.package_identifier + File.separator + modelPackage.version);
				if(book.exists()){
					result = true;
				}
			}
			return result;
		}
		
		public static void writeAnalyticTraces(String analyticsTraces){
			try{	
				String decodedUrl = analyticsTraces;
				File outputFile = new File(Configuration.PATH_SD
						+ Configuration.PATH_STORAGE + File.separator + "analytics.txt");
				// FileWriter without the append flag replaces analytics.txt each time, so the file
				// holds only the latest traces.
				Writer output  = new BufferedWriter(new FileWriter(outputFile));
				output.write(decodedUrl);
				output.close(); 
			}
			catch(Exception e){
				Logger.e("writeAnalyticTraces: " + e);
				e.printStackTrace();
			}
		}						
			
		public HashMap<String, String> getUrlParams(String urlStr){
			HashMap<String, String> params = new HashMap<String, String>();
			
			return params;
		}
		
		public static void getUsbDirectory(){
			
			UsbDevice device = null;
			
			UsbManager usbManager = (UsbManager)ValmeviaApplication.getAppContext().getSystemService(Context.USB_SERVICE);
			
			if(usbManager != null){
				// The loop keeps the last device the map yields. HashMap order is unspecified, so
				// with several devices attached the chosen one is not predictable.
				HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
				if(devices != null){
					Iterator<UsbDevice> deviceIterator = devices.values().iterator();
					while(deviceIterator.hasNext()){		
						device = deviceIterator.next();
					}
				}
			}
			else{
				showToast(ValmeviaApplication.getAppContext(), "USB manager null");
			}
			if(device != null){
				showToast(ValmeviaApplication.getAppContext(), "USB device: " + device.getDeviceName() + "/n contents: " + device.describeContents());
				File inputFolder = new File(Environment.getRootDirectory().getParent() + device.getDeviceName() + File.separator);
				showToast(ValmeviaApplication.getAppContext(), "USB path: " + inputFolder.getAbsolutePath());
				try{
			 		 for (File fileEntry : inputFolder.listFiles()) {
			 			showToast(ValmeviaApplication.getAppContext(), "USB contain: " + fileEntry.getName());
			 		 }
				}
				catch (Exception e) {
			 		showToast(ValmeviaApplication.getAppContext(), "USB error: " + e);
			 	}
			}
			else{
				showToast(ValmeviaApplication.getAppContext(), "USB device null");
			}
		}
		
		/**
		 * This function is for changing DP dimension to pixels
		 * 
		 * @param dp input dimension to change 
		 * @param context 
		 * @return pixels dimension
		 */
		public static float convertDpToPixel(float dp, Context context){
		    Resources resources = context.getResources();
		    DisplayMetrics metrics = resources.getDisplayMetrics();
		    // One dp is one pixel at 160 dpi, so 10 dp on a 480 dpi screen gives 10 × 3 = 30 px.
		    float px = dp * (metrics.densityDpi / 160f);
		    return px;
		}
		
		/**
		 * This function is for converting pixels dimension to DP
		 * 
		 * @param px
		 * @param context
		 * @return dp dimension
		 */
		public static float convertPixelsToDp(float px, Context context){
		    Resources resources = context.getResources();
		    DisplayMetrics metrics = resources.getDisplayMetrics();
		    // The inverse of convertDpToPixel: 30 px at 480 dpi gives 10 dp.
		    float dp = px / (metrics.densityDpi / 160f);
		    return dp;
		}
}
