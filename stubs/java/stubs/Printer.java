/*
 * Acts as the printer by replacing UsbDeviceConnection calls, and keeps its state in static fields
 * that plugIn resets and the tests read directly.
 */
package stubs;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a USB printer, as the shadow of the connection that the app opens to it. It has a
 * printer-class interface (7/1/2) and a vendor-specific one (0xFF/4/1), each with a bulk IN and
 * a bulk OUT endpoint. It answers each HTTP GET of /usb/NAME with its value NAME from its own state,
 * as NAME-tagged XML; /usb/newFingerprint makes a new fingerprint and keeps it; any other resource
 * gets 404. An IN read with nothing to send returns -1 at once, as a real read does when it times out.
 */
@Implements(UsbDeviceConnection.class)
public class Printer extends ShadowUsbDeviceConnection {

    /** The model that takes a warm reset */
    public static final int PRODUCT_ID = 0xA517;

    public static final Map<String, String> values = new HashMap<>();
    public static String serial;
    public static UsbDevice device;
    /** The interface claimed and not released, or null */
    public static UsbInterface claimed;
    public static int warmResets;
    public static boolean closed;
    /** The length of each OUT transfer */
    public static final List<Integer> writes = new ArrayList<>();
    private static String received = "";
    private static byte[] answer = new byte[0];

    /** Plugs a printer with new state into the device's USB port. */
    public static UsbDevice plugIn(Context context) {
        values.clear();
        values.put("postcard", newValue());
        values.put("fingerprint", newValue());
        values.put("bizmodel", "TRADITIONAL");
        serial = newValue().substring(0, 10).toUpperCase();
        claimed = null;
        warmResets = 0;
        closed = false;
        writes.clear();
        received = "";
        answer = new byte[0];
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0xC0, 50);
        configuration.setInterfaces(new Parcelable[] {withEndpoints(new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)),
                withEndpoints(new UsbInterface(1, 0, "vendor", UsbConstants.USB_CLASS_VENDOR_SPEC, 4, 1))});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x03F0, PRODUCT_ID, 0, 0, 0, "Stand-in", "Printer", "1.0",
                new UsbConfiguration[] {configuration}, serial, false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
        return device;
    }

    /** Pulls the printer out: the system forgets it and tells the apps. */
    public static void pullOut(Context context) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private static UsbInterface withEndpoints(UsbInterface usbInterface) {
        usbInterface.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        return usbInterface;
    }

    private static String newValue() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // An OUT transfer takes request bytes; an IN transfer gives what the last request's answer has left
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        synchronized (Printer.class) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                writes.add(length);
                received += new String(buffer, 0, length);
                if (received.contains("\r\n\r\n")) {
                    answer = answer(received.split(" ")[1]).getBytes();
                    received = "";
                }
                return length;
            }
            if (answer.length == 0) {
                return -1;
            }
            int count = Math.min(length, answer.length);
            System.arraycopy(answer, 0, buffer, 0, count);
            answer = Arrays.copyOfRange(answer, count, answer.length);
            return count;
        }
    }

    private static String answer(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.equals("/usb/newFingerprint")) {
            values.put("fingerprint", newValue());
            return httpAnswer("200 OK", "<" + name + ">" + values.get("fingerprint") + "</" + name + ">");
        }
        if (path.startsWith("/usb/") && values.containsKey(name)) {
            return httpAnswer("200 OK", "<" + name + ">" + values.get(name) + "</" + name + ">");
        }
        return httpAnswer("404 Not Found", "<error>no resource " + path + "</error>");
    }

    private static String httpAnswer(String status, String body) {
        return "HTTP/1.1 " + status + "\r\nContent-Type: text/xml\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
    }

    @Implementation
    protected String getSerial() {
        return serial;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        claimed = usbInterface;
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        claimed = null;
        return true;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    // Takes the warm reset (request 0x0B)
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        if (request == 0x0B) {
            warmResets++;
        }
        return length;
    }
}
