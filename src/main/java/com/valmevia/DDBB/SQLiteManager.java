package com.valmevia.DDBB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.valmevia.tools.Tools;
import com.valmevia.tools.l;
import com.valmevia.user_preferences.UserPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Manejador de la BBDD para poder realizar varios tipos de operaciones con ella
 */

public class SQLiteManager extends SQLiteOpenHelper{

	/**
	 * Single shared instance; getInstance returns null until createInstance has run.
	 */
	private static SQLiteManager instance			= null;
	private String 				DDBBPath			= "";
	private String 				DDBBName			= "";
	private String 				DDBBURLPrefixImages	= "";
	private Context				context				= null;
	/**
	 * Separate read-write handle opened by openDataBaseRW; every query and update below goes
	 * through it, so they fail until the async setup has finished.
	 */
	private SQLiteDatabase 		DBReaderWriter 		= null; 
	private DDBBInterface ddbbInterface;
	
	//Ruta de imagenes en la memoria interna del dispositivo
	private String 				DDBBInternalStorageRoot	= "";
	
	private int DDBBVersion							= 0;
	
	/**
	 * Creacion
	 * @param contextToCallValue
	 * @param DDBBVersion
	 * @param DDBBURLPrefixImagesValue
	 * @param DDBBInternalStorageRootValue
	 * @param DDBBPathValue
	 * @param DDBBNameValue
	 * @return
	 */
	public static SQLiteManager createInstance(
			Context contextToCallValue,
			int DDBBVersion,
			String DDBBURLPrefixImagesValue, 
			String DDBBInternalStorageRootValue, 
			String DDBBPathValue, 
			String DDBBNameValue){
		// Only the first call's arguments take effect; later calls return the existing instance
		// unchanged.
		if(instance == null){
			//Create the dirs
			File dirTreeToSaveDDBB = new File(DDBBPathValue);
			// The directory must exist before the helper or the copy can write the file inside it.
			dirTreeToSaveDDBB.mkdirs();  
			//create the instance
			instance = new SQLiteManager(
					contextToCallValue, 
					DDBBVersion,
					DDBBURLPrefixImagesValue, 
					DDBBInternalStorageRootValue, 
					DDBBPathValue, 
					DDBBNameValue);
		}//IF
		return instance;
	}//createInstance
	
	/**
	 * Obtiene la estancia de la BBDD
	 * @return
	 */
	public static SQLiteManager getInstance(){return instance;}//getInstance
	
	/**
	 * @param contextToCallValue The context to call to the interface SQLites listener
	 * @param DDBBVersion The number of the DDBB version
	 * @param DDBBURLPrefixImagesValue The URL prefix of the images
	 * @param DDBBInternalStorageRootValue The place where the real name of the images will be kept (at internal storage)
	 * @param DDBBPathValue The local path where the DDBB will be created. 
	 * The full path is DDBBPathValue + DDBBNameValue 
	 * @param DDBBNameValue The name of the DD.BB
	 */
	public SQLiteManager(
			Context contextToCallValue, 
			int DDBBVersion,
			String DDBBURLPrefixImagesValue, 
			String DDBBInternalStorageRootValue, 
			String DDBBPathValue, 
			String DDBBNameValue)
	{
		// The path is plain concatenation, so DDBBPathValue must end with a separator, e.g.
		// "/sdcard/app/" + "data.db" gives "/sdcard/app/data.db".
		super(contextToCallValue, DDBBPathValue + DDBBNameValue, null, DDBBVersion);
		this.context 							= contextToCallValue;
		this.DDBBVersion 						= DDBBVersion;
		this.DDBBURLPrefixImages				= DDBBURLPrefixImagesValue;
		this.DDBBInternalStorageRoot			= DDBBInternalStorageRootValue;
		this.DDBBPath 				  			= DDBBPathValue;
		this.DDBBName = DDBBNameValue;
		// The context must implement DDBBInterface, otherwise this cast throws ClassCastException.
		this.ddbbInterface = (DDBBInterface) contextToCallValue;
	}//Constructor
    
	/**
	 * Comprueba/Crea la BBDD asincronicamente
	 */
	public void createAsynchronously(){
		DDBBAsyncManager ddbbAsyncManager = new DDBBAsyncManager();
		// The task ignores these arguments.
		ddbbAsyncManager.execute("", "", "");
	}//createAsynchronously
	
