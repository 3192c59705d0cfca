/*
 * Base activity that gives the USB screens a shared title string, two plain dialogs and a set of
 * result hooks. Subclasses override the empty return hooks to pass task results back to whatever
 * started them. Background tasks call showMonitorMessage to show progress dialogs on the UI
 * thread. Each overload skips the dialog once its task is cancelled.
 */
package com.hp.yetirepairapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.widget.TextView;

import com.hp.yetirepairapp.onsite.R;

// 
// Base Activity with the callbacks and dialogs used by the USB tasks
//
public class BaseActivity extends Activity
{	
	/**
	 * Resolved once, when the class is initialised, through ResourceStrings, so the global context
	 * must already exist by the time any activity subclass loads.
	 */
	public static final String messageDialogTitle = ResourceStrings.getString(R.string.message_dialog);
	
	protected void resetUi() {
	}
	
    /**
     * Empty hooks: the base class ignores every result, and only subclasses that override them
     * turn a result into an activity result.
     */
    public void returnPostcard(String postcard)
    {
    }    
    
    public void returnNewFingerprint(String result, String sn)
    {
    }
    
    protected void showMonitorMessage(String title, String message, String waitObject, BackgroundTask task) {
    	// The cancelled check keeps a dialog from opening for a task that has been cancelled;
    	// waitObject is passed through unchanged to DialogHelper.
    	if (task.isCancelled() == false) {
     	    DialogHelper.showMessage(BaseActivity.this, title, message, waitObject);
    	}
    }
    
    protected void showMonitorMessage(String title, String message, String waitObject, MonitorTask task) {
    	if (task.isCancelled() == false) {
    	    DialogHelper.showMessage(BaseActivity.this, title, message, waitObject);
    	}
    }
    
    protected void onTaskFinished() {
    }
    
    public void returnPostcardOnly(String postcard)
    {
    }
    
    protected void showMessageDialog(String title, String message) {
     	AlertDialog dialogMessage = new AlertDialog.Builder(BaseActivity.this).create();
        // Only the OK button closes the dialog, because touching outside it is ignored.
        dialogMessage.setCanceledOnTouchOutside(false);
 		dialogMessage.setTitle(title);
 		dialogMessage.setMessage(message);
 		// The listener does nothing, so pressing OK only dismisses the dialog.
 		dialogMessage.setButton(AlertDialog.BUTTON_NEUTRAL, ResourceStrings.getString(R.string.ok), new DialogInterface.OnClickListener() {
 			// Required abstract method
 			public void onClick(DialogInterface dialog, int which) {
 			}
 		});
 		dialogMessage.show();
    }
    
    protected void showHtmlDialog(String title, String message) {
        TextView messageText = new TextView(BaseActivity.this);
        // The message is parsed as HTML, and LinkMovementMethod makes any links in it clickable
        // inside the custom view.
        messageText.setText(Html.fromHtml(message));
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
        // Padding is given in raw pixels, while the text size below is 20 density-independent
        // pixels.
        messageText.setPadding(20, 20, 20, 20);
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
     	AlertDialog dialogMessage = new AlertDialog.Builder(BaseActivity.this).create();
        dialogMessage.setCanceledOnTouchOutside(false);
 		dialogMessage.setTitle(title);
 		dialogMessage.setView(messageText);
 		dialogMessage.setButton(AlertDialog.BUTTON_NEUTRAL, ResourceStrings.getString(R.string.ok), new DialogInterface.OnClickListener() {
 			// Required abstract method
 			public void onClick(DialogInterface dialog, int which) {
 			}
 		});
 		dialogMessage.show();
    }
    
    public void returnPostcardAndSn(String postcard, String sn)
    {
    }
    
    public void returnBizmodelFingerprint(String bizmodel, String finger) {
    }
    
    public void returnFingerprintSn(String fingerprint, String sn) {
    }
    
    public void returnFingerprintSnResult(String fingerprint, String sn) {
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
