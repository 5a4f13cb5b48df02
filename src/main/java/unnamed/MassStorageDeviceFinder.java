/*
 * Lists the USB mass-storage devices of a UsbDevice: one per interface of class 8 (mass storage),
 * subclass 6 (SCSI transparent command set), protocol 80 (bulk-only transport) that has a bulk IN
 * and a bulk OUT endpoint.
 */
package unnamed;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.IXVETEC.FruitsLoop.plugins.MassStorageDevice;

import java.util.ArrayList;

/**
 * findDevices walks the device's interfaces in order, skips any whose class, subclass or protocol
 * differs, and looks through the endpoints of the rest for bulk ones; each interface that yields
 * both directions becomes one MassStorageDevice built with the same system UsbManager, so a device
 * with no such interface gives an empty list.
 */
public final class MassStorageDeviceFinder {
    private MassStorageDeviceFinder() {}

    public static ArrayList<MassStorageDevice> findDevices(UsbDevice device, Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ArrayList<MassStorageDevice> devices = new ArrayList<>();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_MASS_STORAGE
                    || usbInterface.getInterfaceSubclass() != 6 || usbInterface.getInterfaceProtocol() != 80) {
                continue;
            }
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    // Any bulk endpoint that is not IN counts as OUT; if several bulk endpoints
                    // share a direction, the last one seen is kept.
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
            }
            // An interface lacking either bulk direction is left out without failing the search.
            if (in != null && out != null) {
                devices.add(new MassStorageDevice(usbManager, device, usbInterface, in, out));
            }
        }
        return devices;
    }
}
