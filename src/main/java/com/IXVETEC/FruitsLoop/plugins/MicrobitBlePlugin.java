/*
 * Exposes Bluetooth LE operations to a Capacitor web layer: permission requests, adapter checks,
 * device scanning and firmware flashing by address. Every operation goes through one
 * MicrobitFlasher created in load, whose activity, handler, scanner, scan callback and temp-file
 * fields are shared across calls. Results reach the web side as deviceFound, scanComplete,
 * scanError and flashProgress events raised by anonymous FlashListener instances, while a flash
 * call is held open until its listener resolves or rejects it. Flashing writes the hex to a cache
 * file, checks the bond state, pairs if needed, then runs a flash task on the handler, with a DFU
 * path as fallback.
 */
package com.IXVETEC.FruitsLoop.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import unnamed.BondStateReceiver;
import unnamed.BondTimeoutTask;
import androidx.core.content.ContextCompat;
import unnamed.FlashErrorConsumer;
import unnamed.FlashListener;
import unnamed.MicrobitFlasher;
import unnamed.PairedFlashTask;
import unnamed.ScanResultCallback;
import unnamed.ScanTimeoutTask;
import unnamed.StringBuilderUtil;

/**
 * The two aliases are requested separately: API 31 and later need the runtime scan and connect
 * permissions, while older versions need fine location before a BLE scan can see devices.
 */
@CapacitorPlugin(
    name = "MicrobitBle",
    permissions = {
        @Permission(alias = "bluetooth", strings = {
            "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT"
        }),
        @Permission(alias = "location", strings = {
            "android.permission.ACCESS_FINE_LOCATION"
        })
    }
)
public class MicrobitBlePlugin extends Plugin {
    private static final String TAG = "MicrobitBlePlugin";

    // Created in load, so every plugin method assumes it is non-null and reads its activity and
    // handler directly.
    private MicrobitFlasher flasher;
    // Holds the keep-alive flash call so the listener callbacks can settle it later; a flash
    // request that comes while it is held is refused.
    private PluginCall pendingFlashCall;

    @Override
    public void load() {
        flasher = new MicrobitFlasher(getActivity());
    }

    @Override
    public void handleOnDestroy() {
        if (flasher != null) {
            flasher.stopScan();
            flasher.cancelDfu();
            flasher.closeConnection();
            flasher.cleanupTempFiles();
        }
    }

