/*
 * Callback that the database manager invokes once its database is copied and opened.
 */
package com.valmevia.DDBB;

public interface DDBBInterface
{	
	/**
	 * Called from onPostExecute, so it runs on the main thread.
	 */
	public void ddbbReady();
}
