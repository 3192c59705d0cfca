/*
 * Shows a modal message whose only button wakes one thread waiting on the given object.
 */
package com.hp.yetirepairapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.hp.yetirepairapp.onsite.R;

class DialogHelper {

	/**
	 * Shows the message; its OK button releases the task that waits on waitObject.
	 */
	public static void showMessage(Activity activity, String title, String message, final String waitObject) {
		AlertDialog dialogMessage = new AlertDialog.Builder(activity).create();
		// A tap outside cannot dismiss the dialog, so the OK button is the way to close it.
		dialogMessage.setCanceledOnTouchOutside(false);
		dialogMessage.setTitle(title);
		dialogMessage.setMessage(message);
		dialogMessage.setButton(AlertDialog.BUTTON_NEUTRAL, ResourceStrings.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				synchronized (waitObject) {
					// notify wakes a single waiter, and a notify with no thread waiting has no
					// effect.
					waitObject.notify();
				}
			}
		});
		dialogMessage.show();
	}
}
