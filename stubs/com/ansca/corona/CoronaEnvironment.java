// Stand-in for the host runtime (com.ansca.corona): the current activity, the application context
// and the runtime listeners.
package com.ansca.corona;

import android.content.Context;

import java.util.ArrayList;

public class CoronaEnvironment {
	private static CoronaActivity activity;
	private static Context applicationContext;
	private static final ArrayList<CoronaRuntimeListener> listeners = new ArrayList<CoronaRuntimeListener>();

	public static CoronaActivity getCoronaActivity() {
		return activity;
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		listeners.add(listener);
	}

	static ArrayList<CoronaRuntimeListener> listeners() {
		return new ArrayList<CoronaRuntimeListener>(listeners);
	}

	static void setCoronaActivity(CoronaActivity a) {
		activity = a;
		if (a != null) {
			applicationContext = a.getApplicationContext();
		}
	}
}
