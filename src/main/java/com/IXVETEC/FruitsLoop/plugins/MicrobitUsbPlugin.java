/*
 * Exposes two Capacitor plugin calls to JavaScript: one reads board details from a USB
 * mass-storage device, and one writes a hex file onto it. Each call finds the device whose vendor
 * and product IDs match the constants, obtaining USB permission first if needed. The blocking work
 * then runs on a new thread. That work always goes through withInitializedDevice, which
 * initialises the device with one retry, runs the operation on the first partition's FAT root
 * directory and always closes the device afterwards. During a write, progress percentages are
 * posted to the main looper and emitted as "usbFlashProgress" events.
 */
package com.IXVETEC.FruitsLoop.plugins;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.BootSector;
import unnamed.ClusterAllocator;
import unnamed.ClusterWriter;
import unnamed.CollectionUtil;
import unnamed.DapLog;
import unnamed.DirectoryEntry;
import unnamed.DirectoryEntryData;
import unnamed.EntryInputStream;
import unnamed.EntryOutputStream;
import unnamed.ErrorReporter;
import unnamed.FatDirectory;
import unnamed.FatFileSystem;
import unnamed.FileEntry;
import unnamed.FileSystem;
import unnamed.MassStorageDeviceFinder;
import unnamed.MiscUtil;
import unnamed.Partition;
import unnamed.ShortName;
import unnamed.StringUtil;
import unnamed.TextUtil;

@CapacitorPlugin(name = "MicrobitUsb")
public class MicrobitUsbPlugin extends Plugin {

    /**
     * Used both as the IntentFilter action and as the broadcast action, so the permission result
     * comes back to the receiver registered in requestUsbPermission.
     */
    private static final String ACTION_USB_PERMISSION = "com.IXVETEC.FruitsLoop.MICROBIT_USB_PERMISSION";
    private static final String TAG = "MicrobitUsb";
    /**
     * Both findMicrobitDevice and findMicrobitUsbDevice require a device to match this vendor ID
     * and MICROBIT_DAPLINK_PRODUCT_ID together.
     */
    private static final int MICROBIT_VENDOR_ID = 0x0D28;
    private static final int MICROBIT_DAPLINK_PRODUCT_ID = 0x0204;
    /**
     * writeHexToDevice writes in slices of this size (16384 bytes) and emits a progress event
     * after each slice.
     */
    private static final int WRITE_CHUNK_SIZE = 16 * 1024;

    /**
     * Immutable result of readBoardInfoNow. Its boardId is empty when the details file is missing
     * or holds no ID, and its version is "v1", "v2" or "unknown".
     */
    public static class BoardInfo {
        final String boardId;
        final String version;

        public BoardInfo(String boardId, String version) {
            this.boardId = boardId;
            this.version = version;
        }
    }

    public static class UsbInitException extends Exception {

        /**
         * A null message is replaced by a fixed default, so detect always has some text to put in
         * its "detail" field.
         */
        public UsbInitException(String message, Throwable cause) {
            super(message == null ? "USB init failed" : message, cause);
        }
    }

    /**
     * Bound to the main looper, so progress listeners are notified on the main thread even though
     * writes run on a worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Finds the device and runs deviceCallback once permission is held. The callback runs
     * immediately if permission is already granted, or later from the permission broadcast.
     * rejectOnFailure decides how failure is reported: flashHex passes true and gets a rejection,
     * while detect passes false and gets a resolved {found:false, reason} object.
     */
    private void withMicrobitPermission(final PluginCall pluginCall, final boolean rejectOnFailure, final DeviceCallback deviceCallback) {
        MassStorageDevice massStorageDevice = findMicrobitDevice();
        if (massStorageDevice == null) {
            Log.w(TAG, "withMicrobitPermission: micro:bit mass storage device not found");
            if (rejectOnFailure) {
                pluginCall.reject("micro:bit USB device not found", "no_device");
                return;
            } else {
                pluginCall.resolve(notFound("no_device"));
                return;
            }
        }
        UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        UsbDevice device = massStorageDevice.getDevice();
        boolean hasPermission = usbManager.hasPermission(device);
        Log.i(TAG, "withMicrobitPermission: hasPermission=" + hasPermission + " device=" + describeDevice(device));
        // On the asynchronous path, pluginCall stays open until the broadcast arrives. Neither
        // branch resolves the call here; the callback or reportPermissionDenied must do that.
        if (hasPermission) {
            deviceCallback.run(massStorageDevice);
        } else {
            requestUsbPermission(usbManager, device, new Runnable() {

                @Override
                public void run() {
                    deviceCallback.run(massStorageDevice);
                }
            }, new Runnable() {

                @Override
                public void run() {
                    reportPermissionDenied(rejectOnFailure, pluginCall);
                }
            });
        }
    }

