/*
 * Exposes BaseActivity's message dialog title under this class for the package's code.
 */
package com.hp.yetirepairapp;

class AppConstants {

	public static final String messageDialogTitle = BaseActivity.messageDialogTitle;
}
