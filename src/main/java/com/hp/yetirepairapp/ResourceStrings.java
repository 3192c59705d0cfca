package com.hp.yetirepairapp;

/**
 * GlobalClass.getContext() must return a context whenever this is called, including from static
 * field initializers.
 */
class ResourceStrings {

	// Wrapper class for getting string resources from classes that don't have handy 
	// access to the Android context as we need it
	
	public static String getString(int resourceId) {
		return GlobalClass.getContext().getResources().getString(resourceId);
	}
}
