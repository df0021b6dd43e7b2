package com.valmevia.tools;

import android.util.Log;

import com.valmevia.configuration.Configuration;

/**
 * Traza de la aplicacion: escribe en el log de Android mientras Configuration.ARE_TRACES_ALLOWED lo permita
 */
public class l {

	private static final String TAG = "Valmevia";

	public static void i(String message) {
		if (Configuration.ARE_TRACES_ALLOWED) {Log.i(TAG, String.valueOf(message));}
	}//i

	public static void e(String message) {
		if (Configuration.ARE_TRACES_ALLOWED) {Log.e(TAG, String.valueOf(message));}
	}//e
}
