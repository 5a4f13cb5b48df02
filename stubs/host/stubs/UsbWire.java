/*
 * Stand-in part of the Android host (Robolectric): a USB device connection whose transfers reach
 * the device stand-in's Gadget instead of a kernel driver.
 */
package stubs;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Routes transfers to the Gadget that connect registered for the connection; after close, claims
 * and releases return false and transfers throw.
 */
@Implements(UsbDeviceConnection.class)
public class UsbWire {

    private static final Map<UsbDeviceConnection, UsbHost.Gadget> WIRES =
        Collections.synchronizedMap(new IdentityHashMap<>());

    @RealObject
    private UsbDeviceConnection real;

    static void connect(UsbDeviceConnection c, UsbHost.Gadget gadget) {
        WIRES.put(c, gadget);
    }

    private UsbHost.Gadget gadget() {
        UsbHost.Gadget g = WIRES.get(real);
        if (g == null) throw new IllegalStateException("connection closed");
        return g;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return WIRES.containsKey(real);
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return WIRES.containsKey(real);
    }

    @Implementation
    protected void close() {
        WIRES.remove(real);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        // The timeout is ignored here, unlike Android, which passes it on to the kernel transfer.
        return gadget().bulk(endpoint, buffer, offset, length);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
                                  int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset,
                                  int length, int timeout) {
        return gadget().control(requestType, request, value, index, buffer, offset, length);
    }
}