    /**
     * Registers a one-shot receiver for ACTION_USB_PERMISSION, then asks UsbManager to show the
     * permission prompt. The receiver must be registered before requestPermission is called, or
     * the result broadcast could be missed.
     */
    private void requestUsbPermission(UsbManager usbManager, UsbDevice device, final Runnable onGranted, final Runnable onDenied) {
        Log.i(TAG, "requestUsbPermission: launching requestPermission for " + describeDevice(device));
        final UsbDevice usbDevice = device;
        final BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering first makes the receiver handle only one result. An exception from
                // a second unregister attempt is ignored.
                try {
                    context.unregisterReceiver(this);
                } catch (Exception ignored) {
                }
                // If the extra is absent, the default of false treats the result as a denial.
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                Log.i(MicrobitUsbPlugin.TAG, "requestUsbPermission: result granted=" + granted + " for " + describeDevice(usbDevice));
                if (granted) {
                    onGranted.run();
                } else {
                    onDenied.run();
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // From SDK 33 the three-argument overload with a flags value is used; older versions use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, filter);
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION);
        // Setting the package limits the broadcast to this app, so only the receiver registered
        // above receives it.
        intent.setPackage(getContext().getPackageName());
        // The PendingIntent flags value depends on whether the SDK level is at least 31.
        usbManager.requestPermission(device, PendingIntent.getBroadcast(getContext(), 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Resolves with {found:true, boardId, version} on success. If init still fails after the
     * retry, it resolves with {found:false, reason:"init_failed", detail}. Any other exception
     * rejects the call with code "detect_failed".
     */
    @PluginMethod
    public void detect(final PluginCall pluginCall) {
        withMicrobitPermission(pluginCall, false, new DeviceCallback() {
            @Override
            public void run(final MassStorageDevice device) {

                // USB mass-storage reads block, so they run off the thread that delivers the
                // callback. The PluginCall is resolved from this worker thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.i(MicrobitUsbPlugin.TAG, "detect: readBoardInfo start");
                            final BoardInfo info = readBoardInfo(device);
                            Log.i(MicrobitUsbPlugin.TAG, "detect: readBoardInfo success boardId=" + info.boardId + " version=" + info.version);
                            JSObject ret = new JSObject();
                            ret.put("found", true);
                            ret.put("boardId", info.boardId);
                            ret.put("version", info.version);
                            pluginCall.resolve(ret);
                        } catch (UsbInitException e) {
                            Log.e(MicrobitUsbPlugin.TAG, "detect init failed", e);
                            pluginCall.resolve(notFound("init_failed", e.getMessage()));
                        } catch (Exception e) {
                            Log.e(MicrobitUsbPlugin.TAG, "detect failed", e);
                            pluginCall.reject("micro:bit USB detect failed: " + e.getMessage(), "detect_failed");
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Requires a non-empty "hexData" string. The optional "filename" defaults to "microbit.hex"
     * and is cleaned by sanitizeFilename before any USB work begins.
     */
    @PluginMethod
    public void flashHex(final PluginCall pluginCall) {
        final String hexData = pluginCall.getString("hexData");
        final String filename = sanitizeFilename(pluginCall.getString("filename", "microbit.hex"));
        // Validation happens before the permission check, so a missing payload never triggers a
        // permission prompt.
        if (hexData == null || hexData.isEmpty()) {
            pluginCall.reject("hexData is required", "invalid_hex");
            return;
        }
        withMicrobitPermission(pluginCall, true, new DeviceCallback() {
            @Override
            public void run(final MassStorageDevice massStorageDevice) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.i(MicrobitUsbPlugin.TAG, "flashHex: writeHex start filename=" + filename + " bytes=" + hexData.length());
                            // Blocks until all bytes are written and the device is closed.
                            // Progress events fire during this call.
                            writeHex(massStorageDevice, hexData, filename);
                            Log.i(MicrobitUsbPlugin.TAG, "flashHex: writeHex success filename=" + filename);
                            JSObject ret = new JSObject();
                            ret.put("success", true);
                            ret.put("filename", filename);
                            pluginCall.resolve(ret);
                        } catch (Exception e) {
                            Log.e(MicrobitUsbPlugin.TAG, "flashHex failed", e);
                            pluginCall.reject("micro:bit USB write failed: " + e.getMessage(), "write_failed");
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Logs only. It lists every interface and endpoint of devices with the matching vendor ID,
     * including the two checks that hasMassStorageInterface combines.
     */
    private void logMicrobitUsbInventory(UsbManager usbManager) {
        Log.i(TAG, "USB inventory: deviceCount=" + usbManager.getDeviceList().size());
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            if (usbDevice.getVendorId() != MICROBIT_VENDOR_ID) {
                continue;
            }
            Log.i(TAG, "USB inventory: VID 0x0D28 device " + describeDevice(usbDevice) + " hasPermission=" + usbManager.hasPermission(usbDevice) + " interfaceCount=" + usbDevice.getInterfaceCount());
            for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                UsbInterface usbInterface = usbDevice.getInterface(i);
                Log.i(TAG, "USB inventory: interface index=" + i + " id=" + usbInterface.getId() + " class=" + usbInterface.getInterfaceClass() + " subclass=" + usbInterface.getInterfaceSubclass() + " protocol=" + usbInterface.getInterfaceProtocol() + " endpoints=" + usbInterface.getEndpointCount() + " mscMatch=" + isMassStorageInterface(usbInterface) + " bulkInOut=" + hasBulkInOutEndpoints(usbInterface));
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                    Log.i(TAG, "USB inventory: endpoint interfaceIndex=" + i + " endpointIndex=" + j + " address=" + endpoint.getAddress() + " type=" + endpoint.getType() + " direction=" + endpoint.getDirection() + " maxPacketSize=" + endpoint.getMaxPacketSize());
                }
            }
        }
    }

    /**
     * Two-stage lookup. First it gathers the mass-storage devices that MassStorageDeviceFinder
     * reports for every attached USB device and returns the first whose vendor and product IDs
     * match. If none matches, it finds the raw UsbDevice by those IDs and runs the finder on that
     * device alone. It returns null when both stages find nothing.
     */
    private MassStorageDevice findMicrobitDevice() {
        UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        logMicrobitUsbInventory(usbManager);

        final Context context = getContext();

        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();

        // Holds one collection per attached device. The collections are flattened into allDevices
        // below, keeping the order of the device map.
        ArrayList<Collection<MassStorageDevice>> perDeviceLists = new ArrayList<>(deviceList.size());

        for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
            UsbDevice device = entry.getValue();

            Log.i(TAG, "found usb device: " + entry);
            ArrayList<MassStorageDevice> devices = MassStorageDeviceFinder.findDevices(device, context);

            perDeviceLists.add(
                    devices
            );
        }

        ArrayList<MassStorageDevice> allDevices = new ArrayList<>();
        for (Collection<MassStorageDevice> it : perDeviceLists) {
            CollectionUtil.addAllTo(it, allDevices);
        }

        Log.i(TAG, "findMicrobitDevice: getMassStorageDevices(context) count=" + allDevices.size());
        for (MassStorageDevice candidate : allDevices) {
            UsbDevice usbDevice = candidate.getDevice();
            Log.i(TAG, "findMicrobitDevice: standard candidate " + describeDevice(usbDevice) + " hasPermission=" + usbManager.hasPermission(usbDevice));
            if (usbDevice.getVendorId() == MICROBIT_VENDOR_ID && usbDevice.getProductId() == MICROBIT_DAPLINK_PRODUCT_ID) {
                Log.i(TAG, "findMicrobitDevice: matched micro:bit via standard enumeration");
                return candidate;
            }
        }
        UsbDevice microbitUsbDevice = findMicrobitUsbDevice(usbManager);
        if (microbitUsbDevice == null) {
            Log.w(TAG, "findMicrobitDevice: no VID/PID micro:bit USB device in UsbManager list");
            return null;
        }
        // Fallback for when the full enumeration produced no matching candidate.
        // hasMassStorageInterface is evaluated here only for the log line.
        ArrayList<MassStorageDevice> perDeviceMatches = MassStorageDeviceFinder.findDevices(microbitUsbDevice, getContext());
        Log.i(TAG, "findMicrobitDevice: getMassStorageDevices(device, context) count=" + perDeviceMatches.size() + " manualMscMatch=" + hasMassStorageInterface(microbitUsbDevice));
        if (!perDeviceMatches.isEmpty()) {
            Log.i(TAG, "findMicrobitDevice: matched micro:bit via per-device libaums enumeration");
            return perDeviceMatches.get(0);
        }
        return null;
    }

    /**
     * Locale.ROOT keeps the hex formatting independent of the device locale. For example, vendor
     * 3368 prints as "vendor=0x0D28".
     */
    private String describeDevice(UsbDevice usbDevice) {
        return String.format(Locale.ROOT, "vendor=0x%04X product=0x%04X name=%s productName=%s", usbDevice.getVendorId(), usbDevice.getProductId(), usbDevice.getDeviceName(), usbDevice.getProductName());
    }

    /**
     * Returns the first device in UsbManager's list that matches both IDs, or null if none does.
     * This search does not check permission or interfaces.
     */
    private UsbDevice findMicrobitUsbDevice(UsbManager usbManager) {
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            if (usbDevice.getVendorId() == MICROBIT_VENDOR_ID && usbDevice.getProductId() == MICROBIT_DAPLINK_PRODUCT_ID) {
                return usbDevice;
            }
        }
        return null;
    }

    /**
     * True only if a single interface passes both isMassStorageInterface and
     * hasBulkInOutEndpoints. Endpoints spread across different interfaces do not count.
     */
    private boolean hasMassStorageInterface(UsbDevice usbDevice) {
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            if (isMassStorageInterface(usbInterface) && hasBulkInOutEndpoints(usbInterface)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires the exact class, subclass and protocol triple: mass storage (8), SCSI (6), bulk-only
     * (80). An interface differing in any one value does not match.
     */
    private boolean isMassStorageInterface(UsbInterface usbInterface) {
        return usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE && usbInterface.getInterfaceSubclass() == 6 && usbInterface.getInterfaceProtocol() == 80;
    }

    /**
     * Counts only bulk endpoints. Among those it needs at least one IN and at least one OUT; other
     * endpoint types are skipped.
     */
    private boolean hasBulkInOutEndpoints(UsbInterface usbInterface) {
        boolean hasIn = false;
        boolean hasOut = false;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    hasIn = true;
                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    hasOut = true;
                }
            }
        }
        return hasIn && hasOut;
    }

    /**
     * Only partition 0 is ever used. With no partitions it logs a warning and returns null.
     */
    private FileSystem firstFileSystem(MassStorageDevice device) {
        ArrayList<Partition> partitions = device.getPartitions();
        int partitionCount = partitions.size();
        Log.i(TAG, "firstFileSystem: partitionCount=" + partitionCount);
        if (partitionCount == 0) {
            DapLog.warn("No FAT partition found");
            return null;
        }
        return partitions.get(0).getFileSystem();
    }

    /**
     * Must run between device.init and device.close; readBoardInfo arranges this through
     * withInitializedDevice. If DETAILS.TXT is absent, it returns boardId "" with version
     * "unknown" instead of failing.
     */
    private BoardInfo readBoardInfoNow(MassStorageDevice device) throws IOException {
        FileSystem fs = firstFileSystem(device);

        FileEntry entry = ((FatDirectory) ((FatFileSystem) fs).getRootDirectory()).find("DETAILS.TXT");
        Log.i(TAG, "detect: DETAILS.TXT present=" + (entry != null));
        if (entry == null) {
            return new BoardInfo("", "unknown");
        }

        String content;
        BootSector bootSector = ((FatFileSystem) fs).getBootSector();
        // The buffer is one cluster in size. For example, 512 bytes per sector times 8 sectors per
        // cluster gives 4096 bytes. try-with-resources closes the entry stream even if reading
        // fails.
        try (InputStream is = new BufferedInputStream(new EntryInputStream(entry), bootSector.getBytesPerSector() * bootSector.getSectorsPerCluster())) {
            content = readString(is);
        }
        // Example: a line "Unique ID: 9904..." gives boardId "9904", which versionForBoardId maps
        // to "v2".
        String boardId = parseBoardId(content);
        return new BoardInfo(boardId, versionForBoardId(boardId));
    }

    private void writeHex(final MassStorageDevice device, String hex, final String filename) throws UsbInitException, IOException {
        // The hex text is encoded as UTF-8 once, before the device is initialised, so the device
        // is held open only for the write itself.
        final byte[] bytes = hex.getBytes(StandardCharsets.UTF_8);
        withInitializedDevice(device, "flashHex", () -> writeHexToDevice(device, filename, bytes));
    }

    /**
     * Replaces any existing root-directory file of the same name. It then builds an 8.3 short
     * name, creates the directory entry with one allocated cluster, and streams the bytes through
     * a ClusterWriter. It always returns null; the value exists only to satisfy DeviceOperation.
     */
    private Object writeHexToDevice(MassStorageDevice device, String filename, byte[] bytes) throws IOException {

        FileSystem fs = firstFileSystem(device);
        FatDirectory rootDir = (FatDirectory) ((FatFileSystem) fs).getRootDirectory();

        FileEntry existingFile = rootDir.find(filename);
        ClusterAllocator clusterAlloc = rootDir.getClusterAllocator();
        if (existingFile != null) {
            existingFile.delete();
        }

        // The name lookup uses the lower-cased filename in the default locale. If an entry is
        // still found after the delete above, the method stops and writes nothing.
        if (rootDir.getEntriesByName().containsKey(filename.toLowerCase(Locale.getDefault()))) {
            ErrorReporter.error("Item already exists!");
            return null;
        }

        // Loading the directory first makes the short-name set below complete; the collision
        // search depends on that set.
        rootDir.ensureLoaded();
        Collection<ShortName> existingShortNames = rootDir.getShortNames().keySet();

        // Build an 8.3 short name from the file name: trim, drop leading dots and spaces, split off the extension
        String upperCase = filename.toUpperCase(Locale.ROOT);
        // Walks inward from the front until it finds a non-blank character, then from the back. A
        // character counts as non-blank when MiscUtil.compareChar against a space is positive. An
        // all-blank name leaves trimStart past trimEnd, which produces an empty string.
        int trimStart = 0;
        boolean startFound = false;
        int trimEnd = upperCase.length() - 1;
        while (true) {
            boolean isBlank = true;
            if (trimStart > trimEnd) {
                break;
            }
            char current = upperCase.charAt(!startFound ? trimStart : trimEnd);
            if (MiscUtil.compareChar(current, ' ') > 0) {
                isBlank = false;
            }
            if (startFound) {
                if (!isBlank) {
                    break;
                } else {
                    trimEnd--;
                }
            } else if (!isBlank) {
                startFound = true;
            } else {
                trimStart++;
            }
        }
        upperCase = upperCase.subSequence(trimStart, trimEnd + 1).toString();
        // Leading dots are dropped, so ".HEX" becomes "HEX" with no extension.
        int dotCount = 0;
        while (dotCount < upperCase.length() && upperCase.charAt(dotCount) == '.') {
            dotCount++;
        }
        upperCase = upperCase.substring(dotCount);
        // Spaces are removed everywhere, not just at the ends. The extension is whatever follows
        // the last dot, cut to 3 characters. For example, "MY PROG.HEXFILE" becomes name "MYPROG"
        // and extension "HEX".
        String name = StringUtil.replace(upperCase, " ", "");
        String ext = "";
        int dotIndex = TextUtil.lastIndexOf(name, ".");
        if (dotIndex != -1) {
            String baseName = name.substring(0, dotIndex);
            ext = name.substring(dotIndex + 1);
            if (ext.length() > 3) {
                ext = ext.substring(0, 3);
            }
            name = baseName;
        }
        // If any character fails MiscUtil.isShortNameChar, the whole part is passed once to
        // stripInvalidChars and the scan stops. The same rule is applied to the extension below.
        int nameLength = name.length();
        int nameIndex = 0;
        while (true) {
            if (nameIndex >= nameLength) {
                break;
            }
            char c = name.charAt(nameIndex);
            if (!MiscUtil.isShortNameChar(c)) {
                name = MiscUtil.stripInvalidChars(name);
                break;
            }
            nameIndex++;
        }
        int extLength = ext.length();
        int extIndex = 0;
        while (true) {
            if (extIndex >= extLength) {
                break;
            }
            char c = ext.charAt(extIndex);
            if (!MiscUtil.isShortNameChar(c)) {
                ext = MiscUtil.stripInvalidChars(ext);
                break;
            }
            extIndex++;
        }
        // The base is forced to exactly 2 characters. Examples: "" becomes "__", "A" becomes "A_",
        // and "MICROBIT" becomes "MI". The 4-digit counter and "~n" appended later bring it to 8
        // characters.
        if (name.length() == 0) {
            name = "__";
        } else if (name.length() == 1) {
            name = name + "_";
        } else if (name.length() != 2 && name.length() > 2) {
            name = name.substring(0, 2);
        }
        // The extension is padded with '0' to 3 characters. Examples: "" becomes "000" and "H"
        // becomes "H00".
        if (ext.length() == 0) {
            ext = "000";
        } else if (ext.length() == 1) {
            ext = ext + "00";
        } else if (ext.length() == 2) {
            ext = ext + "0";
        }

        // Pick a hex counter and "~n" suffix that no existing short name uses; after 10 rounds the last candidate is kept
        ShortName shortName = new ShortName(name + "0000~0", ext);
        String hexString = "0000";
        int tildeNumber = 0;
        boolean collision = true;
        // Each pass scans all existing short names. On a clash it increments the 4-digit hex
        // counter and restarts. Example: if "MI0000~0" exists, it tries "MI0001~0". When the
        // counter goes past "FFFF", it resets to "0000" and the tilde number rises, as in
        // "MI0000~1".
        while (collision) {
            collision = false;
            for (ShortName existing : existingShortNames) {
                if (StringUtil.isSameName(existing.getName(), shortName.getName())) {
                    // Left-pads the counter with zeros to 4 digits. For example, 0x00FF + 1 =
                    // "100", which becomes "0100". A result of 5 digits marks the counter as
                    // exhausted.
                    String nextHex = Long.toHexString(Long.parseLong(hexString, 16) + 1L);
                    if (nextHex.length() <= 4) {
                        StringBuilder sb = new StringBuilder();
                        int padding = 4 - nextHex.length();
                        for (int k = 0; k < padding; k++) {
                            sb.append("0");
                        }
                        hexString = sb.toString().concat(nextHex);
                    } else {
                        hexString = null;
                    }
                    if (hexString == null) {
                        tildeNumber++;
                        if (tildeNumber >= 10) {
                            break;
                        }
                        hexString = "0000";
                    }
                    shortName = new ShortName(name + hexString + "~" + tildeNumber, ext);
                    collision = true;
                    break;
                }
            }
        }

        DirectoryEntry entry;
        // The long name goes to DirectoryEntry and the computed 8.3 name to its data record. Both
        // are written together by addEntry.
        DirectoryEntryData entryData = new DirectoryEntryData();
        entry = new DirectoryEntry(entryData, filename);
        entryData.setShortName(shortName);

        // Allocates one cluster up front so the entry has a valid first cluster before any data is
        // written. The ClusterWriter extends the chain as the stream grows.
        long firstCluster = clusterAlloc.allocate(new Long[0], 1)[0];
        // high and low 16 bits of the first cluster
        entryData.putShort(0x14, (int) ((firstCluster >> 16) & 0xFFFF));
        entryData.putShort(0x1a, (int) ((firstCluster) & 0xFFFF));
        Log.d(TAG, "adding entry: " + entry + " with short name: " + shortName);
        // Syncing right after adding persists the new entry before file data is streamed.
        rootDir.addEntry(entry, entryData);
        rootDir.sync();
        ClusterWriter cWriter = new ClusterWriter(rootDir.getSectorReader(), clusterAlloc, rootDir.getClusterReader(), entry, rootDir);
        // Registering the writer in the file system's cache under its key makes it reachable
        // through the file cache during the write.
        rootDir.getFileSystem().getFileCache().put(cWriter.getKey(), cWriter);

        notifyProgress(0);
        BootSector bootSector = ((FatFileSystem) fs).getBootSector();
        // Chunked writes drive progress. Example with 40000 bytes: 16384 gives 41%, 32768 gives
        // 82%, and 40000 would give 100% but is capped at 99%. The final 100% is sent only after
        // the stream is closed.
        try (OutputStream os = new BufferedOutputStream(new EntryOutputStream(cWriter), bootSector.getBytesPerSector() * bootSector.getSectorsPerCluster())) {
            int offset = 0;
            while (offset < bytes.length) {
                int chunk = Math.min(WRITE_CHUNK_SIZE, bytes.length - offset);
                os.write(bytes, offset, chunk);
                offset += chunk;
                notifyProgress(Math.min(99, Math.round((offset * 100.0f) / bytes.length)));
            }
            os.flush();
        }
        notifyProgress(100);
        return null;
    }

    /**
     * Wraps readBoardInfoNow so the device is initialised before the read and closed afterwards,
     * whatever the outcome.
     */
    private BoardInfo readBoardInfo(final MassStorageDevice device) throws UsbInitException, IOException {
        return withInitializedDevice(device, "detect", () -> readBoardInfoNow(device));
    }

    /**
     * Comparison ignores case. Board IDs 9900 and 9901 map to "v1", 9903 through 9906 map to "v2",
     * and anything else, including null or "", maps to "unknown".
     */
    private String versionForBoardId(String boardId) {
        if (boardId == null) {
            return "unknown";
        }
        String boardIdLowerCase = boardId.toLowerCase(Locale.ROOT);
        switch (boardIdLowerCase) {
            case "9900":
            case "9901":
                return "v1";
            case "9903":
            case "9904":
            case "9905":
            case "9906":
                return "v2";
            default:
                return "unknown";
        }
    }

    /**
     * Lines may end in "\n" or "\r\n". The first line starting with "board id:" or "unique id:"
     * (case-insensitive) that contains four consecutive hex digits supplies the result,
     * lower-cased. It returns "" when no such line exists.
     */
    private String parseBoardId(String details) {
        Matcher matcher;
        for (String line : details.split("\\r?\\n")) {
            String lineLowerCase = line.toLowerCase(Locale.ROOT);
            if (lineLowerCase.startsWith("board id:") || lineLowerCase.startsWith("unique id:")) {
                matcher = Pattern.compile("([0-9a-fA-F]{4})").matcher(line);
                if (matcher.find()) {
                    return matcher.group(1).toLowerCase(Locale.ROOT);
                }
            }
        }
        return "";
    }

    /**
     * Bytes are buffered until end of stream and decoded once, so a multi-byte UTF-8 character
     * split across two 2048-byte reads still decodes correctly.
     */
    private String readString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        while (true) {
            int read = inputStream.read(buffer);
            if (read == -1) {
                return byteArrayOutputStream.toString("UTF-8");
            }
            byteArrayOutputStream.write(buffer, 0, read);
        }
    }

    /**
     * Init failures surface as UsbInitException after one retry, and the operation's IOException
     * passes through. The finally block closes the device even when init fails. A failed close is
     * only logged, so it never hides the real result or exception.
     */
    private <T> T withInitializedDevice(MassStorageDevice device, String operation, DeviceOperation<T> deviceOperation) throws UsbInitException, IOException {
        try {
            initWithRetry(device, operation);
            return deviceOperation.run();
        } finally {
            try {
                device.close();
                Log.i(TAG, operation + ": device.close complete");
            } catch (Exception e) {
                Log.e(TAG, operation + ": device.close failed", e);
            }
        }
    }

    /**
     * Tries init, closes the device after a failure, and tries init once more. If the second
     * attempt fails, it closes again and throws UsbInitException carrying that attempt's message
     * and cause.
     */
    private void initWithRetry(MassStorageDevice device, String operation) throws UsbInitException {
        try {
            Log.i(TAG, operation + ": device.init start");
            device.init();
            Log.i(TAG, operation + ": device.init success partitionCount=" + safePartitionCount(device));
        } catch (Exception e) {
            Log.e(TAG, operation + ": device.init failed first attempt", e);
            try {
                device.close();
                Log.i(TAG, operation + ": close after first init failure complete");
            } catch (Exception e2) {
                Log.e(TAG, operation + ": close after first init failure failed", e2);
            }
            try {
                Log.i(TAG, operation + ": device.init retry start");
                device.init();
                Log.i(TAG, operation + ": device.init retry success partitionCount=" + safePartitionCount(device));
            } catch (Exception e3) {
                Log.e(TAG, operation + ": device.init retry failed", e3);
                try {
                    device.close();
                } catch (Exception e4) {
                    Log.e(TAG, operation + ": close after retry failure failed", e4);
                }
                throw new UsbInitException(e3.getMessage(), e3);
            }
        }
    }

    /**
     * Used only in log lines. It returns -1 instead of throwing, so a logging step cannot turn a
     * successful init into a failure.
     */
    private int safePartitionCount(MassStorageDevice massStorageDevice) {
        try {
            return massStorageDevice.getPartitions().size();
        } catch (Exception e) {
            Log.e(TAG, "safePartitionCount failed", e);
            return -1;
        }
    }

    /**
     * Reports the same outcome in the style chosen by withMicrobitPermission: flashHex gets a
     * rejection with code "permission_denied", and detect gets a resolved not-found object with
     * that reason.
     */
    private void reportPermissionDenied(boolean rejectOnFailure, PluginCall pluginCall) {
        if (rejectOnFailure) {
            pluginCall.reject("USB permission denied", "permission_denied");
        } else {
            pluginCall.resolve(notFound("permission_denied"));
        }
    }

    /**
     * Null or blank input becomes "microbit.hex". Otherwise the name is trimmed, slashes and
     * backslashes become '_', and ".hex" is appended unless it already ends that way, ignoring
     * case. Examples: "a/b.HEX" becomes "a_b.HEX", and "prog" becomes "prog.hex".
     */
    private String sanitizeFilename(String filename) {
        String trimmed = (filename == null || filename.trim().isEmpty()) ? "microbit.hex" : filename.trim();
        String sanitized = trimmed.replace("\\", "_").replace("/", "_");
        if (!sanitized.toLowerCase(Locale.ROOT).endsWith(".hex")) {
            sanitized = sanitized + ".hex";
        }
        return sanitized;
    }

    private JSObject notFound(String reason) {
        return notFound(reason, null);
    }

    /**
     * Builds the payload on the calling thread and posts the emit to the main looper. Events
     * therefore arrive in the order they were posted.
     */
    private void notifyProgress(int percent) {
        final JSObject ret = new JSObject();
        ret.put("percent", percent);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                sendProgress(ret);
            }
        });
    }

    private void sendProgress(JSObject ret) {
        notifyListeners("usbFlashProgress", ret);
    }

    /**
     * The "detail" key appears only when detail is non-null and non-empty, so JavaScript callers
     * should treat it as optional.
     */
    private JSObject notFound(String reason, String detail) {
        JSObject ret = new JSObject();
        ret.put("found", false);
        ret.put("reason", reason);
        if (detail != null && !detail.isEmpty()) {
            ret.put("detail", detail);
        }
        return ret;
    }

    /**
     * Runs after permission is confirmed, on whichever thread called withMicrobitPermission or
     * delivered the permission broadcast. Implementations here start their own worker threads.
     */
    public interface DeviceCallback {

        void run(MassStorageDevice massStorageDevice);
    }

    /**
     * A unit of work run while the device is initialised; see withInitializedDevice.
     */
    public interface DeviceOperation<T> {

        T run() throws IOException;
    }
}
