/*
 * The Bluetooth LE state the MicrobitBle plugin shares between its calls (activity, main-looper
 * handler, scanner and scan callback, found devices, temp files, the GATT connection and the DFU
 * run) and the work around it: stopping a scan, closing the connection, deleting the temp files,
 * turning a hex into flash bytes (the board's own part of a universal hex), packing a Nordic DFU zip
 * and running MicrobitDfuService through the Nordic library, relaying its progress and outcome.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.IXVETEC.FruitsLoop.MicrobitDfuService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class MicrobitFlasher {
    private static final String TAG = "MicrobitFlasher";
    // Flash bytes are kept for addresses below 1 MB (the nRF52833 has 512 KB); UICR and other
    // addresses above are not program flash.
    private static final int FLASH_LIMIT = 0x100000;

    public Activity activity;
    public Handler handler;
    public BluetoothLeScanner scanner;
    public ScanCallback scanCallback;
    public boolean scanning;
    public Set<String> foundDevices = new HashSet<>();
    public File tempHexFile;
    public File dfuZipFile;
    public int flashCount;
    public int hardwareType;
    // The partial-flash connection, opened by PairedFlashTask.
    BluetoothGatt gatt;
    private DfuServiceController dfuController;
    private DfuProgressListener dfuListener;

    public MicrobitFlasher(Activity activity) {
        this.activity = activity;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * The part of a hex for one micro:bit: for a universal hex, the records outside any block and
     * those in blocks (record type 0x0A, board ID 0x9900/0x9901 for V1, higher for V2) of that
     * hardware type, without the block records themselves; any other hex is kept as it is.
     */
    static String boardHex(String hex, int hardwareType) {
        StringBuilder out = new StringBuilder();
        boolean keep = true;
        for (String line : hex.split("\\r?\\n")) {
            String record = line.trim();
            int type = record.startsWith(":") && record.length() >= 9
                ? Integer.parseInt(record.substring(7, 9), 16) : -1;
            if (type == 0x0A) {
                keep = (Integer.parseInt(record.substring(9, 13), 16) < 0x9903 ? 1 : 2) == hardwareType;
            } else if (type == 0x0B) {
                keep = true;
            } else if (type != 0x0C && (keep || type != 0x00 && type != 0x0D)) {
                out.append(record).append('\n');
            }
        }
        return out.toString();
    }

    /**
     * The flash bytes of a hex by address, 0xFF where it has none; span receives the lowest data
     * address and the highest plus one. Data records (0x00, and 0x0D as universal hex uses it) are
     * placed through the extended segment (0x02) and linear (0x04) address records.
     */
    static byte[] flashImage(String hex, int[] span) {
        byte[] flash = new byte[FLASH_LIMIT];
        Arrays.fill(flash, (byte) 0xFF);
        span[0] = FLASH_LIMIT;
        span[1] = 0;
        int upper = 0;
        for (String line : hex.split("\\r?\\n")) {
            String record = line.trim();
            if (!record.startsWith(":") || record.length() < 11) {
                continue;
            }
            int length = Integer.parseInt(record.substring(1, 3), 16);
            int offset = Integer.parseInt(record.substring(3, 7), 16);
            int type = Integer.parseInt(record.substring(7, 9), 16);
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) {
                data[i] = (byte) Integer.parseInt(record.substring(9 + 2 * i, 11 + 2 * i), 16);
            }
            if (type == 0x02 || type == 0x04) {
                int value = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
                upper = type == 0x04 ? value << 16 : value << 4;
            } else if ((type == 0x00 || type == 0x0D) && upper + offset >= 0
                    && upper + offset + length <= FLASH_LIMIT) {
                System.arraycopy(data, 0, flash, upper + offset, length);
                span[0] = Math.min(span[0], upper + offset);
                span[1] = Math.max(span[1], upper + offset + length);
            }
        }
        return flash;
    }

    /** The application image of a (board's) hex: its flash bytes from the lowest to the highest. */
    public static byte[] hexToBinary(String hexContent) {
        int[] span = new int[2];
        byte[] flash = flashImage(hexContent, span);
        if (span[1] <= span[0]) {
            throw new IllegalArgumentException("no data in hex");
        }
        return Arrays.copyOfRange(flash, span[0], span[1]);
    }

    /** Writes a Nordic DFU zip (manifest.json, application.bin, application.dat) to the cache. */
    public File createDfuZip(byte[] binary, byte[] initPacket) throws IOException {
        File zip = new File(activity.getCacheDir(), "microbit_dfu_" + System.currentTimeMillis() + ".zip");
        String manifest = "{\"manifest\":{\"application\":"
            + "{\"bin_file\":\"application.bin\",\"dat_file\":\"application.dat\"}}}";
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            out.write(manifest.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("application.bin"));
            out.write(binary);
            out.putNextEntry(new ZipEntry("application.dat"));
            out.write(initPacket);
            out.closeEntry();
        }
        return zip;
    }

    /**
     * Starts MicrobitDfuService on dfuZipFile for the device at address and relays the library's
     * progress as "ble_dfu_uploading", its completion as success, an abort or error as an error.
     */
    public void startDfu(String address, FlashListener listener) {
        dfuListener = new DfuProgressListenerAdapter() {
            @Override
            public void onProgressChanged(String deviceAddress, int percent, float speed,
                                          float avgSpeed, int currentPart, int partsTotal) {
                listener.onProgress(percent, "ble_dfu_uploading");
            }

            @Override
            public void onDfuCompleted(String deviceAddress) {
                endDfu();
                listener.onSuccess();
            }

            @Override
            public void onDfuAborted(String deviceAddress) {
                endDfu();
                listener.onError("ble_dfu_aborted");
            }

            @Override
            public void onError(String deviceAddress, int error, int errorType, String message) {
                endDfu();
                listener.onError("DFU failed: " + message);
            }
        };
        DfuServiceListenerHelper.registerProgressListener(activity, dfuListener, address);
        dfuController = new DfuServiceInitiator(address)
            .setKeepBond(true)
            .setZip(dfuZipFile.getAbsolutePath())
            .start(activity, MicrobitDfuService.class);
        Log.d(TAG, "DFU started for " + address);
    }

    private void endDfu() {
        DfuServiceListenerHelper.unregisterProgressListener(activity, dfuListener);
        dfuController = null;
        cleanupTempFiles();
    }

    public void stopScan() {
        if (scanning && scanner != null && scanCallback != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (SecurityException e) {
                Log.e(TAG, "stopScan: permission denied", e);
            }
        }
        scanning = false;
    }

    public void cancelDfu() {
        if (dfuController != null) {
            dfuController.abort();
        }
    }

    public void closeConnection() {
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (SecurityException e) {
                Log.e(TAG, "closeConnection: permission denied", e);
            }
            gatt = null;
        }
    }

    public void cleanupTempFiles() {
        for (File file : new File[] {tempHexFile, dfuZipFile}) {
            if (file != null && !file.delete()) {
                Log.w(TAG, "Could not delete " + file);
            }
        }
        tempHexFile = null;
        dfuZipFile = null;
    }
}
