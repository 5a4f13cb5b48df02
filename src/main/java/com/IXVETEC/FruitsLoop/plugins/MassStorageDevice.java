// Placeholder for issue 3: filled there.
package com.IXVETEC.FruitsLoop.plugins;

import android.hardware.usb.UsbDevice;

import java.io.IOException;
import java.util.ArrayList;

import unnamed.Partition;

public class MassStorageDevice {
    public UsbDevice getDevice() {
        throw new UnsupportedOperationException("issue 3");
    }

    public void init() throws IOException {
        throw new UnsupportedOperationException("issue 3");
    }

    public void close() {
        throw new UnsupportedOperationException("issue 3");
    }

    public ArrayList<Partition> getPartitions() {
        throw new UnsupportedOperationException("issue 3");
    }
}
