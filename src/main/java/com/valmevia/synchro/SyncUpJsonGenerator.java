/*
 * Builds the JSON body for a sync up and sends it through SynchroManager. Each of the four private
 * query methods reads the last sync-up date from UserPreferences and selects rows whose created_at
 * or modified_at, as epoch seconds, is later than that date shifted by the device timezone offset.
 * The rows are then filtered again in Java using the parsed dates and the guid prefix, and each
 * method returns null when no row qualifies. getJsonForSyncupExercisesAndWidgets serialises the
 * four lists with Gson, uses "[]" for any null list, and places them in a fixed data/update/create
 * envelope. syncUp posts that body to the api/sync endpoint with the session id as a header.
 */
package com.valmevia.synchro;

import android.database.Cursor;

import com.valmevia.DDBB.SQLiteManager;
import com.valmevia.models.CurrentUser;
import com.valmevia.models.ModelTraceExerciseResult;
import com.valmevia.models.ModelWidget;
import com.valmevia.tools.Tools;
import com.valmevia.tools.l;
import com.valmevia.user_preferences.UserPreferences;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;

/**
 * Singleton Class that generates a Json to send, making a Sync Up
 *
 */
public class SyncUpJsonGenerator {
	
	/**
	 * Created lazily by getInstance without locking.
	 */
	private static SyncUpJsonGenerator syncUpJsonGenerator = null;
	
	public static SyncUpJsonGenerator getInstance()
	{
		if(SyncUpJsonGenerator.syncUpJsonGenerator == null)
		{
			SyncUpJsonGenerator.syncUpJsonGenerator = new SyncUpJsonGenerator();
		}
		return SyncUpJsonGenerator.syncUpJsonGenerator;
	}
	
	// services
	/**
	 * Services for Sync Up
	 * @param synchroInterface  the pointer of the class which implements the listener
	 */

	public void syncUp(SynchroInterface synchroInterface)
	{
		//First get the json request
		String jsonForSyncUp = this.getJsonForSyncupExercisesAndWidgets();
		l.i("********************************************************jsonForSyncUp " + jsonForSyncUp);

		//launch the request
		SynchroManager.getInstance().launchSyncroRequest(synchroInterface, SynchroManager.SynchroType.SYNC_UP.toString(), CurrentUser.api + "api/sync", "X-i2c-session", CurrentUser.session_id, jsonForSyncUp);

	}




