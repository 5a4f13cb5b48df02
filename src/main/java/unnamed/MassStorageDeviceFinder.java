// Placeholder for issue 3: filled there.
package unnamed;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.IXVETEC.FruitsLoop.plugins.MassStorageDevice;

import java.util.ArrayList;

public final class MassStorageDeviceFinder {
    private MassStorageDeviceFinder() {}

    public static ArrayList<MassStorageDevice> findDevices(UsbDevice device, Context context) {
        throw new UnsupportedOperationException("issue 3");
    }
}
