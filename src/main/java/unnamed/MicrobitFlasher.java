// Placeholder for issue 5: filled there.
package unnamed;

import android.app.Activity;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public class MicrobitFlasher {
    public Activity activity;
    public Handler handler;
    public BluetoothLeScanner scanner;
    public ScanCallback scanCallback;
    public boolean scanning;
    public Set<String> foundDevices;
    public File tempHexFile;
    public File dfuZipFile;
    public int flashCount;
    public int hardwareType;

    public MicrobitFlasher(Activity activity) {
        this.activity = activity;
    }

    public static byte[] hexToBinary(String hexContent) {
        throw new UnsupportedOperationException("issue 5");
    }

    public File createDfuZip(byte[] binary, byte[] initPacket) throws IOException {
        throw new UnsupportedOperationException("issue 5");
    }

    public void startDfu(String address, FlashListener listener) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void stopScan() {
        throw new UnsupportedOperationException("issue 5");
    }

    public void cancelDfu() {
        throw new UnsupportedOperationException("issue 5");
    }

    public void closeConnection() {
        throw new UnsupportedOperationException("issue 5");
    }

    public void cleanupTempFiles() {
        throw new UnsupportedOperationException("issue 5");
    }
}