	/**
	* Creates a empty database on the system and rewrites it with the new copied
	 * @throws IOException 
	*/
	public void createDataBase() throws IOException
	{
		boolean dbExist = existDataBase();
		// An existing file is kept as is, so a newer asset is never copied over it.
		if (!dbExist){
			try{
				//By calling this method and empty database will be created into the default system path
				l.i("LA BASE DE DATOS NO EXISTE, COPIO LA NUEVA");
				// Opening through the helper creates the empty file that copyDataBase then
				// overwrites.
				this.getReadableDatabase();
				copyDataBase();  
			}catch (Exception e){
				Log.e("Error: ", "Error while copiying data to DD.BB " + e.toString());
				// Any failure, including an IOException, becomes an unchecked Error.
				throw new Error("Error copying database");
			}
		}else{l.i("LA BASE DE DATOS EXISTIA");}
	}//createDataBase
	
	/**
	 * Comprueba que la BBDD existe
	 * @return
	 */
	private boolean checkDataBase(){
		SQLiteDatabase checkDB = null;
		try {checkDB = SQLiteDatabase.openDatabase(DDBBPath + DDBBName, null, SQLiteDatabase.OPEN_READONLY);}
		catch (SQLiteException e) {l.i("DDBB not exist!");}
		if(checkDB != null){checkDB.close();}
		return checkDB != null;
	}//checkDataBase
	
	/**
	 * Comprueba la existencia de la BBDD en el sistema
	 * @return
	 */
	private boolean existDataBase(){
		String myPath = DDBBPath + DDBBName;
		l.i("database path: " + myPath);
		File dbFile = context.getDatabasePath(myPath);
		return dbFile.exists();
	}//existDataBase
	
	/**
	 * Copies the database from the local assets-folder to the just created empty database in the
	 * system folder, from where it can be accessed and handled.
	 * This is done by transferring bytestream.
	 * @throws IOException 
	 * */
	private void copyDataBase() throws IOException
	{
		l.i("intento abrir " + DDBBName); 
		//Open your local db as the input stream
		InputStream myInput = context.getAssets().open(DDBBName);
		// Path to the just created empty db
		String outFileName = DDBBPath + DDBBName;
		//Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);
		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, which ends the loop.
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}//Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}//copyDataBase

	/**
	 * Abre la BBDD con permisos de lectura y escritura
	 * @throws SQLException
	 */
	public void openDataBaseRW() throws SQLException{
		String myPath = DDBBPath + DDBBName;		
		// Opens a second handle to the same file, independent of the helper's own connection.
		DBReaderWriter = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
	}//openDataBaseRW

	/**
	 * Cierra la BBDD
	 */
    @Override
	public synchronized void close(){
	    // Closes the read-write handle first, then any connection held by the helper.
	    if(DBReaderWriter != null){DBReaderWriter.close();}
	    super.close();
	}//close

    /**
     * Método que se llama al crearse la BBDD
     */
	@Override
	public void onCreate(SQLiteDatabase data_base) {}//onCreate
	
	/**
	 * Método que se llama al actualizarse la BBDD
	 */
	@Override
	public void onUpgrade(SQLiteDatabase data_base,int version_anterior, int version_nueva) {}//onUpgrade
    
	/**
	 * Devuelve la información seleccionada de la BBDD
	 * @param query Query que se quiere ejecutar
	 * @return
	 */
	public Cursor launchQuery(String query){
		// Returns null when the query fails; on success the caller must close the cursor.
		Cursor cursor = null;
		boolean correct = true;
		try{
			cursor = DBReaderWriter.rawQuery(query , null);
		}catch(Exception e){
			l.e("SQLItemanager.launchQuery " + e.toString());
			e.printStackTrace();
			correct = false;
		}finally{
			if(!correct){if(cursor != null){cursor.close();}}
		}//finally
		return cursor;
	}//launchQuery
	
	/**
	 * Devuelve la información seleccionada de la BBDD usando argumentos enlazados
	 * @param query Query que se quiere ejecutar
	 * @param selectionArgs Valores que sustituyen a los '?' de la query
	 * @return
	 */
	public Cursor launchQuery(String query, String[] selectionArgs){
		Cursor cursor = null;
		try{
			cursor = DBReaderWriter.rawQuery(query , selectionArgs);
		}catch(Exception e){
			l.e("SQLItemanager.launchQuery " + e.toString());
			e.printStackTrace();
			if(cursor != null){cursor.close();}
			cursor = null;
		}
		return cursor;
	}//launchQuery
	
