/*
 * Activity that starts a USB printer test named in its launch intent and returns the outcome to
 * its caller. On creation it reads "test" and "processName" from the intent extras. It then finds
 * a printer-class interface and requests USB permission; the task itself starts later, when
 * permission is granted. Each return hook packs its values into a result intent under keys taken
 * from string resources, sets RESULT_OK and finishes the activity.
 */
package com.hp.yetirepairapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.hp.yetirepairapp.onsite.R;

// 
// Runs the USB test and hands its results back to the calling activity
//
public class YetiActivity extends BaseActivity
{	
    public enum CustomerType {
		TRADITIONAL, LOYAL, STEMCELL, UNKNOWN
	}
    
	private UsbPrinterManager printerConnector;
	
	private void runUsbTest(String test)
	{
		try {
			// A new manager is built for each test, and its constructor registers the permission
			// and detach receiver on this activity.
			printerConnector = new UsbPrinterManager(this, test);
			
			// Mode 1 searches for the standard USB printer class interface.
			if (printerConnector.findPrinter(1) == true) {
				Log.i("USB Log Tag", "runUSBTest(): A connected printer was found");
				// Only the permission request happens here; the manager's receiver claims the
				// device and runs the test once access is granted.
				printerConnector.requestPermission();
			}
			else {
				Log.i("USB Log Tag", "runUSBTest(): No connected printer was found");
				showMessageDialog(messageDialogTitle, "No USB printer connected");
			}
		}
		catch (Exception ex) {
			// Only the top stack frame and the exception class are logged, and the message is
			// shown to the user in a dialog.
			Log.e("USB Log Tag", "runUSBTest(): " + ex.getStackTrace()[0] + " ; " + ex.getClass() + " ; ");
			showMessageDialog(messageDialogTitle, ResourceStrings.getString(R.string.usb_test_error) + " \n>> " + ex.getMessage() + " <<");
		}	
	}
	
	@Override
	protected void resetUi() {
	}
	
    @Override
    public void returnPostcard(String postcard)
    {
    	// Finishing right after setResult delivers the postcard to the calling activity.
    	Intent resultIntent = new Intent();
		resultIntent.putExtra(ResourceStrings.getString(R.string.postcard), postcard);
		setResult(RESULT_OK, resultIntent);
		finish();
    }    
    
    @Override
    public void returnNewFingerprint(String result, String sn)
    {
    	Intent resultIntent = new Intent();
		resultIntent.putExtra(ResourceStrings.getString(R.string.new_fingerprint), result);
		// The serial number is added under its own resource key alongside the result.
		resultIntent.putExtra(ResourceStrings.getString(R.string.sn), sn);
		setResult(RESULT_OK, resultIntent);
		finish();
    }
    
    @Override
    public void returnPostcardOnly(String postcard)
    {
		Intent resultIntent = new Intent();
		resultIntent.putExtra(ResourceStrings.getString(R.string.postcard), postcard);
		setResult(RESULT_OK, resultIntent);
		finish();
    }
    
    @Override
    public void returnPostcardAndSn(String postcard, String sn)
    {
		Intent resultIntent = new Intent();
		resultIntent.putExtra(ResourceStrings.getString(R.string.postcard), postcard);
		resultIntent.putExtra(ResourceStrings.getString(R.string.sn), sn);
		setResult(RESULT_OK, resultIntent);
		finish();
    }
    
    @Override
    public void returnBizmodelFingerprint(String bizmodel, String finger)
    {
    	Intent resultIntent = new Intent();
		resultIntent.putExtra(ResourceStrings.getString(R.string.bizmodel), bizmodel);
		resultIntent.putExtra(ResourceStrings.getString(R.string.fingerprint), finger);
		setResult(RESULT_OK, resultIntent);
		finish();
    }
    
    @Override
    public void returnFingerprintSn(String result, String sn) 
    {
    	Intent resultIntent = new Intent();
		resultIntent.putExtra(ResourceStrings.getString(R.string.fingerprint), result);
		resultIntent.putExtra(ResourceStrings.getString(R.string.sn), sn);
		setResult(RESULT_OK, resultIntent);
		finish();	
    }
    
    @Override
    public void returnFingerprintSnResult(String result, String sn) 
    {
    	Intent resultIntent = new Intent();
		resultIntent.putExtra(ResourceStrings.getString(R.string.fingerprint), result);
		resultIntent.putExtra(ResourceStrings.getString(R.string.sn), sn);
		setResult(RESULT_OK, resultIntent);
		finish();	
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the intent that started this Activity and extract parameters
		Intent intent = getIntent(); 
		Bundle parameters = intent.getExtras();
		// The launch intent must carry extras, because getExtras is dereferenced without a check.
		String test = parameters.getString("test");
		setTitle(parameters.getString("processName"));
		
		// Runs after the title is set, so any error dialog appears over this activity.
		runUsbTest(test);
	}
}
