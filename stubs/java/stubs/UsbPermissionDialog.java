/*
 * Answers at once with no dialog and records no grant, so hasPermission stays unchanged, unlike
 * after a real grant.
 */
package stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for the system's USB permission dialog, which Robolectric lacks: it answers
 * requestPermission as the user would, granting or denying as the setting grant says, by sending
 * the app's PendingIntent with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED.
 */
@Implements(UsbManager.class)
public class UsbPermissionDialog extends ShadowUsbManager {

    public static boolean grant = true;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant);
        try {
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