    /**
     * Ejecuta un comando en la bbdd
     * @param command El comando a ejecutar
     * @return Si se ha ejecutado correctamente
     */
    public boolean execCommand(String command){
    	boolean executedCorrectly = true;
		// Because the return sits in finally, nothing thrown here reaches the caller; any failure
		// yields false.
		try{DBReaderWriter.execSQL(command);
		}catch(Exception e){
			l.e("SQLItemanager.execCommand " + e.toString() + " command " + command);
			e.printStackTrace();
			executedCorrectly = false;
		}finally{return executedCorrectly;}
    }//execCommand
	

	/**
	 * Nos indica si existe un registro en la DDBB con un alguna caracteristica concreta
	 * @param table La tabla donde buscar
	 * @param fieldName El nombre del campo a buscar
	 * @param fieldValue El valor del campo a buscar
	 * @return
	 */
	public boolean existRecordInDDBB(String table, String fieldName, String fieldValue)
	{
		Cursor cursor 		= null;
		boolean exist 		= false;
		String query		= "";
		try{
			// Only the value is bound to the placeholder; table and field names go into the SQL
			// text as given.
			query = "Select * from " + table + " where " + fieldName + "=?";
			cursor = launchQuery(query, new String[]{Tools.deleteQuotes(fieldValue)});
			// If the query fails the cursor is null and the resulting exception is caught, so the
			// result is false.
			if(cursor.getCount() > 0){exist = true;}
		}catch(Exception e){e.printStackTrace();}
		finally{
			if(cursor != null){cursor.close();}
		}//finally
		return exist;
	}//existRecordInDDBB
	
	/**
	 * Creation of a record intto the DDBB
	 * @param valuesToStore The values to insert to the BBDD
	 * @param table The table you want insert
	 */
	public void createRecord(String table, ContentValues valuesToStore){
		// insert reports failure through its return value, which is ignored here.
		try{DBReaderWriter.insert(table, null, valuesToStore);}
		catch(Exception exc){
			Log.e("Error: ", "Error while creating record on DDBB");
			exc.printStackTrace();
		}//catch
	}//createRecord
	
	/**
	 * Lets init a transaction
	 */
	public void initTransaction(){
		// Use as initTransaction, then setTransactionSuccessful, then endTransaction in a finally;
		// ending without marking success rolls everything back.
		DBReaderWriter.beginTransaction();
	}//initTransaction
	
	/**
	 * Lets finish one transaction
	 */
	public void endTransaction(){
		DBReaderWriter.endTransaction();
	}//endTransaction
	
	/**
	 * Sets the transaction success
	 */
	public void setTransactionSuccessful(){
		DBReaderWriter.setTransactionSuccessful();
	}//setTransactionSuccessful
	
	/**
	 * Update of a record of the DDBB
	 * @param table The table you want update
	 * @param fieldOfClausure The clausure field to do the where's condition of the update. Example: "id"
	 * @param valueOfClause The value to search. Example: "78"
	 * @param valuesToStore The new values to insert into the DDBB
	 */
	public void updateRecord(String table, String fieldOfClausure, String valueOfClause, ContentValues valuesToStore){
		//This method we search if ther's one record to update with this CONDITION
		if(existRecordInDDBB(table, fieldOfClausure, valueOfClause)){
			try{
				// For this table every row is deleted and only the new one inserted, whatever row
				// the clause matched.
				if(table.equals("i2c_s_users")){
					Tools.showUserOfInnerBBDD();
					DBReaderWriter.delete(table, null, null);
					createRecord(table, valuesToStore);
					Tools.showUserOfInnerBBDD();
				}else{
					if(table.equals("i2c_files") && ((String)valuesToStore.get("path")).contains("book_1.itw")){
					}//IF
					
					//si el elemento a actualizar ha sido creado/modificado/borrado despues del ultimo sync, actualizarlo
					String modifiedAtStr = (String)valuesToStore.get("modified_at");
					String deletedAtStr = (String)valuesToStore.get("deleted_at");
					
					// A record carrying neither a modified nor a deleted date is left untouched.
					if(!Tools.isDefined(modifiedAtStr) && !Tools.isDefined(deletedAtStr)){
						//El elemento es muy antiguo: no lo actualizamos
					}else{
						Date lastSyncDate = Tools.convertDateStringToDateObject(UserPreferences.getInstance().getLastSyncDownDate());
						Date modifiedAt = Tools.convertDateStringToDateObject(modifiedAtStr);
						Date deletedAt = Tools.convertDateStringToDateObject(deletedAtStr);
						// Only changes made strictly after the last download sync overwrite the
						// stored row; an equal timestamp does not count.
						if((modifiedAt != null && modifiedAt.after(lastSyncDate)) || (deletedAt != null && deletedAt.after(lastSyncDate))){
							DBReaderWriter.update(table, valuesToStore,fieldOfClausure + "=?", new String[]{Tools.deleteQuotes(valueOfClause)});
						}else{
							//El elemento no ha sido modificado despues del último sync: no actualizamos
						}
					}//ELSE elementos solo anteriores al ultimo sync
				}
			}catch(Exception exc){
				Log.e("Error: ", "Error while updateing fields of table " + table + ". Error: " + exc.toString());
				exc.printStackTrace();
			}			
		}else{
			//Being that the registry does not exist, we will write what we create
			createRecord(table, valuesToStore);
		}//else
	}//updateRecord
	
