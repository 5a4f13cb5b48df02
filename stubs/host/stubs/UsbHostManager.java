/*
 * Stand-in part of the Android host (Robolectric): UsbManager over the devices attached to
 * UsbHost; opening one gives a connection wired to its Gadget, and a permission request is
 * answered as the user chose.
 */
package stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class UsbHostManager extends ShadowUsbManager {

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbHost.Gadget gadget = UsbHost.GADGETS.get(device.getDeviceName());
        if (gadget == null || !hasPermission(device)) return null;
        UsbDeviceConnection c = new UsbDeviceConnection(device);
        UsbWire.connect(c, gadget);
        return c;
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        boolean granted = Boolean.TRUE.equals(UsbHost.GRANTS.get(device.getDeviceName()));
        if (granted) grantPermission(device);
        Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        try {
            pi.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
