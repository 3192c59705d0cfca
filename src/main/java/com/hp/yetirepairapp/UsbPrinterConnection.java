package com.hp.yetirepairapp;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Owns the bulk I/O with one printer interface. The connection is supplied later through
 * setConnection, and every transfer needs it set.
 */
public class UsbPrinterConnection {
	
	// The bulk endpoints are determined by scanning the interface when the printer connects
	
    // Transfer timeouts in milliseconds and read/write limits
	private static int writeTimeout = 0;
    /**
     * Bulk writes use a timeout of 0, which waits without limit; each read gives up after 10 s.
     */
    private static int readTimeout = 10000; // 10s
    /**
     * With the 100 ms sleep per attempt, the first wait loop sleeps at least 500 × 100 ms = 50 s
     * before giving up if every read returns 0.
     */
    private static int maxEmptyReads = 500;
    public static int chunkSize = 8*1024;   // 8KB
    private static int readBufferSize = 16*1024;  // 16K
    /**
     * The last read loop starts at 1, so 30 gives 29 further reads.
     */
    private static int maxReadRounds = 30;
    // Recipient "interface" in a control request's type (USB 2.0, 9.3.1); UsbConstants has no such constant
    private static final int USB_RECIP_INTERFACE = 0x01;
	
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private int productId;
	
	private final UsbEndpoint outEndpoint;
	private final UsbEndpoint inEndpoint;
	
