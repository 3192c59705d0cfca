/*
 * Walks the app from launch to a USB test result, printing each step as a line prefixed "[app]".
 * It loops over sign-in screens, because a sign-in can end by starting the sign-in screen again.
 * It stops early when a sign-in leads nowhere. On the main screen it can plug in a printer and set
 * the permission dialog's answer from system properties, then runs one USB test through Host.
 * Toasts and dialogs are printed once each, tracked by identity in two fields.
 */
package host;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Toast;

import com.hp.yetirepairapp.LoginStratusActivity;
import com.hp.yetirepairapp.MainActivity;
import com.hp.yetirepairapp.YetiActivity;
import com.hp.yetirepairapp.onsite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Printer;
import stubs.UsbPermissionDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (see README): launches it as Android does and goes on as a user would, through
 * the sign-in to a USB test, printing what each screen shows. Options: -Dusb.test=COMMAND picks
 * the USB test, -Dprinter=granted|denied|none the printer and the answer to the access request.
 */
@RunWith(HostRunner.class)
public class StartApp {

    /**
     * These fields hold the last toast and the last dialog already printed, so sayWhatShows never
     * prints the same one twice.
     */
    private Toast toastShown;
    private AlertDialog dialogShown;

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Activity screen = Host.launch();
        // A technician without a tenant gets an account created and the sign-in screen started
        // again, so the loop can go round more than once.
        while (screen instanceof LoginStratusActivity) {
            LoginStratusActivity signIn = (LoginStratusActivity) screen;
            say("Sign-in screen \"" + signIn.getSupportActionBar().getTitle() + "\": the WebView loads "
                    + shadowOf(Host.webView(signIn)).getLastLoadedUrl());
            say("The technician signs in; the page redirects to " + Host.signIn(signIn));
            sayWhatShows();
            Intent next = shadowOf(signIn).getNextStartedActivity();
            // No next screen means the sign-in stayed open, for example after an account error.
            if (next == null) {
                return;
            }
            // The class named by the intent's component is built, so a restarted sign-in screen
            // takes another turn of the loop.
            screen = Host.start((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
        }
        MainActivity main = (MainActivity) screen;
        say("Main screen \"" + main.getTitle() + "\" lists the USB tests: "
                + String.join(", ", main.getResources().getStringArray(R.array.usb_test_labels)));
        String printer = System.getProperty("printer", "granted");
        if (!printer.equals("none")) {
            Printer.plugIn(main);
            say("A printer is plugged in: serial number " + Printer.serial + ", " + Printer.values);
        }
        // Only "denied" refuses access; "none" plugs in no printer and leaves the grant on.
        UsbPermissionDialog.grant = !printer.equals("denied");
        YetiActivity yeti = Host.runUsbTest(main, System.getProperty("usb.test", "postcard"));
        say("USB test screen \"" + yeti.getTitle() + "\" "
                + (yeti.isFinishing() ? "hands back " + shadowOf(yeti).getResultIntent().getExtras() : "stays open"));
        sayWhatShows();
    }

    private void sayWhatShows() {
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toastShown) {
            toastShown = ShadowToast.getLatestToast();
            say("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != dialogShown) {
            dialogShown = dialog;
            // Newlines become commas so that each dialog prints as one line.
            say("Dialog \"" + shadowOf(dialog).getTitle() + "\": " + shadowOf(dialog).getMessage().toString().trim().replace("\n", ", "));
        }
    }

    private static void say(String line) {
        System.out.println("[app] " + line);
    }
}
