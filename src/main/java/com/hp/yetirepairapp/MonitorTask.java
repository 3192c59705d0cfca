/*
 * Base background task that shows its progress as dialogs on the activity and reports completion
 * back to it. A subclass sets activity, overrides doInBackground and calls publishAndWait. That
 * pushes a title and message to onProgressUpdate on the UI thread, then blocks the worker on the
 * shared "monitor" string.
 */
package com.hp.yetirepairapp;

import android.os.AsyncTask;

import com.hp.yetirepairapp.onsite.R;

import tasks.TaskParams;

class MonitorTask extends AsyncTask<TaskParams, String, Boolean> {

	public static final String messageDialogTitle = ResourceStrings.getString(R.string.message_dialog);

	/**
	 * Must be assigned before the task runs, because the cancel, progress and finish callbacks all
	 * call it.
	 */
	protected BaseActivity activity;
	
	@Override
	protected void onCancelled(Boolean result) {
		activity.showMonitorMessage(messageDialogTitle, ResourceStrings.getString(R.string.async_task_canceled), "monitor", MonitorTask.this);
	}
	
	@Override
	protected Boolean doInBackground(TaskParams... params) {
		throw new AbstractMethodError();
	}
    
    // Shows the message on the UI thread and blocks until the dialog releases the monitor
    protected void publishAndWait(String title, String message) throws InterruptedException {
    	publishProgress(title, message);
    	// String literals are interned, so this lock is the same object as the "monitor" passed as
    	// waitObject in onProgressUpdate.
    	synchronized("monitor") {
    		"monitor".wait();
    	}
    }
    
	@Override
	protected void onProgressUpdate(String... parameters) {
		activity.showMonitorMessage(parameters[0], parameters[1], "monitor", MonitorTask.this);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		activity.onTaskFinished();
	}
}
