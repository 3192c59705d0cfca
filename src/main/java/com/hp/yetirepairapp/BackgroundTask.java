/*
 * A base AsyncTask that reports to a BaseActivity. Its background work can show a titled message
 * and then block until that message's OK button is pressed. When the task ends, onPostExecute
 * tells the activity.
 */
package com.hp.yetirepairapp;

import android.os.AsyncTask;

/**
 * A task run with a String command that reports to its activity, like MonitorTask.
 */
abstract class BackgroundTask extends AsyncTask<String, String, Boolean> {

	protected BaseActivity activity;

	BackgroundTask(BaseActivity activity) {
		this.activity = activity;
	}

	// Shows the message on the UI thread and blocks until the dialog's OK releases the monitor
	protected void publishAndWait(String title, String message) throws InterruptedException {
		publishProgress(title, message);
		// wait releases the lock while blocked; the OK handler notifies on the same string
		// literal.
		synchronized ("monitor") {
			"monitor".wait();
		}
	}

	@Override
	protected void onProgressUpdate(String... parameters) {
		// Expects a title then a message, as publishAndWait sends them.
		activity.showMonitorMessage(parameters[0], parameters[1], "monitor", BackgroundTask.this);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Subclasses that override this must call it, or the activity is never told that the task
		// ended.
		activity.onTaskFinished();
	}
}
