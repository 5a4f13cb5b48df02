/*
 * Stand-in part of the Android host (Robolectric): the phone's USB host port. Devices attached
 * here appear in UsbManager's device list; their transfers go to a Gadget, the device stand-in's
 * own code; USB permission is granted or refused as the user chose when attaching.
 */
package stubs;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.Map;

public final class UsbHost {

    /** A device stand-in's side of the wire. Each returns the bytes moved, or -1 for a failed transfer. */
    public interface Gadget {
        int bulk(UsbEndpoint endpoint, byte[] buffer, int offset, int length);

        default int control(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
            return -1;
        }
    }

    static final Map<String, Gadget> GADGETS = new HashMap<>();
    static final Map<String, Boolean> GRANTS = new HashMap<>();
    private static int next = 1;

    private UsbHost() {
    }

    public static UsbEndpoint bulkEndpoint(int address, int maxPacketSize) {
        return new UsbEndpoint(address, 2, maxPacketSize, 0);
    }

    public static UsbInterface usbInterface(int id, int cls, int subclass, int protocol, UsbEndpoint... endpoints) {
        UsbInterface i = new UsbInterface(id, 0, null, cls, subclass, protocol);
        i.setEndpoints(endpoints);
        return i;
    }

    /** Plugs in a device with these ids and interfaces; grant answers its permission request. */
    public static UsbDevice attach(int vendorId, int productId, String product, boolean grant, Gadget gadget,
                                   UsbInterface... interfaces) {
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(interfaces);
        String name = "/dev/bus/usb/001/" + String.format("%03d", next++);
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "stub", product, "1.0",
            new UsbConfiguration[] {config}, "0000", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                @Override
                public String getSerial(String packageName) {
                    return "0000";
                }
            });
        GADGETS.put(name, gadget);
        GRANTS.put(name, grant);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(usb).addOrUpdateUsbDevice(device, false);
        return device;
    }
}
