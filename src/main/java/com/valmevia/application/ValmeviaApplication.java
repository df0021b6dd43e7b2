package com.valmevia.application;

import android.app.Application;
import android.content.Context;

/**
 * Aplicacion: guarda el contexto de la aplicacion para las clases que no tienen uno propio
 */
public class ValmeviaApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}//onCreate

	public static Context getAppContext() {
		return context;
	}//getAppContext
}
