/*
 * Sets up the local database and the TUTK SDK at process start, and tears them down in reverse
 * order in onTerminate.
 */
package com.evvalia.tmapp.application;

import android.app.Application;

import com.evvalia.tmapp.db.TMDB;
import com.evvalia.tmsdk.tutk.TUTKSDK;

public class RDApplication extends Application{
	@Override
	public void onCreate() {
		super.onCreate();
        TMDB.initDB(getApplicationContext());
        TUTKSDK.init();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		TUTKSDK.uninit();
        TMDB.uninitDB();
	}
}