	/**
	 * Method that removes records from the database with a field condition
	 * @param table The table we want to delete
	 * @param fieldOfClausure The clausure field to do the where's condition of the delete. Example: "id"
	 * @param valueOfClause The value to search. Example: "78"
	 */
	public void deleteRecord(String table, String fieldOfClausure, String valueOfClause){
		//This method we search if is there one record to delete with this CONDITION
		if(existRecordInDDBB(table, fieldOfClausure, valueOfClause)){
			// No matching row means nothing is deleted and nothing is logged.
			try{
				DBReaderWriter.delete(table, fieldOfClausure + "=?", new String[]{Tools.deleteQuotes(valueOfClause)});
			}catch(Exception exc){
				Log.e("Error: ", "Error while deleteing fields of table " + table + ". Error: " + exc.toString());
				exc.printStackTrace();
			}//Catch
		}//if REGISTRY exist		
	}//deleteRecord
	
	/**
	 * Actualiza un campo concreto de uno o varios registros de la BBDD
	 * @param table La tabla que se quiere actualizar
	 * @param fieldOfClausure La clausula a buscar
	 * @param oldValueOfClause EL valor que tenia hasta el momento el registro en el campo 'fieldOfClausure'
	 * @param fieldToChange El nombre del campo a actualizar
	 * @param value El valor con el que actualizar el campo 'fieldToChange' si coincide con las condiciones anteriores
	 */
	public void updateRecord(String table, String fieldOfClausure,String oldValueOfClause, String fieldToChange, String value){
		//to modify the register
		try{
			ContentValues valuesToStore = new ContentValues();
			valuesToStore.put(fieldToChange, value);
			// Every row whose field equals the old value is changed, not just the first.
			DBReaderWriter.update(table, valuesToStore, fieldOfClausure + "=?", new String[]{Tools.deleteQuotes(oldValueOfClause)});
		}catch(Exception ex){
			Log.e("Error: ", "Error while updating database field");
			ex.printStackTrace();					
		}//catch
	}//updateRecord
	
	/**
	 * Actualiza una columna de una tabla entera
	 * @param table
	 * @param fieldToChange
	 * @param value
	 */
	public void updateRecord(String table, String fieldToChange, String value){
		//to modify the register
		try{
			ContentValues valuesToStore = new ContentValues();
			valuesToStore.put(fieldToChange, value);
			// With no where clause, every row in the table gets the value.
			DBReaderWriter.update(table, valuesToStore, null, null);
		}catch(Exception ex){
			Log.e("Error: ", "Error while updating database field");
			ex.printStackTrace();
		}//catch
	}//updateRecord
	
	/**
	 * Actualiza una o varias columnas de una tabla
	 * @param table La tabla a actualizar
	 * @param valuesToStore Los valores todos juntos a actualizar
	 */
	public void updateRecord(String table, ContentValues valuesToStore){
		//to modify the register
		try{DBReaderWriter.update(table, valuesToStore, null, null);
		}catch(Exception ex){
			Log.e("Error: ", "Error while updating database field");
			ex.printStackTrace();
		}//catch
	}//updateRecord

	
	/**
	 * Nos indica si ya se ha creado todo lo necesario para que puedan aparecer las imagenes en 
	 * la galeria
	 * @return
	 */
	public boolean existImageStorage(){
		boolean exist 	= false;
		File directory 	= null;
		// The root is resolved under the external storage directory.
		directory = new File(Environment.getExternalStorageDirectory() + File.separator + DDBBInternalStorageRoot);
		exist = directory.isDirectory();
		return exist;
	}//existImageStorage
	