	/**
	 * It creates a json string that will be send along with the main json, in order to synchronize exercises and widgets.
	 * @return String the exercises and widgets to create and update formated in json
	 */
	public String getJsonForSyncupExercisesAndWidgets()
	{
		l.i("getJsonForSyncupExercisesAndWidgets");
		String jsonResult = "";
		try
		{
	
			ArrayList<ModelTraceExerciseResult> tracesExerciseCreate = this.exercisesToCreate();
			ArrayList<ModelTraceExerciseResult> tracesExerciseUpdate = this.exercisesToUpdate();
			
			ArrayList<ModelWidget> tracesWidgetsCreate = this.widgetsToCreate();
			ArrayList<ModelWidget> tracesWidgetsUpdate = this.widgetsToUpdate();
			

			GsonBuilder builder = new GsonBuilder();
			builder.disableHtmlEscaping();
			Gson gson = builder.create();

			
			// The defaults keep each array slot valid JSON when the matching query method returns
			// null for "nothing to send".
			String exercisesToCreate = "[]";
			String exercisesToUpdate = "[]";			
			String widgetsToCreate = "[]";
			String widgetsToUpdate = "[]";	
			
			if(tracesExerciseCreate != null)
			{
				exercisesToCreate = gson.toJson(tracesExerciseCreate);
			}
			if(tracesExerciseUpdate != null)
			{
				exercisesToUpdate = gson.toJson(tracesExerciseUpdate);	
			}
				
			if(tracesWidgetsCreate != null)
			{
				widgetsToCreate = gson.toJson(tracesWidgetsCreate);				
				if(widgetsToCreate.contains("\\"))	widgetsToCreate.replace("\\", "");	
			}
			if(tracesWidgetsUpdate != null)
			{
				widgetsToUpdate = gson.toJson(tracesWidgetsUpdate);	
			}
		
			l.i("exercisesToCreate " + exercisesToCreate);
			l.i("exercisesToUpdate " + exercisesToUpdate);
			l.i("widgetsToCreate   " + widgetsToCreate);
			l.i("widgetsToUpdate   " + widgetsToUpdate);
			
			// The resulting shape is
			// {"data":{"i2c_r_exercise_results":{"update":[...],"create":[...]},
			// "i2c_r_widgets":{"update":[...],"create":[...]}}}, with update listed before create
			// in each table.
			jsonResult = 
			"{"
			    + "\"data\":{"
					+ "\"i2c_r_exercise_results\":{"
				        + "\"update\":" + exercisesToUpdate + ","
		                + "\"create\":" + exercisesToCreate
			                      + "},"
					+ " \"i2c_r_widgets\":{"		
				        + "\"update\":" + widgetsToUpdate + ","
                        + "\"create\":" + widgetsToCreate
					  + "}"
			    + "}"						
			+ "}";			
		
		
			
			l.i("jsonResult for widgets: " + jsonResult);
		
			
		
		}
		catch(Exception e)
		{
			l.e("SyncUpJsonGenerator.jsonForExerciseResult: " + e.toString());
			e.printStackTrace();
		}
		return jsonResult;
	}
	
	
	/**
	 * Returns an array with the exercises that should be created in the Sync up
	 **/	
	private ArrayList<ModelTraceExerciseResult> exercisesToCreate()
	{
		
		ArrayList<ModelTraceExerciseResult> tracesExercise = new ArrayList<ModelTraceExerciseResult>();
		

		Date lastSyncUp = Tools.convertDateStringToDateObject(UserPreferences.getInstance(null).getLastSyncUpDate());

		Cursor cursorExercise = null;

		l.i("unix date: " + lastSyncUp.getTime());
		

		// getTime()/1000 truncates to whole seconds before the offset is added. For example,
		// 1700000000500 ms with a 3600 s offset gives a threshold of 1700003600.
		String query = "SELECT DISTINCT i2c_r_exercise_results.* FROM i2c_r_exercise_results where CAST(strftime('%s', created_at) as integer) > " + ((lastSyncUp.getTime()/1000) + Tools.getCurrentTimezoneOffsetInSeconds());
		l.i("query exercises to create sync up: " + query);

		try
		{
			cursorExercise = SQLiteManager.getInstance().launchQuery(query);

			l.i("query exercises to create sync up count: " + cursorExercise.getCount());


			while(cursorExercise.moveToNext())
			{
				String strCreatedAt = Tools.getDataFromDDBB(cursorExercise, "created_at");
				String strModifiedAt = Tools.getDataFromDDBB(cursorExercise, "modified_at");
				String strGuid = Tools.getDataFromDDBB(cursorExercise, "guid");

				Date createdAt = null;
				Date modifiedAt = null;

				if (Tools.isRightDateFormat(strCreatedAt))
				{
					createdAt = Tools.convertDateStringToDateObject(strCreatedAt);
				}

				if (Tools.isRightDateFormat(strModifiedAt))
				{
					modifiedAt = Tools.convertDateStringToDateObject(strModifiedAt);
				}

				if (((strGuid.startsWith("A-") ) && (createdAt != null && lastSyncUp.before(createdAt)) || (modifiedAt != null && lastSyncUp.before(modifiedAt))))
				{
					ModelTraceExerciseResult trace = new ModelTraceExerciseResult();

					trace.fillWithCursor(cursorExercise);

					tracesExercise.add(trace);
				}

			}

		}
		catch(Exception e)
		{
			l.e("SyncUpJsonGenerator.jsonForExerciseResult: " + e.toString());
			e.printStackTrace();
		}
		finally
		{
			if(cursorExercise != null)
			{
				cursorExercise.close();
			}
		}

		// An empty result is turned into null so the caller substitutes "[]" for it.
		if(tracesExercise.size() <= 0)
		{
			tracesExercise = null;
		}

		return tracesExercise;
	}

