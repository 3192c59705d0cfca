/*
 * Reads the values a USB test command needs from the printer, one at a time on a background
 * thread. Then, on the main thread, it passes them to the activity callback that matches the
 * command. An unknown command or an empty value shows a message and waits for OK, and the task
 * ends with false. The printer connection is closed however the reading ends. command and values
 * are written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards.
 */
package com.hp.yetirepairapp;

/**
 * Runs a USB test command on the claimed printer and hands its values to the activity through the
 * command's return* callback.
 */
class UsbCommandTask extends BackgroundTask {

	private final UsbPrinterManager printerManager;
	private String command;
	private String[] values;

	UsbCommandTask(BaseActivity activity, UsbPrinterManager printerManager) {
		super(activity);
		this.printerManager = printerManager;
	}

	// The values each command reads, in the order its callback takes them; "sn" is the serial
	// number, every other one a printer resource. null for an unknown command.
	private static String[] valuesOf(String command) {
		switch (command) {
			// postcard and postcardOnly read the same value and differ only in the callback they
			// reach.
			case "postcard":
			case "postcardOnly":
				return new String[] {"postcard"};
			case "postcardAndSn":
				return new String[] {"postcard", "sn"};
			case "newFingerprint":
				return new String[] {"newFingerprint", "sn"};
			case "bizmodelFingerprint":
				return new String[] {"bizmodel", "fingerprint"};
			case "fingerprintSn":
			case "fingerprintSnResult":
				return new String[] {"fingerprint", "sn"};
			default:
				return null;
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		command = params[0];
		try {
			String[] names = valuesOf(command);
			if (names == null) {
				publishAndWait(BaseActivity.messageDialogTitle, "Unknown USB test: " + command);
				return false;
			}
			// The array is sized to the names, so index i matches the callback's argument order.
			values = new String[names.length];
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals("sn")) {
					values[i] = printerManager.getSerial();
				}
				else {
					// Each value is one GET of /usb/<name>, answered as <name>value</name>
					String response = printerManager.readResponse(HttpRequestBuilder.buildGetRequest("/usb/" + names[i]).getBytes(), 100);
					values[i] = HttpRequestBuilder.parseNthValue(response, "<" + names[i] + ">", 1);
				}
				// parseNthValue gives an empty string when the tag is missing, so that case and a
				// null both stop here.
				if (values[i] == null || values[i].isEmpty()) {
					publishAndWait(BaseActivity.messageDialogTitle, "The printer gave no " + names[i]);
					return false;
				}
			}
			return true;
		}
		catch (InterruptedException ex) {
			// An interrupt while waiting for OK ends the task with false and no further message.
			return false;
		}
		finally {
			printerManager.closeConnection();
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// On false no callback runs, but the call to super still tells the activity that the task
		// ended.
		if (result) {
			// Every command that valuesOf accepts has a case here, so a true result always reaches
			// a callback.
			switch (command) {
				case "postcard": activity.returnPostcard(values[0]); break;
				case "postcardOnly": activity.returnPostcardOnly(values[0]); break;
				case "postcardAndSn": activity.returnPostcardAndSn(values[0], values[1]); break;
				case "newFingerprint": activity.returnNewFingerprint(values[0], values[1]); break;
				case "bizmodelFingerprint": activity.returnBizmodelFingerprint(values[0], values[1]); break;
				case "fingerprintSn": activity.returnFingerprintSn(values[0], values[1]); break;
				case "fingerprintSnResult": activity.returnFingerprintSnResult(values[0], values[1]); break;
			}
		}
		super.onPostExecute(result);
	}
}
