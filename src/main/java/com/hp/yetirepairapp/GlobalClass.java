/*
 * Keeps the running Application in a static field set in onCreate, so code without a Context can
 * reach one.
 */
package com.hp.yetirepairapp;

import android.app.Application;
import android.content.Context;

/**
 * The Application: created before any activity, so ResourceStrings can reach the resources from
 * static field initializers.
 */
public class GlobalClass extends Application {

	private static GlobalClass instance;

	@Override
	public void onCreate() {
		super.onCreate();
		// Until this line runs, getInstance and getContext return null.
		instance = this;
	}

	public static GlobalClass getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance;
	}
}
