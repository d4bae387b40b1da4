/*
 * Initializes Parse once per process before any activity starts, taking the application id, client
 * key and server URL from string resources; Parse calls elsewhere need this done first.
 */
package com.caltavex.livesubcountandroid;

import android.app.Application;

import com.parse.Parse;

/**
 * Connects Parse to the backend named in res/values/settings.xml.
 */
public class LiveSubCountApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_application_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url))
				.build());
	}
}