	/**
	 * Nos dice si la BBDD estan sincronizadas (un cierto proceso de parseo ya acabo).
	 * @return
	 */
	public boolean isDDBBsynchronized(){
		// Synchronisation is judged only by the image directory existing; the database itself is
		// not checked.
		boolean ddbbsSynchronized = true;
		if(!existImageStorage()){ddbbsSynchronized = false;}
		return ddbbsSynchronized;
	}//isDDBBsynchronized
	
	/**
	 * Borra todos los registros de una tabla
	 * @param table la tabla, sin "from" ni nada, solo el nombre
	 */
	public void deleteAllRecords(String table){
		// Unlike the other helpers, errors here are not caught and reach the caller.
		DBReaderWriter.execSQL("delete from "+ table);
	}//deleteAllRecords
	
	/**
	 * Comprueba la existencia de una tabla de la ddbb
	 * @param tableName
	 * @return
	 */
	public boolean existTable(String tableName){
		// A null cursor from a failed query is treated as the table being absent.
		Cursor tableExistsCursor = launchQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName});
        if (tableExistsCursor != null){
	   	    if(tableExistsCursor.getCount() > 0){
	   	        tableExistsCursor.close();
	   	        return true;
	   	    }else{
                tableExistsCursor.close();
                return false;
	   	    }
        }
        return false;
	}//existTable
	
	
	 /**
	  * Comprueba la existencia de un campo en una tabla de la ddbb
	  * @param table
	  * @param field
	  * @return
	  */
	 private boolean existsColumnInTable(String table, String field) {
	   boolean exists = false;
	   try {
	      // LIMIT 0 yields the column names without reading any rows.
	      Cursor mCursor = DBReaderWriter.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
	      if (mCursor.getColumnIndex(field) != -1) {
	         exists = true;
	      }
	      mCursor.close();
	   } catch (Exception Exp) {
	      // Any failure, including an unknown table, is reported as the column being absent.
	      l.e("When checking whether a column exists in the table, an error occurred: " + Exp.getMessage().toString());
	   }
	   return exists;
	}//existsColumnInTable
	 
	 /**
	  * Añade un nuevo campo a una tabla
	  * @param table
	  * @param field
	  * @param defaultType
	  */
	 public void addFieldInTable(String table, String field, String defaultType){
		String command = " ALTER TABLE " + table + " ADD COLUMN " + field + " " + defaultType;
		execCommand(command);
	 }//addFieldInTable
	
	 /**
	  * Intenta añadir un nuevo campo a una tabla, en el caso de que este no exista
	  * @param table La tabla dentro de la ddbb
	  * @param field El campo a insertar
	  * @param defaultType EL formate del campo a insertar
	  */
	public void addFieldInTableIfNotExists(String table, String field, String defaultType){
		// A failed check leads to an ALTER attempt, whose error execCommand only logs.
		if(!existsColumnInTable(table,field)){addFieldInTable(table, field, defaultType);}
	}//addFieldInTableIfNotExists
	
	/**
	 * Clase de tipo AsyncTask que se usa para comprobar/crear y abrir la BBDD sin bloquear el
	 * hilo principal de la aplicacion
	 */
	private class DDBBAsyncManager extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute(){
		}//onPreExecute
		
		@Override
		protected String doInBackground(String... f_url){
			//Creates a empty database on the system and rewrites it with the new copied if proceed
			try {createDataBase();
			} catch (IOException ioe) {
				Log.e("Error: ", "Unable to create database " + ioe.toString()); 
				// Rethrowing here means onPostExecute never runs, so ddbbReady is never called
				// when setup fails.
				throw new Error("Unable to create database");
			}//Catch
			// Opening the DDBB for writing 
			try {openDataBaseRW();
			} catch(SQLException sqle) {
				Log.e("Error: ", "Error while opening DDBB: " + sqle.toString());
				throw sqle;
			}//Catch
			// onPostExecute runs on the main thread and is reached only after both the create and
			// open steps succeed.
			return null;
		}//doInBackground

		@Override
		protected void onPostExecute(String _null) {
			//Lets notify that the ddbb is ready for other apps that are waiting it
			ddbbInterface.ddbbReady();
		}//onPostExecute
		
	}//Class  AsyncManager
	
}//SQLiteManager
