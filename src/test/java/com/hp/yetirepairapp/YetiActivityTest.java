/*
 * Drives the app under Robolectric through its main list and the YetiActivity USB tests, with the
 * stub printer plugged into the USB manager and a permission answer set for each test. Each test
 * starts MainActivity fresh, and the USB tests call Printer.plugIn first, which resets all of the
 * printer's static state. They then check the result Intent extras, the text of the latest alert
 * dialog, or the printer's counters and claimed interface. Background work is awaited by sleeping
 * or by Host.idleUntil with a condition on those static fields.
 */
package com.hp.yetirepairapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;

import host.Host;
import host.HostRunner;
import stubs.Printer;
import stubs.UsbPermissionDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class YetiActivityTest {

    private MainActivity main;

    @Before
    public void openTheMainScreen() {
        // grant is static and deniedAccessIsSaid sets it to false, so each test sets it back
        // before the app can ask for permission.
        UsbPermissionDialog.grant = true;
        main = Host.start(MainActivity.class, null);
    }

    /**
     * Reads only the most recently shown dialog, so a test that shows several dialogs sees only
     * the last one.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void theMainScreenListsTheUsbTests() {
        // The list is taken as the content view's first child, so the cast fails if the layout
        // puts anything else there.
        ListView tests = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(7, tests.getCount());
        assertEquals("Postcard and serial number", tests.getItemAtPosition(2));
    }

    @Test
    public void withoutAPrinterItSaysSo() {
        // No printer is plugged in here, and the next assertion shows that processName becomes the
        // title.
        YetiActivity yeti = Host.start(YetiActivity.class, new Intent().putExtra("test", "postcard").putExtra("processName", "Postcard"));
        assertEquals("Postcard", yeti.getTitle().toString());
        assertEquals("No USB printer connected", dialogMessage());
    }

    // Each command hands back the printer's values under the resource-string keys
    @Test
    public void eachUsbTestHandsBackThePrintersValues() throws Exception {
        Printer.plugIn(main);
        String postcard = Printer.values.get("postcard"), fingerprint = Printer.values.get("fingerprint");
        // Each row is a command name followed by pairs of key and expected value. postcardAndSn
        // has five entries, so it must hand back (5 - 1) / 2 = 2 extras.
        Object[][] cases = {
                {"postcard", "postcard", postcard}, {"postcardOnly", "postcard", postcard},
                {"postcardAndSn", "postcard", postcard, "sn", Printer.serial},
                {"bizmodelFingerprint", "bizmodel", "TRADITIONAL", "fingerprint", fingerprint},
                {"fingerprintSn", "fingerprint", fingerprint, "sn", Printer.serial},
                {"fingerprintSnResult", "fingerprint", fingerprint, "sn", Printer.serial}};
        for (Object[] test : cases) {
            YetiActivity yeti = Host.runUsbTest(main, (String) test[0]);
            assertEquals(Activity.RESULT_OK, shadowOf(yeti).getResultCode());
            Bundle values = shadowOf(yeti).getResultIntent().getExtras();
            assertEquals(test[0] + " hands back", (test.length - 1) / 2, values.size());
            for (int i = 1; i < test.length; i += 2) {
                assertEquals(test[0] + " hands back " + test[i], test[i + 1], values.getString((String) test[i]));
            }
            assertTrue(Printer.closed);
        }
        // newFingerprint replaces the printer's fingerprint, so the returned value differs from
        // the one read before the loop and equals the one now in values.
        Bundle renewed = shadowOf(Host.runUsbTest(main, "newFingerprint")).getResultIntent().getExtras();
        assertNotEquals(fingerprint, renewed.getString("new_fingerprint"));
        assertEquals(Printer.values.get("fingerprint"), renewed.getString("new_fingerprint"));
        assertEquals(Printer.serial, renewed.getString("sn"));
        // Seven runs (the six cases plus newFingerprint) give seven warm resets, which is one per
        // run.
        assertEquals(7, Printer.warmResets);
    }

    @Test
    public void theMainScreenShowsWhatComesBack() throws Exception {
        Printer.plugIn(main);
        Host.runUsbTest(main, "postcardAndSn");
        // Each value is shown as name, colon, value and newline, with postcard first and then sn.
        assertEquals("postcard: " + Printer.values.get("postcard") + "\nsn: " + Printer.serial + "\n", dialogMessage());
    }

    @Test
    public void deniedAccessIsSaid() throws Exception {
        Printer.plugIn(main);
        // This is set after plugIn, so the stub's permission answer for this run is a denial.
        UsbPermissionDialog.grant = false;
        YetiActivity yeti = Host.runUsbTest(main, "postcard");
        assertFalse(yeti.isFinishing());
        assertEquals("Permission Denied", dialogMessage());
        assertNull(Printer.claimed);
    }

    // A value the printer lacks is said by a message whose OK releases the waiting task
    @Test
    public void aMissingValueIsSaidAndOkReleasesTheTask() throws Exception {
        Printer.plugIn(main);
        Printer.values.remove("bizmodel");
        YetiActivity yeti = Host.runUsbTest(main, "bizmodelFingerprint");
        assertEquals("The printer gave no bizmodel", dialogMessage());
        // The pause gives the task time to close the connection if it were not held; closed being
        // still false shows that it waits on the open message.
        Thread.sleep(100);
        assertFalse(Printer.closed);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.idleUntil(() -> Printer.closed);
        assertFalse(yeti.isFinishing());
    }

    @Test
    public void pullingThePrinterOutLetsItGo() throws Exception {
        Printer.plugIn(main);
        Printer.values.remove("bizmodel");
        Host.runUsbTest(main, "bizmodelFingerprint");
        // The screen stays open with the interface claimed after the message
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.idleUntil(() -> Printer.closed);
        // After the close, the printer-class interface is still recorded as claimed, because the
        // stub's close only sets a flag.
        assertEquals(UsbConstants.USB_CLASS_PRINTER, Printer.claimed.getInterfaceClass());
        Printer.pullOut(main);
        // The detach broadcast must lead the app to release the interface, which clears claimed.
        Host.idleUntil(() -> Printer.claimed == null);
    }

    @Test
    public void anExceptionWhileStartingIsSaidWithItsMessage() {
        // With no USB service the start fails, and the dialog must show the exception text after
        // the fixed prefix.
        ShadowServiceManager.setServiceAvailability(Context.USB_SERVICE, false);
        Host.start(YetiActivity.class, new Intent().putExtra("test", "postcard").putExtra("processName", "Postcard"));
        assertTrue(dialogMessage().startsWith("USB test error \n>> "));
        assertTrue(dialogMessage().contains("usbManager"));
    }
}