	public UsbPrinterConnection(UsbDeviceConnection connection, UsbInterface usbInterface, int interfaceIndex, int productId) {
		this.connection = connection;
		this.usbInterface = usbInterface;
		this.productId = productId;
		
		UsbEndpoint outEndpointFound = null;
		UsbEndpoint inEndpointFound = null;
		
		// If the interface has several bulk endpoints in one direction, the last one wins. With
		// none, that endpoint stays null.
		for (int i = 0; i < this.usbInterface.getEndpointCount(); i++) {
			UsbEndpoint ep = this.usbInterface.getEndpoint(i);
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
					outEndpointFound = ep;
				}
				else {
					inEndpointFound = ep;
				}
			}
		}
		
		outEndpoint = outEndpointFound;
		inEndpoint = inEndpointFound;		
	}

	public int getProductId() {
		return productId;
	}
	
    /**
     * Sends outBytes, waits timeout ms, then collects everything the printer returns. The result
     * drops spaces, semicolons and every character outside printable ASCII, including line breaks.
     * Bytes are decoded with the platform default charset.
     */
    public String readResponse(byte[] outBytes, int timeout) throws InterruptedException {
    	int maxBytes = readBufferSize;
    	byte[] inbuff = new byte[maxBytes];
    	ByteArrayOutputStream rawDataStream = new ByteArrayOutputStream();
    	
    	writeData(outBytes);

		try {
			Thread.sleep(timeout);
		} catch (InterruptedException ex) {
			throw new InterruptedException(ex.getMessage());
		}

    	// Poll until data arrives or the maximum number of reads is reached
    	int returnBytes;
    	int emptyReads = 0;

    	// Only a 0 result keeps polling; data or a -1 result ends the wait.
    	do
    	{
            returnBytes =  connection.bulkTransfer(inEndpoint, inbuff, maxBytes, readTimeout);
            
            // Check to see we received a response (and not an empty byte array)
            if (returnBytes != 0 && returnBytes != -1) {
            	rawDataStream.write(inbuff, 0, returnBytes);
            }
            
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				throw new InterruptedException(ex.getMessage());
			}

            emptyReads++;
    	}
        while (returnBytes == 0 && emptyReads < maxEmptyReads);
        
        // Keep reading until an empty read, then read a fixed number of further rounds
        int roundCount = 0;
        int readCount = 0;
        
        // This loop ends on a read that brings no data: 0, or -1 when it times out.
        do
        {
        	 readCount =  connection.bulkTransfer(inEndpoint, inbuff, maxBytes, readTimeout);
        	 // Check to see we received a response (and not an empty byte array)
             if (readCount != 0 && readCount != -1) {
             	rawDataStream.write(inbuff, 0, readCount);
             }

        } while (readCount > 0);
          
        // These reads catch data that arrives after a quiet moment. When nothing comes, each waits
        // out readTimeout, up to 29 × 10 s in all.
        for (roundCount = 1; roundCount < maxReadRounds; roundCount++) {
	        readCount =  connection.bulkTransfer(inEndpoint, inbuff, maxBytes, readTimeout);
      	 	// Check to see we received a response (and not an empty byte array)
	        if (readCount != 0 && readCount != -1) {
	        	rawDataStream.write(inbuff, 0, readCount);
	        }  	
    	}
        
        // Convert the byte stream to a string and remove spaces, semicolons
        // and non-printable characters
        return new String(rawDataStream.toByteArray())
        		       .replace(" ", "")
        		       .replace(";", "")
        		       .replaceAll("[^\\p{Print}]", "");
    }
    
	public void setConnection(UsbDeviceConnection connection) {
		this.connection = connection;
	}
	
	/**
	 * Writes data in chunkSize pieces. Example: 20000 bytes go as [0,8192), [8192,16384), then the
	 * last 3616 bytes; exactly 8192 bytes go in one call. Transfer results are not checked, and
	 * only exceptions inside the chunk loop are caught.
	 */
	public void writeData(byte[] data) {
		
		// Check to see if there are less than chunkSize bytes in the buffer - if so
		// write them in one shot, otherwise split them into chunkSize chunks
		if (data.length > chunkSize) {
			int chunkEnd = chunkSize;
			int chunkStart = 0;
			do {
				try {
					connection.bulkTransfer(outEndpoint, Arrays.copyOfRange(data, chunkStart, chunkEnd), chunkEnd - chunkStart, writeTimeout);
				} catch (Exception ex) {}
				
				chunkStart = chunkEnd;
				chunkEnd += chunkSize;	
				
			} while (chunkEnd < data.length);
			
			// Check if the final chunk needs to be written
			if (chunkStart < data.length) {
				connection.bulkTransfer(outEndpoint, Arrays.copyOfRange(data, chunkStart, data.length), data.length - chunkStart, writeTimeout);
			}
		}
		else {
			connection.bulkTransfer(outEndpoint, data, data.length, writeTimeout);
		}	
	}
	
	public String getSerial() {
		return connection.getSerial();
	}
	
    /**
     * Same read sequence as readResponse, but returns the text unfiltered.
     */
    public String readRaw(byte[] outBytes, int timeout) throws InterruptedException {
    	int maxBytes = readBufferSize;
    	byte[] inbuff = new byte[maxBytes];
    	ByteArrayOutputStream rawDataStream = new ByteArrayOutputStream();
    	
    	writeData(outBytes);
    	
		try {
			Thread.sleep(timeout);
		} catch (InterruptedException ex) {
			throw new InterruptedException(ex.getMessage());
		}

    	// Poll until data arrives or the maximum number of reads is reached
    	int returnBytes;
    	int emptyReads = 0;

    	do
    	{
            returnBytes =  connection.bulkTransfer(inEndpoint, inbuff, maxBytes, readTimeout);
            
            // Check to see we received a response (and not an empty byte array)
            if (returnBytes != 0 && returnBytes != -1) {
            	rawDataStream.write(inbuff, 0, returnBytes);
            }
            
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				throw new InterruptedException(ex.getMessage());
			}

            emptyReads++;
    	}
        while (returnBytes == 0 && emptyReads < maxEmptyReads);
        
        // Keep reading until an empty read, then read a fixed number of further rounds
        int roundCount = 0;
        int readCount = 0;
        
        do
        {
        	 readCount =  connection.bulkTransfer(inEndpoint, inbuff, maxBytes, readTimeout);
        	 // Check to see we received a response (and not an empty byte array)
             if (readCount != 0 && readCount != -1) {
             	rawDataStream.write(inbuff, 0, readCount);
             }

        } while (readCount > 0);
          
        for (roundCount = 1; roundCount < maxReadRounds; roundCount++) {
	        readCount =  connection.bulkTransfer(inEndpoint, inbuff, maxBytes, readTimeout);
      	 	// Check to see we received a response (and not an empty byte array)
	        if (readCount != 0 && readCount != -1) {
	        	rawDataStream.write(inbuff, 0, readCount);
	        }  	
    	}
        
        return new String(rawDataStream.toByteArray());
    }

    /**
     * The connection must be set first. Every other product id is left untouched.
     */
    public void resetPrinter() {

		// Warm reset for the Quorra printer
		if (productId == 0xA517) {
			connection.controlTransfer(UsbConstants.USB_DIR_OUT|USB_RECIP_INTERFACE, 0x0B, 1, 0, null, 0, 0);
		}
	}
}