    // -----------------------------------------------------------------------------------------
    // Permissions
    // -----------------------------------------------------------------------------------------

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // The third argument must match a @PermissionCallback method name exactly, because
        // Capacitor finds the callback by that string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissionForAlias("bluetooth", call, "permissionCallback");
        } else {
            requestPermissionForAlias("location", call, "locationPermissionCallback");
        }
    }

    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        // Resolves with granted true or false and never rejects, so a denial must be handled by
        // the caller checking the flag.
        boolean granted = getPermissionState("bluetooth") == PermissionState.GRANTED;
        Log.d(TAG, "Permission callback (API 31+): granted=" + granted);
        JSObject ret = new JSObject();
        ret.put("granted", granted);
        call.resolve(ret);
    }

    @PermissionCallback
    private void locationPermissionCallback(PluginCall call) {
        boolean granted = getPermissionState("location") == PermissionState.GRANTED;
        Log.d(TAG, "Permission callback (API <31): granted=" + granted);
        JSObject ret = new JSObject();
        ret.put("granted", granted);
        call.resolve(ret);
    }

    // -----------------------------------------------------------------------------------------
    // Bluetooth availability
    // -----------------------------------------------------------------------------------------

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        // Reports one of two reasons: "no-bluetooth" when there is no manager or adapter,
        // "bluetooth-disabled" when the adapter is off.
        BluetoothManager manager = (BluetoothManager) flasher.activity
            .getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null || manager.getAdapter() == null) {
            ret.put("available", false);
            ret.put("reason", "no-bluetooth");
            call.resolve(ret);
            return;
        }
        BluetoothAdapter adapter = manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            ret.put("available", false);
            ret.put("reason", "bluetooth-disabled");
            call.resolve(ret);
            return;
        }
        ret.put("available", true);
        call.resolve(ret);
    }

    // -----------------------------------------------------------------------------------------
    // Scanning
    // -----------------------------------------------------------------------------------------

    @PluginMethod
    public void startScan(PluginCall call) {
        // Only the scan-related callbacks emit events; the DFU, progress and success callbacks are
        // no-ops because a scan never reaches them.
        FlashListener listener = new FlashListener() {
            @Override
            public void onDeviceFound(String name, String address) {
                JSObject ret = new JSObject();
                ret.put("name", name);
                ret.put("address", address);
                notifyListeners("deviceFound", ret);
            }

            @Override
            public void onDfuRequired(String address, String hexContent) {}

            @Override
            public void onScanComplete() {
                notifyListeners("scanComplete", new JSObject());
            }

            @Override
            public void onError(String message) {
                JSObject ret = new JSObject();
                ret.put("error", message);
                notifyListeners("scanError", ret);
            }

            @Override
            public void onProgress(int percent, String message) {}
            @Override
            public void onSuccess() {}
        };
        // A scan already running is stopped first, so its callback cannot keep reporting alongside
        // the new one.
        if (flasher.scanning) {
            flasher.stopScan();
        }
        // The found-device collection is emptied before each scan.
        flasher.foundDevices.clear();
        BluetoothManager manager = (BluetoothManager) flasher.activity
            .getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            listener.onError("Bluetooth not available");
        } else {
            BluetoothAdapter adapter = manager.getAdapter();
            if (adapter != null && adapter.isEnabled()) {
                BluetoothLeScanner scanner;
                try {
                    // The chained assignment stores the scanner on the flasher as well as locally,
                    // and obtaining it can throw SecurityException when the connect or scan
                    // permission is missing.
                    scanner = flasher.scanner = adapter.getBluetoothLeScanner();
                } catch (SecurityException e) {
                    listener.onError("Bluetooth permission denied");
                    // Resolves and returns here so the call is not resolved a second time at the
                    // end of the method.
                    call.resolve();
                    return;
                }
                if (scanner == null) {
                    listener.onError("BLE scanner not available");
                } else {
                    flasher.scanCallback = new ScanResultCallback(flasher, listener);
                    ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                    try {
                        // Passing null filters means every advertising device reaches
                        // ScanResultCallback, which gets the listener so it can raise deviceFound.
                        flasher.scanner.startScan(null, settings, flasher.scanCallback);
                        flasher.scanning = true;
                        Log.d("MicrobitBle", "BLE scan started");
                    } catch (SecurityException e) {
                        listener.onError("Bluetooth permission denied");
                        call.resolve();
                        return;
                    }
                    // Stop the scan after 10 seconds
                    flasher.handler.postDelayed(new ScanTimeoutTask(10, flasher, listener), 10000L);
                }
            } else {
                listener.onError("Bluetooth is disabled");
            }
        }
        // The call always resolves at once with no data; scan failures arrive only as scanError
        // events, and devices arrive later as deviceFound events.
        call.resolve();
    }

    @PluginMethod
    public void stopScan(PluginCall call) {
        flasher.stopScan();
        call.resolve();
    }

    // -----------------------------------------------------------------------------------------
    // Flash
    // -----------------------------------------------------------------------------------------

    @PluginMethod
    public void flash(PluginCall call) {
        String address = call.getString("address");
        String hexData = call.getString("hexData");
        if (address == null || hexData == null) {
            call.reject("address and hexData are required");
            return;
        }

        // One flash at a time: the flasher's connection and temp files belong to the running flash,
        // whose outcome settles its own call.
        if (pendingFlashCall != null) {
            call.reject("ble_flash_in_progress");
            return;
        }
        // Set before any check below, so that early failures reported through listener.onError
        // still reject this call.
        pendingFlashCall = call;
        call.setKeepAlive(true); // Keep call alive for progress events

        FlashListener listener = new FlashListener() {
            @Override
            public void onProgress(int percent, String message) {
                JSObject ret = new JSObject();
                ret.put("percent", percent);
                ret.put("message", message);
                notifyListeners("flashProgress", ret);
            }

            @Override
            public void onDeviceFound(String name, String address) {}

            @Override
            public void onScanComplete() {}

            @Override
            public void onError(String message) {
                StringBuilderUtil.logConcat("Flash error: ", message, TAG);
                // The null check and the reset after settling make sure the call is settled only
                // once; later success or error callbacks are ignored.
                if (pendingFlashCall != null) {
                    pendingFlashCall.reject(message);
                    pendingFlashCall = null;
                }
            }

            @Override
            public void onSuccess() {
                Log.d(TAG, "Flash success!");
                if (pendingFlashCall != null) {
                    JSObject ret = new JSObject();
                    ret.put("success", true);
                    pendingFlashCall.resolve(ret);
                    pendingFlashCall = null;
                }
            }

            @Override
            public void onDfuRequired(String address, String hexContent) {
                Log.d(TAG, "Falling back to Nordic DFU");
                // Emit uploading progress
                JSObject progress = new JSObject();
                progress.put("percent", 0);
                progress.put("message", "ble_dfu_uploading");
                notifyListeners("flashProgress", progress);

                Log.d("MicrobitBle", "Starting Nordic DFU for " + address);
                onProgress(0, "ble_dfu_preparing");
                // The "dfu" channel is created before the DFU starts; creating a channel whose ID
                // already exists does not add a second channel.
                NotificationChannel channel =
                    new NotificationChannel("dfu", "DFU Service", NotificationManager.IMPORTANCE_LOW);
                NotificationManager notificationManager =
                    flasher.activity.getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
                try {
                    byte[] binary = MicrobitFlasher.hexToBinary(hexContent);
                    Log.d("MicrobitBle", "Application binary: " + binary.length + " bytes");
                    int length = binary.length;
                    // 56-byte init packet: name, flag at 12, little-endian binary size at 16
                    byte[] initPacket = new byte[56];
                    byte[] appName = "microbit_app".getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(appName, 0, initPacket, 0, appName.length);
                    initPacket[12] = 1;
                    // The binary length is written low byte first, so a length of 0x00012345 is
                    // stored as 45, 23, 01, 00 in bytes 16 to 19.
                    initPacket[16] = (byte) (length & 0xff);
                    initPacket[17] = (byte) (length >> 8 & 0xff);
                    initPacket[18] = (byte) (length >> 16 & 0xff);
                    initPacket[19] = (byte) (length >> 24 & 0xff);
                    flasher.dfuZipFile = flasher.createDfuZip(binary, initPacket);
                    Log.d("MicrobitBle", "DFU ZIP: " + flasher.dfuZipFile.getAbsolutePath()
                        + " (" + flasher.dfuZipFile.length() + " bytes)");
                    onProgress(0, "ble_dfu_uploading");
                    // Passes this same listener, so DFU progress, success and errors surface
                    // through the same flashProgress events and the same pending call.
                    flasher.startDfu(address, this);
                } catch (Exception e) {
                    Log.e("MicrobitBle", "DFU preparation failed", e);
                    flasher.cancelDfu();
                    flasher.cleanupTempFiles();
                    onError("DFU failed: " + e.getMessage());
                }
            }
        };

        Activity activity = flasher.activity;
        // Incremented for every request that passes argument validation, even if a later check
        // fails.
        flasher.flashCount++;

        // Universal hex block records (type 0x0A): 0x9900 marks V1, 0x9903/0x9904 mark V2
        String[] lines = hexData.split("\\r?\\n");
        boolean hasV2Block = false;
        boolean hasV1Block = false;
        for (String line : lines) {
            String record = line.trim();
            if (record.startsWith(":") && record.length() >= 13) {
                try {
                    // Uses the Intel HEX record layout: after ':' come two length, four address
                    // and two record-type digits, so characters 7 to 9 hold the type and 9 to 13
                    // the first two data bytes. Malformed records are skipped by the empty catch.
                    if (Integer.parseInt(record.substring(7, 9), 16) == 0x0A) {
                        int blockType = Integer.parseInt(record.substring(9, 13), 16);
                        if (blockType == 0x9900) {
                            hasV1Block = true;
                        }
                        if (blockType == 0x9903 || blockType == 0x9904) {
                            hasV2Block = true;
                        }
                    }
                } catch (Exception ignored) {}
            }
        }
        // A file with no 0x0A block records, or any V2 block, is treated as type 2; only a file
        // with a V1 block and no V2 block yields 1. For example, a hex whose only block record is
        // 0x9900 gives hasV1Block true, hasV2Block false, so hardwareType is 1.
        flasher.hardwareType = hasV2Block || !hasV1Block ? 2 : 1;
        Log.d("MicrobitBle", "Detected micro:bit hardwareType=" + flasher.hardwareType);

        int sdkInt = Build.VERSION.SDK_INT;
        // A result other than PERMISSION_GRANTED means not granted; below API 31 this check is
        // skipped and no connect permission is required.
        if (sdkInt >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            listener.onError("ble_permission_required");
            return;
        }

        try {
            // The file name carries the current time in milliseconds, and the File is kept on the
            // flasher so cleanupTempFiles can delete it later.
            flasher.tempHexFile = new File(activity.getCacheDir(),
                "microbit_ble_" + System.currentTimeMillis() + ".hex");
            try (FileOutputStream stream = new FileOutputStream(flasher.tempHexFile)) {
                stream.write(hexData.getBytes(StandardCharsets.UTF_8));
                stream.flush();
            }
            Log.d("MicrobitBle", "Temp hex file: " + flasher.tempHexFile.getAbsolutePath()
                + " (" + flasher.tempHexFile.length() + " bytes)");
        } catch (Exception e) {
            listener.onError("Failed to write temp hex file: " + e.getMessage());
            return;
        }

        listener.onProgress(0, "ble_checking_pairing");
        PairedFlashTask flashTask = new PairedFlashTask(flasher, address, listener);
        FlashErrorConsumer errorConsumer = new FlashErrorConsumer(flasher, listener);
        Handler handler = flasher.handler;
        BluetoothAdapter adapter =
            ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        BondStateReceiver receiver;
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            int bondState = device.getBondState();
            Log.d("MicrobitBle", "Bond state for " + address + ": " + bondState);
            // An already bonded device skips pairing entirely and the flash task runs on the
            // handler.
            if (bondState == BluetoothDevice.BOND_BONDED) {
                Log.d("MicrobitBle", "Already bonded, proceeding to flash");
                handler.post(flashTask);
                return;
            }
            // A one-element array gives the receiver and the timeout task one shared, mutable flag
            // marking that pairing is in progress.
            boolean[] bonding = {true};
            receiver = new BondStateReceiver(flasher, bonding, address, flashTask, errorConsumer);
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // The flag-taking registerReceiver overload is used from API 33; older versions use
            // the two-argument form.
            if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                activity.registerReceiver(receiver, filter);
            }
            // Give up on pairing after 30 seconds
            handler.postDelayed(new BondTimeoutTask(flasher, bonding, receiver, errorConsumer, 5), 30000L);
            Log.d("MicrobitBle", "Starting createBond() for " + address);
            // When createBond starts pairing, the method returns and the outcome is left to the
            // receiver or the timeout task.
            if (device.createBond()) {
                return;
            }
            // Reached only when createBond returns false: the flag is cleared, the receiver
            // unregistered and the pairing failure reported.
            bonding[0] = false;
        } catch (SecurityException e) {
            // A SecurityException anywhere in the bond steps is reported as a missing permission,
            // through the same consumer as pairing errors.
            errorConsumer.accept("ble_permission_required");
            return;
        }
        try {
            // Any exception from unregistering is swallowed, so the pairing failure below is
            // always reported.
            activity.unregisterReceiver(receiver);
        } catch (Exception ignored) {}
        try {
            errorConsumer.accept("ble_pairing_failed");
        } catch (SecurityException e) {
            // If reporting the pairing failure throws SecurityException, a missing-permission
            // error is reported instead.
            errorConsumer.accept("ble_permission_required");
        }
    }
}