	/**
	 * Returns an array with the exercises that should be added for the Sync up
	 **/
	private ArrayList<ModelTraceExerciseResult> exercisesToUpdate()
	{
		ArrayList<ModelTraceExerciseResult> tracesExercise = new ArrayList<ModelTraceExerciseResult>();
		
			Date lastSyncUp = Tools.convertDateStringToDateObject(UserPreferences.getInstance(null).getLastSyncUpDate());

		l.i("unix date: " + lastSyncUp.getTime());
		

			String query = "SELECT DISTINCT i2c_r_exercise_results.* FROM i2c_r_exercise_results where CAST(strftime('%s', modified_at) as integer) > " + ((lastSyncUp.getTime()/1000) + Tools.getCurrentTimezoneOffsetInSeconds());
			l.i("query exercises to update sync up: " + query);

		Cursor cursorExercise = null;
		
		try
		{
				cursorExercise = SQLiteManager.getInstance().launchQuery(query);
			
			l.i("query exercises to update sync up count: " + cursorExercise.getCount());
			
			while(cursorExercise.moveToNext())
			{
					String strCreatedAt = Tools.getDataFromDDBB(cursorExercise, "created_at");
					String strModifiedAt = Tools.getDataFromDDBB(cursorExercise, "modified_at");
					String strGuid = Tools.getDataFromDDBB(cursorExercise, "guid");

					Date createdAt = null;
					Date modifiedAt = null;

					if (Tools.isRightDateFormat(strCreatedAt))
					{
						createdAt = Tools.convertDateStringToDateObject(strCreatedAt);
					}

					if (Tools.isRightDateFormat(strModifiedAt))
					{
						modifiedAt = Tools.convertDateStringToDateObject(strModifiedAt);
					}

					// The check below needs parsed dates with modified_at later than created_at.

					//Modified products
					if (modifiedAt != null && createdAt != null && createdAt.before(modifiedAt) && ((createdAt != null && lastSyncUp.before(createdAt)) || (modifiedAt != null && lastSyncUp.before(modifiedAt))))
					{
						l.i("fecha del traza añadida lastSyn " + lastSyncUp + " create " + createdAt + " modifiedAt " + modifiedAt);

							ModelTraceExerciseResult trace = new ModelTraceExerciseResult();

							trace.fillWithCursor(cursorExercise);
							tracesExercise.add(trace);

					}


				}

		}
		catch(Exception e)
		{	
			l.e("SyncUpJsonGenerator.jsonForExerciseResult: " + e.toString());
			e.printStackTrace();
		}
		finally
		{
			if(cursorExercise != null)
			{
				cursorExercise.close();
			}
		}
		
		
		if(tracesExercise.size() <= 0)
		{
			tracesExercise = null;
		}
		
		return tracesExercise;
	}
	
	
	/**
	 * Returns an array with the widgets that should be created in the Sync up
	 **/	
	private ArrayList<ModelWidget> widgetsToCreate()
	{
	
		
		ArrayList<ModelWidget> tracesWidget = new ArrayList<ModelWidget>();
		
			Date lastSyncUp = Tools.convertDateStringToDateObject(UserPreferences.getInstance(null).getLastSyncUpDate() );

			l.i("lastSyncUp: " + lastSyncUp + " Unix: " + lastSyncUp.getTime());
		
			String query = "SELECT DISTINCT i2c_r_widgets.* FROM i2c_r_widgets where CAST(strftime('%s', created_at) as integer) > " + ((lastSyncUp.getTime()/1000) + Tools.getCurrentTimezoneOffsetInSeconds());
			// Logs the same threshold that was placed in the query, in epoch seconds.
			l.i("final time with offset: " + (lastSyncUp.getTime()/1000 + Tools.getCurrentTimezoneOffsetInSeconds()));
			l.i("query widgets to create sync up: " + query);


		Cursor cursorWidget = null;
		
			try
		{
					cursorWidget = SQLiteManager.getInstance().launchQuery(query);
			
					l.i("número de widgets " + cursorWidget.getCount());
			
			while(cursorWidget.moveToNext())
			{

						String strCreatedAt = Tools.getDataFromDDBB(cursorWidget, "created_at");
						String strModifiedAt = Tools.getDataFromDDBB(cursorWidget, "modified_at");
						String strGuid = Tools.getDataFromDDBB(cursorWidget, "guid");

						Date createdAt = null;
						Date modifiedAt = null;

						if (Tools.isRightDateFormat(strCreatedAt))
						{
							createdAt = Tools.convertDateStringToDateObject(strCreatedAt);
						}

						if (Tools.isRightDateFormat(strModifiedAt))
						{
							modifiedAt = Tools.convertDateStringToDateObject(strModifiedAt);

						}


						//Condition for created products: skip the ones modified after creation
						if (!(modifiedAt != null && createdAt != null && createdAt.before(modifiedAt))
								&& ((strGuid.startsWith("A-") && createdAt != null && lastSyncUp.before(createdAt)) || (modifiedAt != null && lastSyncUp.before(modifiedAt))))
						{
							ModelWidget trace = new ModelWidget();

							// Both widget methods fill the model with the same true flag.
							trace.fillWithCursor(cursorWidget, true);
						l.i("añado widget to create: " + strGuid + " last " + lastSyncUp + " createdAt " + createdAt + " modifiedat " + modifiedAt);
							tracesWidget.add(trace);
						}

			}
				}
			catch(Exception e)
			{
				l.e("SyncUpJsonGenerator.jsonForExerciseResult: " + e.toString());
				e.printStackTrace();
			}
			finally
			{
				if(cursorWidget != null)
				{
					cursorWidget.close();
				}
			}
			
			if(tracesWidget.size() <= 0)
			{
				tracesWidget = null;
			}
			
			return tracesWidget;
	}
	
	
	/**
	 * Returns an array with the widgets that should be added for the Sync up
	 **/
	private ArrayList<ModelWidget> widgetsToUpdate()
	{
		
		ArrayList<ModelWidget> tracesWidget = new ArrayList<ModelWidget>();

		Date lastSyncUp = Tools.convertDateStringToDateObject(UserPreferences.getInstance(null).getLastSyncUpDate());
		
				String query = "SELECT DISTINCT i2c_r_widgets.* FROM i2c_r_widgets where CAST(strftime('%s', modified_at) as integer) > " + ((lastSyncUp.getTime() / 1000) + Tools.getCurrentTimezoneOffsetInSeconds());

				l.i("query widgets to update sync up: " + query);

		Cursor cursorWidget = null;
		
		try
		{
					cursorWidget = SQLiteManager.getInstance().launchQuery(query);
			
					l.i("widgets to update: " + cursorWidget.getCount());
		
			while(cursorWidget.moveToNext())
			{

					String strCreatedAt = Tools.getDataFromDDBB(cursorWidget, "created_at");
						String strModifiedAt = Tools.getDataFromDDBB(cursorWidget, "modified_at");
						String strGuid = Tools.getDataFromDDBB(cursorWidget, "guid");

						Date createdAt = null;
						Date modifiedAt = null;

					if (Tools.isRightDateFormat(strCreatedAt))
					{
						createdAt = Tools.convertDateStringToDateObject(strCreatedAt);
					}

					if (Tools.isRightDateFormat(strModifiedAt))
					{
						modifiedAt = Tools.convertDateStringToDateObject(strModifiedAt);
					}

					// Same rule as exercisesToUpdate: both dates must be parsed, modified_at later than
					// created_at, and one of the two dates must be after the last sync.
					//Condition for modified products
					if (modifiedAt != null && createdAt != null && createdAt.before(modifiedAt) && ((createdAt != null && lastSyncUp.before(createdAt)) || (modifiedAt != null && lastSyncUp.before(modifiedAt))))
					{

							ModelWidget trace = new ModelWidget();
						trace.fillWithCursor(cursorWidget, true);
							tracesWidget.add(trace);

					}

				}

		}
		catch(Exception e)
		{
			l.e("SyncUpJsonGenerator.jsonForExerciseResult: " + e.toString());
			e.printStackTrace();
		}
		finally
		{
			if(cursorWidget != null)
			{
				cursorWidget.close();
			}
		}
		
		
		if(tracesWidget.size() <= 0)
		{
			tracesWidget = null;
		}
		
		return tracesWidget;
	}
		
}
