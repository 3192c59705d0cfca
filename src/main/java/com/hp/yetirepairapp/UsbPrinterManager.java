/*
 * Finds a USB printer, asks the user for access, claims its interface and runs a USB command task
 * against it. It also gives direct write and read calls through a UsbPrinterConnection. The normal
 * order is findPrinter, then requestPermission. The system answers through permissionReceiver,
 * which calls claimDevice and then startTask. The selectInterface method covers the find-and-claim
 * steps without the permission request. The device, interface, connection and printer fields are
 * shared by these steps, and attachDevice is where they are replaced or cleared.
 */
package com.hp.yetirepairapp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class UsbPrinterManager {

	private UsbManager usbManager;
	private UsbDevice device;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private int interfaceIndex;	
	private UsbPrinterConnection printer;
	/**
	 * Passed to claimInterface; true makes Android disconnect any kernel driver holding the
	 * interface.
	 */
	private boolean forceClaim;
	private boolean verbose;
	/**
	 * Filled only by selectInterface, and only when verbose is true.
	 */
	private String log;

	private BaseActivity activity;
	private String testCommand; 
	
	private PendingIntent permissionIntent;
	private IntentFilter receiverFilter;
	private UsbCommandTask usbTask;

	public UsbPrinterManager(BaseActivity activity, String testCommand) {
		
		// Members
		this.usbManager = null;
		this.device = null;
		this.connection = null;
		this.usbInterface = null;
		this.interfaceIndex = 0;
		this.forceClaim = true;
		this.verbose = false;
		this.log = "";
		
		this.activity = activity;
		this.testCommand = testCommand;
		
		// Access permission
		usbManager = (UsbManager)activity.getSystemService(Context.USB_SERVICE);
		
		// Choose the pending intent flags by Android version
		int sdkVersion = android.os.Build.VERSION.SDK_INT;
		Log.i("AndroidVersionTag", "Version: " + sdkVersion);
		
		// Android 12 and 12L get FLAG_UPDATE_CURRENT; every other version passes no flags.
		if (sdkVersion == android.os.Build.VERSION_CODES.S || sdkVersion == android.os.Build.VERSION_CODES.S_V2) {
			Log.i("AndroidVersionTag", "in Version: " + sdkVersion);
			permissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else { 
			permissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(ACTION_USB_PERMISSION), 0);
		}
		
		receiverFilter = new IntentFilter();
        receiverFilter.addAction(ACTION_USB_PERMISSION);
        receiverFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The receiver is registered on the activity as soon as the manager is built, so it hears
        // both permission results and detach events.
        this.activity.registerReceiver(permissionReceiver, receiverFilter);
	}
	
	// Find the printer interface: mode 1 is the USB printer class,
	// mode 2 the vendor-specific interface
	private UsbInterface findInterface(UsbDevice device, int mode) {
		// Returns the first interface that matches the mode and records its position in
		// interfaceIndex. Mode 1 needs printer class, subclass 1 and protocol 1, 2 or 3; mode 2
		// needs vendor-specific class, subclass 4 and protocol 1. Any other mode, or no match,
		// gives null.
		int count = device.getInterfaceCount();
		for (int i = 0; i < count; i++) {
			UsbInterface iface = device.getInterface(i);
			
			if (mode == 1) {
				if ((device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) && (device.getInterface(i).getInterfaceSubclass() == 1) &&
					(device.getInterface(i).getInterfaceProtocol() == 2 || (device.getInterface(i).getInterfaceProtocol() == 3) || (device.getInterface(i).getInterfaceProtocol() == 1))) {
					interfaceIndex = i;
					return iface;
				}
			}
			else if (mode == 2) {
				if ((device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) && (device.getInterface(i).getInterfaceSubclass() == 0x4) && (device.getInterface(i).getInterfaceProtocol() == 0x1)) {
					interfaceIndex = i;
					return iface;
				}
			} 
		}
		
		return null;
	}
	
	private boolean attachDevice(UsbDevice device, UsbInterface intf) {
		
		// Any open connection is released and closed first, so a later claimDevice always opens a
		// fresh one.
		if (connection != null) {
			if (usbInterface != null) {
				connection.releaseInterface(usbInterface);
				usbInterface = null;
			}
			connection.close();
			connection = null;
			this.device = null;
		}
		
		// Passing nulls, as the detach handler does, leaves everything cleared and returns false.
		if (device == null || intf == null) {
			return false;
		}
		
		this.device = device;
		usbInterface = intf;
		// The connection field is always null here, since it was either null already or cleared
		// above. The printer gets its real connection later through setConnection, after
		// claimDevice.
		printer = new UsbPrinterConnection(connection, usbInterface, interfaceIndex, device.getProductId());
		
		return true;
	}

	
	// Start the background USB task on the claimed interface
	private void startTask() {
		try {
			usbTask = new UsbCommandTask(activity, this);
			// The connection must be set before resetPrinter, because the printer was built
			// without one.
			printer.setConnection(connection);
			printer.resetPrinter();
			usbTask.execute(testCommand);
		}
		catch (Exception ex) {
			activity.showMessageDialog(activity.messageDialogTitle, "USB Task thread error \n>> " + ex.getMessage() + " <<");
		}
	}
	
	private static final String ACTION_USB_PERMISSION = "com.hp.quorra.CONNECT_USB_PERMISSION";
	BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				// Locks the receiver object itself, so permission results are handled one at a
				// time.
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							// Access permission granted
							if (claimDevice() == true) {
								// Call this method to set up device communications
								startTask();
							}
							else {
								activity.showMessageDialog(activity.messageDialogTitle, "USB Connection Unsuccessful");
							}
						}
					}
					else {
						if (device != null) {
							activity.showMessageDialog(activity.messageDialogTitle, "Permission Denied");
						}
					}			
				}
			}
			else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				String deviceName = ((UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)).getDeviceName();
				if (device != null && device.equals(deviceName)) {
					attachDevice(null, null);			
				}
			}
		}
	};
	
	/**
	 * Runs the find-and-claim steps for one interface mode. It returns a log of the outcome when
	 * verbose is true, otherwise an empty string.
	 */
	public String selectInterface(int mode, boolean verbose) {
		this.verbose = verbose;
		log = "";
		
		// Open device and set up endpoints within the printer
		boolean connected = findPrinter(mode);
		if (connected == true) {
			if (claimDevice() == true) {
				// After a successful claim, the printer is given the new connection so that the
				// read and write calls can use it.
				printer.setConnection(connection);
				if (this.verbose == true) {
					log += "QuorraUSBModule.java - selectInterface(): Connection to device on interface type: " + mode + " was successful\n";
				}
			}
			else {
				if (this.verbose == true) {
					log += "QuorraUSBModule.java - selectInterface(): Connection to device on interface type: " + mode + " failed\n";
				}
			} 
		}
		else {
			if (this.verbose == true) {
				log += "QuorraUSBModule.java - selectInterface(): The printer interface " + mode + " was not found in this printer\n"; 
			}
		}
		
		return log;
	}
	
	
	
	public String readResponse(byte[] outBytes, int timeout) throws InterruptedException {
		return printer.readResponse(outBytes, timeout);
	}
	
	public void closeConnection() {
        if (connection != null) {
            connection.close();
        }
    }
	
	public void writeData(byte[] data) {
		printer.writeData(data);
	}
	
	/**
	 * Tries each attached device in the order the device map gives them. Each attachDevice call
	 * closes any earlier connection, and the loop stops at the first device that has a matching
	 * interface.
	 */
	public boolean findPrinter(int mode) {
		// Attach the first device that exposes an interface of the given mode
		boolean found = false;			
		
		if (usbManager.getDeviceList().isEmpty() == false) {
			for (UsbDevice currentDevice : usbManager.getDeviceList().values()) {
				UsbInterface iface = findInterface(currentDevice, mode);
				if (attachDevice(currentDevice, iface)) {
					break;
				}
			}
			
			// The result comes from whether an interface is still held after the loop, not from a
			// per-device flag.
			if (usbInterface != null) {
				found = true;
			}
		}

		return found;
	}
	
	public String readRaw(byte[] outBytes, int timeout) throws InterruptedException {
		return printer.readRaw(outBytes, timeout);
	}
	
	public boolean claimDevice() {
    	// Opens the device chosen by findPrinter, which needs permission granted first. If the
    	// claim fails, the connection is closed and false is returned.
    	connection = usbManager.openDevice(device);
    	
    	if (connection != null) {
    		if (connection.claimInterface(usbInterface, forceClaim)) {
    			return true;
    		}
    		else {
    			connection.close();
    		}
    	}
    	
    	return false;
	}
	
	// Request a permission with a permission intent broadcast for creation
    public void requestPermission() {
    	// The answer arrives later through permissionReceiver, not as a return value.
    	usbManager.requestPermission(device, permissionIntent);
    }
    
    public int getProductId() {
		return printer.getProductId();
	}
    
    public String getSerial() {
    	return printer.getSerial();
    }
}
