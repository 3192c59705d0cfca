/*
 * Exercises the USB parts against the Printer device from stubs: parseNthValue on its own,
 * UsbPrinterConnection's chunked writes and the way it filters the response, and the interface
 * that UsbPrinterManager.findPrinter picks in each mode. The connection tests start MainActivity,
 * plug the printer in and open interface 0 directly. Printer records every write and serves its
 * values map.
 */
package com.hp.yetirepairapp;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

import host.Host;
import host.HostRunner;
import stubs.Printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
public class UsbPartsTest {

    @Test
    public void parseNthValueTakesTheNthMatchUpToTheNextTag() {
        String raw = "ab:<v>7</v><v>9</v>";
        // The match index starts at 1, and the value runs from the tag to the next tag. A missing
        // tag, an index past the last match or an index of 0 all give an empty string.
        assertEquals("7", HttpRequestBuilder.parseNthValue(raw, "<v>", 1));
        assertEquals("9", HttpRequestBuilder.parseNthValue(raw, "<v>", 2));
        assertEquals("", HttpRequestBuilder.parseNthValue(raw, "<v>", 3));
        assertEquals("", HttpRequestBuilder.parseNthValue(raw, "<w>", 1));
        assertEquals("", HttpRequestBuilder.parseNthValue(raw, "<v>", 0));
        assertEquals("7", HttpRequestBuilder.parseNthValue("<v>7</v>", "<v>", 1));
    }

    private static UsbPrinterConnection plugInAndConnect() {
        MainActivity main = Host.start(MainActivity.class, null);
        Printer.plugIn(main);
        UsbManager usb = (UsbManager) main.getSystemService(Context.USB_SERVICE);
        return new UsbPrinterConnection(usb.openDevice(Printer.device), Printer.device.getInterface(0), 0, Printer.PRODUCT_ID);
    }

    // A request padded to the given length, which the printer answers only once all of it arrives
    private static byte[] request(int length) {
        String head = "GET /usb/postcard HTTP/1.1\r\nX-Pad: ";
        // The padding makes the request exactly length bytes: head, padding, then 4 bytes for the
        // two CRLFs.
        char[] pad = new char[length - head.length() - 4];
        Arrays.fill(pad, 'a');
        return (head + new String(pad) + "\r\n\r\n").getBytes();
    }

    @Test
    public void writeDataSendsAtMost8KbAPiece() throws Exception {
        UsbPrinterConnection printer = plugInAndConnect();
        // Each row gives the request length, then the expected piece sizes. For example, 20000
        // bytes go as 8192, 8192 and 3616.
        int[][] cases = {{100, 100}, {8192, 8192}, {16384, 8192, 8192}, {20000, 8192, 8192, 3616}};
        for (int[] test : cases) {
            // The record is cleared so it lists only this request's pieces.
            Printer.writes.clear();
            String response = printer.readResponse(request(test[0]), 0);
            assertEquals(Arrays.toString(Arrays.copyOfRange(test, 1, test.length)), Printer.writes.toString());
            assertTrue(response.endsWith("<postcard>" + Printer.values.get("postcard") + "</postcard>"));
        }
    }

    @Test
    public void readResponseDropsSpacesSemicolonsAndWhatIsNotPrintableAscii() throws Exception {
        UsbPrinterConnection printer = plugInAndConnect();
        // The value mixes a semicolon, a space, a tab and a non-ASCII letter, so only the three
        // plain letters should survive.
        Printer.values.put("postcard", "a; b\t\u00e9c");
        String response = printer.readResponse(request(100), 0);
        // Spaces and line breaks are dropped from the status line and headers too, which joins
        // them together.
        assertTrue(response.startsWith("HTTP/1.1200OKContent-Type:text/xmlContent-Length:"));
        assertTrue(response.endsWith("<postcard>abc</postcard>"));
    }

    @Test
    public void findPrinterTakesThePrinterClassInMode1AndTheVendorInterfaceInMode2() {
        MainActivity main = Host.start(MainActivity.class, null);
        Printer.plugIn(main);
        UsbPrinterManager manager = new UsbPrinterManager(main, "postcard");
        // Mode 1 claims the printer-class interface, mode 2 the vendor-specific one, and mode 3
        // finds nothing.
        assertTrue(manager.findPrinter(1) && manager.claimDevice());
        assertEquals(UsbConstants.USB_CLASS_PRINTER, Printer.claimed.getInterfaceClass());
        assertTrue(manager.findPrinter(2) && manager.claimDevice());
        assertEquals(UsbConstants.USB_CLASS_VENDOR_SPEC, Printer.claimed.getInterfaceClass());
        assertFalse(manager.findPrinter(3));
    }
}
