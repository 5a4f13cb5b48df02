/*
 * Exposes a Capacitor plugin that opens a micro:bit's CMSIS-DAP v2 bulk interface through Android
 * USB host, and either passes raw packets between JavaScript and the probe or flashes an Intel or
 * Universal Hex image itself. connect finds the device and asks for permission when needed. On a
 * worker thread it then claims the interface and stores the device, connection, interface and both
 * endpoints in fields guarded by connectionLock. transferOut, transferIn and pollTransfer use
 * those fields under the same lock. flashHex reuses or opens that connection, then a DapSession
 * drives SWD through DAP commands: it resets and halts the core, reads the flash geometry, runs an
 * on-target checksum routine, and writes through a RAM-loaded page writer only the pages whose
 * hashes differ. The worker thread closes the connection after each flash attempt, so JavaScript
 * must connect again before further transfers.
 */
package com.IXVETEC.FruitsLoop.plugins;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import unnamed.DapLog;

@CapacitorPlugin(name = "MicrobitDapUsb")
public class MicrobitDapUsbPlugin extends Plugin {

    private static final String TAG = "MicrobitDapUsb";
    /**
     * Action of the broadcast that UsbManager sends back through the PendingIntent built in
     * requestUsbPermission; the receiver registered there filters on it.
     */
    private static final String ACTION_USB_PERMISSION = "com.IXVETEC.FruitsLoop.MICROBIT_DAP_USB_PERMISSION";
    /**
     * Defaults for connect and flashHex when the call gives no vendorId or productId;
     * findUsbDevice needs both ids to match exactly.
     */
    private static final int MICROBIT_VENDOR_ID = 0x0d28;
    private static final int MICROBIT_DAPLINK_PRODUCT_ID = 0x0204;
    /**
     * Timeouts for the bulk transfers in transferOut, in both directions of pollTransfer, and in
     * DapSession.sendRaw. Only transferIn takes its timeout from the caller, and it falls back to
     * the IN value.
     */
    private static final int DEFAULT_OUT_TIMEOUT_MS = 1000;
    private static final int DEFAULT_IN_TIMEOUT_MS = 1000;
    /**
     * One CMSIS-DAP packet. It caps transferIn's length, sizes every IN buffer, and bounds the
     * batch sizes in DapSession: 14 words per block write take 5 + 56 = 61 bytes, and 12
     * operations per transfer take 3 + 60 = 63 bytes.
     */
    private static final int CMSIS_DAP_PACKET_SIZE = 64;
    /**
     * findCmsisDapV2Interface accepts only the interface with this id, a vendor-specific class and
     * bulk endpoints at these two addresses; 0x85 is endpoint 5 with the USB IN direction bit set.
     */
    private static final int CMSIS_DAP_V2_INTERFACE_NUMBER = 5;
    private static final int CMSIS_DAP_V2_OUT_ENDPOINT = 0x05;
    private static final int CMSIS_DAP_V2_IN_ENDPOINT = 0x85;
    /**
     * Starting values of h0 and h1 in murmur3Core. They must equal the seed words in
     * COMPUTE_CHECKSUMS2, or the host and target hashes would never agree and onlyChanged would
     * rewrite every page.
     */
    private static final int MURMUR_SEED0 = 798746316;
    private static final int MURMUR_SEED1 = 516138696;

    /**
     * Guards the five connection fields below. It is held for the whole of each transfer, poll,
     * connect and flash, so a long pollTransfer or a flash blocks every other method that takes
     * the lock until it ends.
     */
    private final Object connectionLock = new Object();

    /**
     * Either all five are set together, by connectWithDevice or openDapConnectionLocked, or all
     * are null after disconnectLocked; isConnectedLocked requires all five.
     */
    private UsbDevice connectedDevice;
    private UsbDeviceConnection connection;
    private UsbInterface dapInterface;
    private UsbEndpoint endpointOut;
    private UsbEndpoint endpointIn;

    /**
     * Looks up the device and logs an inventory of same-vendor devices for diagnosis, rejecting
     * with no_device when none matches. With permission it connects at once. Otherwise
     * connectWithDevice runs from the permission receiver once the user grants access, and a
     * denial rejects the call. Until then the call stays pending.
     */
    @PluginMethod
    public void connect(PluginCall call) {
        int vendorId = intOption(call, "vendorId", MICROBIT_VENDOR_ID);
        int productId = intOption(call, "productId", MICROBIT_DAPLINK_PRODUCT_ID);

        UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        logUsbInventory(usbManager, vendorId, productId);
        UsbDevice device = findUsbDevice(usbManager, vendorId, productId);
        if (device == null) {
            Log.w(TAG, "connect: device not found vendor=" + hex16(vendorId) + " product=" + hex16(productId));
            call.reject("micro:bit CMSIS-DAP USB device not found", "no_device");
            return;
        }

        boolean hasPermission = usbManager.hasPermission(device);
        Log.i(TAG, "connect: hasPermission=" + hasPermission + " device=" + describeDevice(device));
        if (hasPermission) {
            connectWithDevice(call, usbManager, device);
            return;
        }

        requestUsbPermission(usbManager, device,
            () -> connectWithDevice(call, usbManager, device),
            () -> call.reject("USB permission denied", "permission_denied")
        );
    }

    /**
     * Releases and closes the connection under the lock, then resolves connected=false even when
     * nothing was open, since disconnectLocked tolerates null fields.
     */
    @PluginMethod
    public void disconnect(PluginCall call) {
        synchronized (connectionLock) {
            disconnectLocked();
        }
        JSObject result = new JSObject();
        result.put("connected", false);
        call.resolve(result);
    }

    /**
     * Sends one caller-built packet to the OUT endpoint. The data is base64 without line wraps,
     * and a decoding error rejects with invalid_data before the lock is taken.
     */
    @PluginMethod
    public void transferOut(PluginCall call) {
        String encoded = call.getString("data");
        if (encoded == null) {
            call.reject("data is required", "invalid_data");
            return;
        }

        byte[] data;
        try {
            data = Base64.decode(encoded, Base64.NO_WRAP);
        } catch (IllegalArgumentException error) {
            Log.e(TAG, "transferOut: invalid base64", error);
            call.reject("data must be base64", "invalid_data");
            return;
        }

        synchronized (connectionLock) {
            if (!isConnectedLocked()) {
                call.reject("CMSIS-DAP USB device is not connected", "not_connected");
                return;
            }

            // bulkTransfer returns the number of bytes written, or a negative value on failure. A
            // short positive count is resolved as bytesWritten rather than rejected, so the caller
            // must compare it with what it sent.
            try {
                int written = connection.bulkTransfer(
                    endpointOut,
                    data,
                    data.length,
                    DEFAULT_OUT_TIMEOUT_MS
                );
                Log.i(TAG, "transferOut: requested=" + data.length + " written=" + written + " timeoutMs=" + DEFAULT_OUT_TIMEOUT_MS);
                if (written < 0) {
                    call.reject("CMSIS-DAP bulk OUT transfer failed", "transfer_failed");
                    return;
                }

                JSObject result = new JSObject();
                result.put("bytesWritten", written);
                call.resolve(result);
            } catch (Exception error) {
                Log.e(TAG, "transferOut failed", error);
                call.reject("CMSIS-DAP bulk OUT transfer failed: " + error.getMessage(), "transfer_failed");
            }
        }
    }

    /**
     * Reads at most one packet from the IN endpoint. A failed or timed-out read resolves as empty
     * data rather than rejecting, so callers get an empty string instead of an error.
     */
    @PluginMethod
    public void transferIn(PluginCall call) {
        int requestedLength = intOption(call, "length", CMSIS_DAP_PACKET_SIZE);
        // Clamps the request into 0..64: a length of 100 reads at most 64 bytes, -5 becomes 0, and
        // 0 skips the USB read entirely and returns empty data.
        int length = Math.max(0, Math.min(CMSIS_DAP_PACKET_SIZE, requestedLength));
        // Negative timeouts become 0, which bulkTransfer treats as waiting without limit.
        int timeoutMs = Math.max(0, intOption(call, "timeoutMs", DEFAULT_IN_TIMEOUT_MS));

        synchronized (connectionLock) {
            if (!isConnectedLocked()) {
                call.reject("CMSIS-DAP USB device is not connected", "not_connected");
                return;
            }

            try {
                byte[] buffer = new byte[length];
                int read = length == 0
                    ? 0
                    : connection.bulkTransfer(endpointIn, buffer, length, timeoutMs);
                if (read < 0) {
                    Log.w(TAG, "transferIn: bulkTransfer returned " + read + " treated as empty response timeoutMs=" + timeoutMs);
                }
                // A negative result becomes zero bytes, so Arrays.copyOf below yields an empty
                // array and the base64 string is empty.
                read = Math.max(0, read);
                Log.i(TAG, "transferIn: requested=" + requestedLength + " clamped=" + length + " read=" + read + " timeoutMs=" + timeoutMs);

                JSObject result = new JSObject();
                result.put("data", Base64.encodeToString(Arrays.copyOf(buffer, read), Base64.NO_WRAP));
                call.resolve(result);
            } catch (Exception error) {
                Log.e(TAG, "transferIn failed", error);
                call.reject("CMSIS-DAP bulk IN transfer failed: " + error.getMessage(), "transfer_failed");
            }
        }
    }

    /**
     * Repeats one command until its response matches a masked little-endian word or timeoutMs runs
     * out, all inside the lock so no other transfer interleaves. Each attempt writes data, reads
     * up to 64 bytes and compares the 32-bit word at matchByteOffset. The result carries matched
     * plus the last response read, which is empty if no read succeeded.
     */
    @PluginMethod
    public void pollTransfer(PluginCall call) {
        String encoded = call.getString("data");
        if (encoded == null) {
            call.reject("data is required", "invalid_data");
            return;
        }

        byte[] data;
        try {
            data = Base64.decode(encoded, Base64.NO_WRAP);
        } catch (IllegalArgumentException error) {
            Log.e(TAG, "pollTransfer: invalid base64", error);
            call.reject("data must be base64", "invalid_data");
            return;
        }

        // matchMask and matchValue are treated as unsigned 32-bit values. With the default mask of
        // all ones, the whole word must equal matchValue, and the default value 0 matches only a
        // zero word. Any JSON number is accepted and its upper bits are dropped, so 0x100000002
        // becomes 2.
        int matchByteOffset = intOption(call, "matchByteOffset", 0);
        long matchMask = longOption(call, "matchMask", 0xffffffffL) & 0xffffffffL;
        long matchValue = longOption(call, "matchValue", 0L) & 0xffffffffL;
        int intervalMs = Math.max(0, intOption(call, "intervalMs", 0));
        int timeoutMs = Math.max(0, intOption(call, "timeoutMs", DEFAULT_IN_TIMEOUT_MS));

        synchronized (connectionLock) {
            if (!isConnectedLocked()) {
                call.reject("CMSIS-DAP USB device is not connected", "not_connected");
                return;
            }

            // nanoTime measures elapsed time, so changes to the wall clock neither end nor extend
            // the poll.
            long startNs = System.nanoTime();
            byte[] lastResponse = new byte[0];
            int attempts = 0;
            Log.i(
                TAG,
                "pollTransfer: start dataLength=" + data.length
                    + " matchByteOffset=" + matchByteOffset
                    + " matchMask=" + hex32(matchMask)
                    + " matchValue=" + hex32(matchValue)
                    + " intervalMs=" + intervalMs
                    + " timeoutMs=" + timeoutMs
            );

            try {
                // The timeout is checked only after an attempt, so at least one command is sent
                // even with timeoutMs 0.
                do {
                    attempts++;
                    int written = connection.bulkTransfer(
                        endpointOut,
                        data,
                        data.length,
                        DEFAULT_OUT_TIMEOUT_MS
                    );
                    // A failed write is logged and counts as a miss. The loop moves on to the
                    // timeout check without reading.
                    if (written < 0) {
                        Log.w(
                            TAG,
                            "pollTransfer: OUT transfer returned " + written
                                + " attempt=" + attempts
                                + " timeoutMs=" + DEFAULT_OUT_TIMEOUT_MS
                        );
                    } else {
                        byte[] responseBuffer = new byte[CMSIS_DAP_PACKET_SIZE];
                        int read = connection.bulkTransfer(
                            endpointIn,
                            responseBuffer,
                            responseBuffer.length,
                            DEFAULT_IN_TIMEOUT_MS
                        );
                        // lastResponse is replaced on every read, and a failed read resets it to
                        // empty.
                        int bytesRead = Math.max(0, read);
                        lastResponse = Arrays.copyOf(responseBuffer, bytesRead);
                        if (read < 0) {
                            Log.w(
                                TAG,
                                "pollTransfer: IN transfer returned " + read
                                    + " attempt=" + attempts
                                    + " timeoutMs=" + DEFAULT_IN_TIMEOUT_MS
                            );
                        } else if (matchesLittleEndianWord(lastResponse, matchByteOffset, matchMask, matchValue)) {
                            Log.i(
                                TAG,
                                "pollTransfer: matched attempts=" + attempts
                                    + " elapsedMs=" + elapsedMsSince(startNs)
                                    + " bytesRead=" + bytesRead
                            );
                            resolvePollTransfer(call, true, lastResponse);
                            return;
                        }
                    }

                    long elapsedMs = elapsedMsSince(startNs);
                    if (elapsedMs >= timeoutMs) {
                        Log.i(
                            TAG,
                            "pollTransfer: timeout attempts=" + attempts
                                + " elapsedMs=" + elapsedMs
                                + " lastResponseBytes=" + lastResponse.length
                        );
                        resolvePollTransfer(call, false, lastResponse);
                        return;
                    }

                    // Sleeps no longer than the time left. With intervalMs 50, timeoutMs 200 and
                    // 180 ms spent it sleeps 20 ms, then makes one more attempt before the timeout
                    // check. With intervalMs 0, attempts follow back to back.
                    if (intervalMs > 0) {
                        long remainingMs = timeoutMs - elapsedMs;
                        Thread.sleep(Math.min(intervalMs, remainingMs));
                    }
                } while (true);
            } catch (Exception error) {
                // Any exception, including an interrupted sleep, resolves as unmatched with the
                // last response instead of rejecting the call.
                Log.e(
                    TAG,
                    "pollTransfer: failed attempts=" + attempts
                        + " elapsedMs=" + elapsedMsSince(startNs)
                        + " resolving unmatched",
                    error
                );
                resolvePollTransfer(call, false, lastResponse);
            }
        }
    }

    /**
     * Flashes a base64-encoded hex text. It prefers the device of the current connection and falls
     * back to searching by vendor and product id. Like connect, it asks for USB permission when
     * that is missing before handing off to flashHexWithDevice.
     */
    @PluginMethod
    public void flashHex(PluginCall call) {
        String encoded = call.getString("hexBase64");
        if (encoded == null || encoded.isEmpty()) {
            call.reject("hexBase64 is required", "invalid_hex");
            return;
        }

        byte[] hexBytes;
        try {
            hexBytes = Base64.decode(encoded, Base64.NO_WRAP);
        } catch (IllegalArgumentException error) {
            Log.e(TAG, "flashHex: invalid base64", error);
            call.reject("hexBase64 must be base64", "invalid_hex");
            return;
        }

        int vendorId = intOption(call, "vendorId", MICROBIT_VENDOR_ID);
        int productId = intOption(call, "productId", MICROBIT_DAPLINK_PRODUCT_ID);

        UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        final UsbDevice device;
        // Only the device reference is read under the lock. The connection itself is checked again
        // on the worker thread, where it may have changed in the meantime.
        synchronized (connectionLock) {
            device = connectedDevice;
        }
        UsbDevice deviceToFlash = device;
        if (deviceToFlash == null) {
            logUsbInventory(usbManager, vendorId, productId);
            deviceToFlash = findUsbDevice(usbManager, vendorId, productId);
        }

        if (deviceToFlash == null) {
            Log.w(TAG, "flashHex: device not found vendor=" + hex16(vendorId) + " product=" + hex16(productId));
            call.reject("micro:bit CMSIS-DAP USB device not found", "no_device");
            return;
        }

        final UsbDevice finalDevice = deviceToFlash;
        if (usbManager.hasPermission(finalDevice)) {
            flashHexWithDevice(call, usbManager, finalDevice, hexBytes);
            return;
        }

        requestUsbPermission(usbManager, finalDevice,
            () -> flashHexWithDevice(call, usbManager, finalDevice, hexBytes),
            () -> call.reject("USB permission denied", "permission_denied")
        );
    }

    /**
     * Runs the flash on a new thread that holds connectionLock throughout, so other plugin calls
     * wait for it. It reopens the interface unless the current connection already belongs to this
     * device, and decodes the bytes as UTF-8 hex text. It sends flashProgress events at 0 and 100
     * around the per-page events from DapSession.
     */
    private void flashHexWithDevice(PluginCall call, UsbManager usbManager, UsbDevice device, byte[] hexBytes) {
        new Thread(() -> {
            synchronized (connectionLock) {
                try {
                    if (!isConnectedLocked() || connectedDevice != device) {
                        openDapConnectionLocked(usbManager, device);
                    }
                    String universalHex = new String(hexBytes, StandardCharsets.UTF_8);
                    // A new session starts with empty SELECT and CSW caches, so the first access
                    // of each kind writes those registers.
                    DapSession session = new DapSession();
                    notifyFlashProgress(0);
                    FlashResult result = session.flashHex(universalHex);
                    // The core is reset once more so it runs the new image. A failure here is only
                    // logged, because flashHex has already returned.
                    try {
                        session.reset(false);
                    } catch (Exception resetError) {
                        Log.w(TAG, "flashHex: reset after flash failed", resetError);
                    }
                    // The connection is closed on success too, so the JavaScript side sees the
                    // device disconnected after flashing.
                    disconnectLocked();
                    JSObject response = new JSObject();
                    response.put("success", true);
                    // partial is fixed to true; changedPages compared with totalPages tells how
                    // many pages were actually written.
                    response.put("partial", true);
                    response.put("totalPages", result.totalPages);
                    response.put("changedPages", result.changedPages);
                    response.put("pageSize", result.pageSize);
                    response.put("numPages", result.numPages);
                    notifyFlashProgress(100);
                    call.resolve(response);
                } catch (Exception error) {
                    // A failure also disconnects. The call is rejected with flash_failed and the
                    // message of the exception that stopped the flash.
                    Log.e(TAG, "flashHex failed", error);
                    try {
                        disconnectLocked();
                    } catch (Exception disconnectError) {
                        Log.e(TAG, "flashHex: disconnect after failure failed", disconnectError);
                    }
                    call.reject("Native DAP flash failed: " + error.getMessage(), "flash_failed");
                }
            }
        }).start();
    }

    /**
     * Connects on a worker thread so the USB calls stay off the caller's thread, and drops any
     * earlier connection first, so a failed connect leaves the plugin disconnected. Each failed
     * step rejects with its own code (no_interface, no_endpoint, open_failed, claim_failed) and
     * returns before any field is set.
     */
    private void connectWithDevice(PluginCall call, UsbManager usbManager, UsbDevice device) {
        new Thread(() -> {
            synchronized (connectionLock) {
                try {
                    disconnectLocked();

                    UsbInterface usbInterface = findCmsisDapV2Interface(device);
                    if (usbInterface == null) {
                        Log.w(TAG, "connect: CMSIS-DAP v2 interface not found on " + describeDevice(device));
                        call.reject("CMSIS-DAP v2 bulk interface not found", "no_interface");
                        return;
                    }

                    UsbEndpoint out = findEndpoint(usbInterface, CMSIS_DAP_V2_OUT_ENDPOINT, UsbConstants.USB_DIR_OUT);
                    UsbEndpoint in = findEndpoint(usbInterface, CMSIS_DAP_V2_IN_ENDPOINT, UsbConstants.USB_DIR_IN);
                    if (out == null || in == null) {
                        Log.w(TAG, "connect: expected endpoints missing interface=" + describeInterface(usbInterface) + " out=" + describeEndpoint(out) + "" + describeEndpoint(in));
                        call.reject("CMSIS-DAP v2 bulk endpoints not found", "no_endpoint");
                        return;
                    }

                    UsbDeviceConnection newConnection = usbManager.openDevice(device);
                    if (newConnection == null) {
                        Log.w(TAG, "connect: openDevice returned null for " + describeDevice(device));
                        call.reject("Unable to open CMSIS-DAP USB device", "open_failed");
                        return;
                    }

                    // force=true detaches any kernel driver bound to the interface before claiming
                    // it.
                    boolean claimed = newConnection.claimInterface(usbInterface, true);
                    Log.i(TAG, "connect: claimInterface interfaceNumber=" + usbInterface.getId() + " force=true claimed=" + claimed);
                    // The new connection is closed here because it is not yet stored in a field,
                    // so disconnectLocked could not reach it.
                    if (!claimed) {
                        newConnection.close();
                        call.reject("Unable to claim CMSIS-DAP v2 interface", "claim_failed");
                        return;
                    }

                    connectedDevice = device;
                    connection = newConnection;
                    dapInterface = usbInterface;
                    endpointOut = out;
                    endpointIn = in;

                    // The reported packetSize is the smaller endpoint maximum, capped at 64:
                    // endpoints of 512 and 64 bytes give 64.
                    int maxPacketSize = Math.min(out.getMaxPacketSize(), in.getMaxPacketSize());
                    Log.i(TAG, "connect: success interface=" + describeInterface(usbInterface) + " epOut=" + describeEndpoint(out) + "" + describeEndpoint(in) + " packetSize=" + maxPacketSize);
                    JSObject result = new JSObject();
                    result.put("connected", true);
                    result.put("interfaceNumber", usbInterface.getId());
                    result.put("packetSize", Math.min(CMSIS_DAP_PACKET_SIZE, maxPacketSize));
                    call.resolve(result);
                } catch (Exception error) {
                    Log.e(TAG, "connect failed", error);
                    disconnectLocked();
                    call.reject("CMSIS-DAP USB connect failed: " + error.getMessage(), "connect_failed");
                }
            }
        }).start();
    }

    /**
     * Makes the same interface, endpoint and claim checks as connectWithDevice for the flash path,
     * but reports failures through DapLog.fail instead of rejecting a call, and leaves the fields
     * null on each early return. The caller must already hold connectionLock.
     */
    private void openDapConnectionLocked(UsbManager usbManager, UsbDevice device) throws Exception {
        disconnectLocked();

        UsbInterface usbInterface = findCmsisDapV2Interface(device);
        if (usbInterface == null) {
            DapLog.fail("CMSIS-DAP v2 interface not found");
            return;
        }

        UsbEndpoint out = findEndpoint(usbInterface, CMSIS_DAP_V2_OUT_ENDPOINT, UsbConstants.USB_DIR_OUT);
        UsbEndpoint in = findEndpoint(usbInterface, CMSIS_DAP_V2_IN_ENDPOINT, UsbConstants.USB_DIR_IN);
        if (out == null || in == null) {
            DapLog.fail("CMSIS-DAP v2 bulk endpoints not found");
            return;
        }

        UsbDeviceConnection newConnection = usbManager.openDevice(device);
        if (newConnection == null) {
            DapLog.fail("Unable to open CMSIS-DAP USB device");
            return;
        }

        boolean claimed = newConnection.claimInterface(usbInterface, true);
        Log.i(TAG, "flashHex: claimInterface interfaceNumber=" + usbInterface.getId() + " force=true claimed=" + claimed);
        if (!claimed) {
            newConnection.close();
            DapLog.fail("Unable to claim CMSIS-DAP v2 interface");
            return;
        }

        connectedDevice = device;
        connection = newConnection;
        dapInterface = usbInterface;
        endpointOut = out;
        endpointIn = in;
    }

    /**
     * Releases the interface before closing the connection. Each step's exception is logged and
     * swallowed, so the fields are cleared in every case. Callers hold connectionLock.
     */
    private void disconnectLocked() {
        if (connection != null && dapInterface != null) {
            try {
                boolean released = connection.releaseInterface(dapInterface);
                Log.i(TAG, "disconnect: releaseInterface interfaceNumber=" + dapInterface.getId() + " released=" + released);
            } catch (Exception error) {
                Log.e(TAG, "disconnect: releaseInterface failed", error);
            }
        }
        if (connection != null) {
            try {
                connection.close();
                Log.i(TAG, "disconnect: connection closed");
            } catch (Exception error) {
                Log.e(TAG, "disconnect: close failed", error);
            }
        }
        connectedDevice = null;
        connection = null;
        dapInterface = null;
        endpointOut = null;
        endpointIn = null;
    }

    /**
     * Callers hold connectionLock. DapSession reaches this check through isConnected while
     * flashHexWithDevice holds the lock.
     */
    private boolean isConnectedLocked() {
        return connectedDevice != null && connection != null && dapInterface != null && endpointOut != null && endpointIn != null;
    }

    /**
     * Returns the first device in UsbManager's list whose vendor and product ids both match. With
     * several matching boards, the map's iteration order decides which one is used.
     */
    private UsbDevice findUsbDevice(UsbManager usbManager, int vendorId, int productId) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                return device;
            }
        }
        return null;
    }

    /**
     * Scans interfaces by index and returns the first one with id 5, a vendor-specific class and
     * both expected bulk endpoints. The id compared is the interface number, not the loop index.
     */
    private UsbInterface findCmsisDapV2Interface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface currentInterface = device.getInterface(i);
            if (currentInterface.getId() == CMSIS_DAP_V2_INTERFACE_NUMBER
                && currentInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC
                && hasExpectedBulkEndpoints(currentInterface)) {
                return currentInterface;
            }
        }
        return null;
    }

    private boolean hasExpectedBulkEndpoints(UsbInterface usbInterface) {
        return findEndpoint(usbInterface, CMSIS_DAP_V2_OUT_ENDPOINT, UsbConstants.USB_DIR_OUT) != null
            && findEndpoint(usbInterface, CMSIS_DAP_V2_IN_ENDPOINT, UsbConstants.USB_DIR_IN) != null;
    }

    /**
     * Matches type, direction and full address. Because the address includes the direction bit,
     * 0x85 matches only an IN endpoint and 0x05 only an OUT endpoint.
     */
    private UsbEndpoint findEndpoint(UsbInterface usbInterface, int expectedAddress, int expectedDirection) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                && endpoint.getDirection() == expectedDirection
                && endpoint.getAddress() == expectedAddress) {
                return endpoint;
            }
        }
        return null;
    }

    /**
     * Logs only devices with the target vendor id, with every interface and endpoint, to show why
     * findUsbDevice or findCmsisDapV2Interface may have failed. The product id is logged but not
     * used to filter.
     */
    private void logUsbInventory(UsbManager usbManager, int targetVendorId, int targetProductId) {
        Log.i(
            TAG,
            "USB inventory: deviceCount=" + usbManager.getDeviceList().size()
                + " targetVendor=" + hex16(targetVendorId)
                + " targetProduct=" + hex16(targetProductId)
        );
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() != targetVendorId) {
                continue;
            }
            Log.i(
                TAG,
                "USB inventory: VID match " + describeDevice(device)
                    + " hasPermission=" + usbManager.hasPermission(device)
                    + " interfaceCount=" + device.getInterfaceCount()
            );
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                Log.i(TAG, "USB inventory: interface index=" + i + " " + describeInterface(usbInterface));
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    Log.i(
                        TAG,
                        "USB inventory: endpoint interfaceIndex=" + i
                            + " endpointIndex=" + j
                            + " " + describeEndpoint(usbInterface.getEndpoint(j))
                    );
                }
            }
        }
    }

    private String describeDevice(UsbDevice device) {
        return String.format(
            Locale.ROOT,
            "vendor=0x%04X product=0x%04X name=%s productName=%s",
            device.getVendorId(),
            device.getProductId(),
            device.getDeviceName(),
            device.getProductName()
        );
    }

    private String describeInterface(UsbInterface usbInterface) {
        if (usbInterface == null) {
            return "null";
        }
        return "" + usbInterface.getId()
            + " class=" + usbInterface.getInterfaceClass()
            + " subclass=" + usbInterface.getInterfaceSubclass()
            + " protocol=" + usbInterface.getInterfaceProtocol()
            + " endpoints=" + usbInterface.getEndpointCount();
    }

    private String describeEndpoint(UsbEndpoint endpoint) {
        if (endpoint == null) {
            return "null";
        }
        return String.format(
            Locale.ROOT,
            "address=0x%02X type=%d direction=%d maxPacketSize=%d",
            endpoint.getAddress(),
            endpoint.getType(),
            endpoint.getDirection(),
            endpoint.getMaxPacketSize()
        );
    }

    private String hex16(int value) {
        return String.format(Locale.ROOT, "0x%04X", value);
    }

    /**
     * Masks to 32 bits so a long value logs as eight digits: 0xffffffffL prints as 0xFFFFFFFF.
     */
    private String hex32(long value) {
        return String.format(Locale.ROOT, "0x%08X", value & 0xffffffffL);
    }

    private int intOption(PluginCall call, String key, int fallback) {
        Integer value = call.getInt(key);
        return value == null ? fallback : value;
    }

    /**
     * Reads the raw JSON value so numbers above Integer.MAX_VALUE survive, for example a mask of
     * 0xFFFFFFFF sent as 4294967295. Non-numeric values and missing keys give the fallback.
     */
    private long longOption(PluginCall call, String key, long fallback) {
        Object value = call.getData().opt(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return fallback;
    }

    /**
     * Needs four bytes from offset, so offset + 3 must be a valid index; shorter data or a
     * negative offset counts as a miss. Bytes 01 00 02 00 at offset 3 form 0x00020001, which
     * matches with mask 0x00020000 and expected value 0x00020000. The expected value is not
     * masked, so bits outside the mask must be zero in it.
     */
    private boolean matchesLittleEndianWord(byte[] data, int offset, long mask, long expectedValue) {
        if (offset < 0 || offset + 3 >= data.length) {
            return false;
        }
        long wordValue =
            (data[offset] & 0xffL)
                | ((data[offset + 1] & 0xffL) << 8)
                | ((data[offset + 2] & 0xffL) << 16)
                | ((data[offset + 3] & 0xffL) << 24);
        return (wordValue & mask) == expectedValue;
    }

    /**
     * Truncates to whole milliseconds, so 1.9 ms counts as 1.
     */
    private long elapsedMsSince(long startNs) {
        return (System.nanoTime() - startNs) / 1_000_000L;
    }

    /**
     * Registers a receiver for the answer, then asks UsbManager for permission. The system shows
     * its dialog and broadcasts the result through the PendingIntent. A missing
     * EXTRA_PERMISSION_GRANTED counts as denied.
     */
    private void requestUsbPermission(UsbManager usbManager, UsbDevice device, Runnable onGranted, Runnable onDenied) {
        Log.i(TAG, "requestUsbPermission: launching requestPermission for " + describeDevice(device));
        BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregisters before running a callback so later broadcasts do not call it again.
                // The exception thrown if the receiver was already removed is ignored, so the
                // callback still runs.
                try {
                    context.unregisterReceiver(this);
                } catch (Exception ignored) {
                }
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                Log.i(TAG, "requestUsbPermission: result granted=" + granted + " for " + describeDevice(device));
                if (granted) {
                    onGranted.run();
                } else {
                    onDenied.run();
                }
            }
        };

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // From Android 13 a runtime receiver must declare whether it is exported; not exported
        // keeps broadcasts from other apps away from it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(usbPermissionReceiver, filter);
        }

        Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
        // setPackage limits the broadcast to this app.
        permissionIntent.setPackage(getContext().getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android 12 a PendingIntent must state its mutability. It is mutable because
        // UsbManager adds the grant extra to it when it fires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every request and
        // updates its extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, permissionIntent, flags);
        usbManager.requestPermission(device, pendingIntent);
    }

    /**
     * Clamps to 0..100 and emits flashProgress to JavaScript listeners. partialFlashCore sends the
     * per-page values between the 0 and 100 sent by flashHexWithDevice.
     */
    private void notifyFlashProgress(int percent) {
        JSObject data = new JSObject();
        data.put("percent", Math.max(0, Math.min(100, percent)));
        notifyListeners("flashProgress", data);
    }

    private void resolvePollTransfer(PluginCall call, boolean matched, byte[] responseBytes) {
        JSObject result = new JSObject();
        result.put("matched", matched);
        result.put("data", Base64.encodeToString(responseBytes, Base64.NO_WRAP));
        call.resolve(result);
    }

    /**
     * Minimal CMSIS-DAP + Cortex-M debug client for micro:bit hex flashing.
     */
    public class DapSession {

        /**
         * Command ids of the CMSIS-DAP requests used here; sendRaw checks that each response's
         * first byte echoes the id.
         */
        private static final int DAP_CONNECT = 0x02;
        private static final int DAP_DISCONNECT = 0x03;
        private static final int DAP_TRANSFER_CONFIGURE = 0x04;
        private static final int DAP_TRANSFER = 0x05;
        private static final int DAP_TRANSFER_BLOCK = 0x06;
        private static final int DAP_SWJ_SEQUENCE = 0x12;
        private static final int DAP_SWJ_CLOCK = 0x11;
        private static final int DAP_WRITE_ABORT = 0x08;
        private static final int DAP_RESET_TARGET = 0x0A;
        private static final int DAP_OK = 0;

        /**
         * OK acknowledge in the status byte of DAP_Transfer and DAP_TransferBlock replies;
         * checkTransferStatus handles every other value.
         */
        private static final int TRANSFER_OK = 0x01;

        private static final int PORT_DEBUG = 0;
        /**
         * Power-up request and acknowledge bits in DP CTRL/STAT. connectTarget sets the request
         * bits, then waits until the read value, masked, equals the acknowledge value.
         */
        private static final int CTRL_STAT_POWER_REQ = 0x50000000;
        private static final long CTRL_STAT_POWER_ACK = 0xA0000000L;

        /**
         * DP register addresses. ABORT and DPIDR share address 0 and are told apart by direction:
         * DPIDR is read, ABORT is written.
         */
        private static final int DP_DPIDR = 0x00;
        private static final int DP_ABORT = 0x00;
        private static final int DP_SELECT = 0x08;
        private static final int DP_CTRL_STAT = 0x04;
        private static final int ABORT_STKERRCLR = 0x04;

        /**
         * MEM-AP registers: CSW sets the access size and mode, TAR the target address, and DRW
         * moves data at TAR. Every access ORs CSW_VALUE with the 32-bit size code.
         */
        private static final int AP_CSW = 0x00;
        private static final int AP_TAR = 0x04;
        private static final int AP_DRW = 0x0C;
        private static final int CSW_VALUE = 0x23000050;
        private static final int CSW_SIZE32 = 2;

        /**
         * Core register numbers written to DCRSR; executeAsync and runFlash pass r0 upward as
         * their own numbers.
         */
        private static final int CORE_REGISTER_SP = 13;
        private static final int CORE_REGISTER_LR = 14;
        private static final int CORE_REGISTER_PC = 15;

        /**
         * A write to DHCSR takes effect only with DBGKEY in the top half, so every write here ORs
         * it in.
         */
        private static final int DHCSR_DBGKEY = 0xA05F0000;
        private static final int DHCSR_C_DEBUGEN = 0x01;
        private static final int DHCSR_C_HALT = 0x02;
        private static final int DHCSR_S_HALT = 0x00020000;
        private static final int DHCSR_S_REGRDY = 0x00010000;
        private static final int DHCSR_S_RESET_ST = 0x02000000;
        /**
         * DCRSR bit that makes a register transfer a write from DCRDR into the core register.
         */
        private static final int DCRSR_REGWNR = 1 << 16;
        /**
         * Vector catch on core reset: while it is set the core halts at the first instruction
         * after a reset, which reset(true) relies on.
         */
        private static final int DEMCR_VC_CORERESET = 0x01;
        private static final int NVIC_AIRCR_SYSRESETREQ = 0x04;
        private static final int NVIC_AIRCR_VECTKEY = 0x05FA0000;
        private static final int DFSR_CLEAR = 7;

        private static final int DEBUG_DHCSR = 0xE000EDF0;
        private static final int DEBUG_DCRSR = 0xE000EDF4;
        private static final int DEBUG_DCRDR = 0xE000EDF8;
        private static final int DEBUG_DEMCR = 0xE000EDFC;
        private static final int NVIC_AIRCR = 0xE000ED0C;
        private static final int DEBUG_DFSR = 0xE000ED30;

        /**
         * TAR auto-increment is relied on only within one 1 KiB block, so writeBlockAsync splits
         * writes at these boundaries.
         */
        private static final int MEM_AP_TAR_AUTO_INCREMENT_WRAP_BYTES = 1024;

        /**
         * Factory information registers read by flashHex: the page size in bytes and the page
         * count, whose product is the flash size.
         */
        private static final int FICR_CODEPAGESIZE = 0x10000010;
        private static final int FICR_CODESIZE = 0x10000014;
        private static final int FICR_DEVICE_ID_1 = 0x10000064;

        private static final int MODE_WRITE = 0;
        private static final int MODE_READ = 2;

        /**
         * Target RAM layout: the loaded routine sits at LOAD_ADDR and SP starts at STACK_ADDR.
         * DATA_ADDR holds the checksum output and the two page buffers of pageSize bytes each.
         */
        private static final int LOAD_ADDR = 0x20000000;
        private static final int DATA_ADDR = 0x20002000;
        private static final int STACK_ADDR = 0x20001000;

        /**
         * Bound for each wait on a halt, a resume, power-up or a page write; softwareReset has its
         * own 10 s deadline.
         */
        private static final int FLASH_TIMEOUT_MS = 10000;
        private static final int WAIT_FOR_HALT_POLL_DELAY_MS = 2;

        /**
         * Set from the factory registers by flashHex and used by the page and block helpers, so
         * both stay 0 until flashHex has read them.
         */
        private int pageSize;
        private int numPages;
        /**
         * Last DP SELECT and AP CSW values queued in this session, so a matching write is left out
         * of later batches. They change when an operation is built, not when it is sent.
         */
        private Integer selectedAddress;
        private Integer cswValue;

        /**
         * Flashes a Universal Hex payload over DAPLink/CMSIS-DAP and SWD.
         */
        public FlashResult flashHex(String universalHex) throws Exception {
            // If the first halt-and-reset fails, the debug port is brought up again and the reset
            // is retried once; a second failure propagates.
            connectTarget();
            try {
                reset(true);
            } catch (Exception resetError) {
                Log.w(TAG, "flashHex: initial reset failed, reconnecting target", resetError);
                connectTarget();
                reset(true);
            }
            // The value is discarded. The read, with its retries on transfer errors, must succeed
            // before the geometry registers are read.
            readMem32WaitOnError(FICR_DEVICE_ID_1);
            pageSize = readMem32WaitOnError(FICR_CODEPAGESIZE);
            numPages = readMem32WaitOnError(FICR_CODESIZE);
            if (pageSize <= 0 || numPages <= 0) {
                throw new Exception(
                    "Invalid target flash geometry pageSize="
                        + pageSize
                        + " numPages="
                        + numPages
                );
            }

            // Example: pageSize 4096 and numPages 128 give 524288 bytes, above 0x40000, so board
            // id 0x9903 picks that board's part; 1024 times 256 gives exactly 0x40000, which
            // selects 0x9900.
            int flashSize = pageSize * numPages;
            int boardId = (flashSize > 0x00040000) ? 0x9903 : 0x9900;
            String boardPart = MicrobitDapUsbPlugin.selectBoardPart(MicrobitDapUsbPlugin.this, universalHex, boardId);
            // The image becomes one flashSize-byte array starting at address 0, with 0xFF wherever
            // the hex has no data.
            byte[] flashData = MicrobitDapUsbPlugin.parseIntelHex(MicrobitDapUsbPlugin.this, boardPart, flashSize);

            // Checksums run before the page writer is loaded because both routines are placed at
            // LOAD_ADDR; loading the writer afterwards overwrites the checksum code.
            byte[] flashChecksums = getFlashChecksums();
            writeBlockAsync(LOAD_ADDR, MicrobitDapUsbPlugin.getFlashPageBin());
            // Pages cover the whole image, including pages left as all 0xFF, so for a power-of-two
            // page size totalPages equals flashSize / pageSize.
            List<FlashPage> allPages = MicrobitDapUsbPlugin.alignToPages(MicrobitDapUsbPlugin.this, flashData, pageSize);
            int totalPages = allPages.size();
            List<FlashPage> pages = MicrobitDapUsbPlugin.filterChangedPages(MicrobitDapUsbPlugin.this, allPages, flashChecksums, pageSize);
            Log.i(
                TAG,
                "flashHex: totalPages=" + totalPages
                + " changedPages=" + pages.size()
                + " pageSize=" + pageSize
                + " numPages=" + numPages
            );

            partialFlashCore(pages);
            try {
                reset(false);
            } catch (Exception resetError) {
                Log.w(TAG, "post-flash reset failed (non-fatal)", resetError);
            }
            return new FlashResult(totalPages, pages.size(), pageSize, numPages);
        }

        /**
         * Brings up the SWD link and debug power. After the DAP connect and line sequences it
         * reads DPIDR and discards the value. In one batch it then clears sticky errors through
         * ABORT, selects AP 0 bank 0 and requests power-up, and finally polls CTRL/STAT every
         * millisecond for the acknowledge bits.
         */
        private void connectTarget() throws Exception {
            cmsisConnect();
            readDP(DP_DPIDR);
            List<DapOperation> ops = new ArrayList<>();
            ops.add(writeDPCommand(DP_ABORT, ABORT_STKERRCLR));
            // Going through writeDPCommandList records 0 as the cached SELECT, so later accesses
            // to bank 0 of AP 0 add no SELECT write.
            ops.addAll(writeDPCommandList(DP_SELECT, 0x00000000));
            ops.add(writeDPCommand(DP_CTRL_STAT, CTRL_STAT_POWER_REQ));
            transferSequence(ops);

            long deadline = System.nanoTime() + FLASH_TIMEOUT_MS * 1_000_000L;
            while ((readDP(DP_CTRL_STAT) & 0xA0000000L) != CTRL_STAT_POWER_ACK) {
                if (System.nanoTime() > deadline) {
                    DapLog.fail("Timed out waiting for debug power-up");
                    break;
                }
                Thread.sleep(1);
            }
        }

        private void cmsisConnect() throws Exception {
            // DAP_SWJ_Clock: 4 MHz (U32, little-endian).
            sendChecked(new byte[] { (byte) DAP_SWJ_CLOCK, 0x00, 0x09, 0x3D, 0x00 });
            // DAP_Connect: port 1 = SWD; the answer is the port connected, 0 when it failed.
            byte[] response = sendRaw(new byte[] { (byte) DAP_CONNECT, 0x01 });
            if (response.length < 2 || response[1] == 0) {
                DapLog.fail("DAP_CONNECT failed");
                return;
            }
            // DAP_TransferConfigure: 0 idle cycles, 80 WAIT retries, 0 match retries (U8, U16, U16).
            sendChecked(new byte[] { (byte) DAP_TRANSFER_CONFIGURE, 0x00, 0x50, 0x00, 0x00, 0x00 });
            // Each sequence gives its bit count and ceil(count / 8) bytes: 56 bits take 7 bytes of
            // 0xFF, and the final 8 zero bits take one byte. sendChecked fails on a non-zero
            // status in byte 1.
            swjSequence(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }, 56);
            swjSequence(new byte[] { (byte) 0x9e, (byte) 0xe7 }, 16);
            swjSequence(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }, 56);
            swjSequence(new byte[] { 0x00 }, 8);
        }

        /**
         * A failed DAP_Disconnect is logged, not thrown.
         */
        private void disconnectTarget() {
            try {
                sendRaw(new byte[] { (byte) DAP_DISCONNECT });
            } catch (Exception error) {
                Log.w(TAG, "DAP_DISCONNECT failed", error);
            }
        }

        /**
         * Writes the changed pages in list order and reports progress before each one: three pages
         * report 0, 33 and 67, then 100 after the loop. Each page is paired with the next so
         * partialFlashPage can upload the next one while the current one is written.
         */
        private void partialFlashCore(List<FlashPage> pages) throws Exception {
            for (int index = 0; index < pages.size(); index++) {
                notifyFlashProgress(pages.isEmpty() ? 100 : Math.round(index * 100f / pages.size()));
                FlashPage page = pages.get(index);
                FlashPage nextPage = index + 1 < pages.size() ? pages.get(index + 1) : null;
                partialFlashPage(page, nextPage, index);
            }
            notifyFlashProgress(100);
        }

        /**
         * Skips pages at or above 0x10000000, compared as unsigned values. The image built by
         * flashHex starts at address 0, so its pages stay below that.
         */
        private void partialFlashPage(FlashPage page, FlashPage nextPage, int index) throws Exception {
            int pageAddr = page.targetAddr;
            if ((pageAddr & 0xFFFFFFFFL) >= 0x10000000L) {
                return;
            }

            // Two RAM buffers alternate so the next page can be uploaded while the current one is written.
            int dataAddr = ((index & 1) != 0) ? DATA_ADDR : DATA_ADDR + pageSize;
            // Even indexes write from DATA_ADDR + pageSize and odd ones from DATA_ADDR, and the
            // next page goes to the other buffer. Page 0 runs from the upper buffer and preloads
            // page 1 into the lower one. Only index 0 uploads its own data, because each later
            // page was uploaded by the previous call.
            int nextDataAddr = ((index & 1) != 0) ? DATA_ADDR + pageSize : DATA_ADDR;
            if (index == 0) {
                writeBlockAsync(dataAddr, MicrobitDapUsbPlugin.toWords(MicrobitDapUsbPlugin.this, page.data));
            }

            // runFlash returns as soon as the core runs, so the next page's upload overlaps this
            // page's erase and write. waitForHalt then waits for the routine's breakpoint before
            // the core is used for the next page.
            runFlash(page, dataAddr);
            if (nextPage != null) {
                writeBlockAsync(nextDataAddr, MicrobitDapUsbPlugin.toWords(MicrobitDapUsbPlugin.this, nextPage.data));
            }
            waitForHalt(FLASH_TIMEOUT_MS);
        }

        /**
         * Runs COMPUTE_CHECKSUMS2 with r0 = DATA_ADDR for output, r1 = 0 as the first flash
         * address, r2 = pageSize and r3 = numPages. PC is LOAD_ADDR + 1 so the core stays in Thumb
         * state. The routine produces two words per page: 256 pages give 512 words, or 2048 bytes,
         * read back from DATA_ADDR.
         */
        private byte[] getFlashChecksums() throws Exception {
            executeAsync(
                LOAD_ADDR,
                MicrobitDapUsbPlugin.getChecksumsTable(),
                STACK_ADDR,
                LOAD_ADDR + 1,
                0xFFFFFFFF,
                DATA_ADDR,
                0,
                pageSize,
                numPages
            );
            return readBlockAsync(DATA_ADDR, 2 * numPages);
        }

        /**
         * Starts the page writer. PC = LOAD_ADDR + 5 enters the routine at LOAD_ADDR + 4 in Thumb
         * state, and LR = LOAD_ADDR + 1 returns to the halt at LOAD_ADDR. r0, r1 and r2 carry the
         * page address, the RAM buffer and the word count; pageSize 1024 gives 256 words.
         * resume(false) does not wait, leaving waitForHalt to the caller.
         */
        private void runFlash(FlashPage page, int dataAddr) throws Exception {
            halt(true);
            writeCoreRegister(CORE_REGISTER_PC, LOAD_ADDR + 5);
            writeCoreRegister(CORE_REGISTER_LR, LOAD_ADDR + 1);
            writeCoreRegister(CORE_REGISTER_SP, STACK_ADDR);
            writeCoreRegister(0, page.targetAddr);
            writeCoreRegister(1, dataAddr);
            writeCoreRegister(2, pageSize >> 2);

            resume(false);
        }

        /**
         * Does nothing if the core is already halted. Otherwise it sets C_HALT along with
         * C_DEBUGEN and, if asked, polls DHCSR until S_HALT is set.
         */
        private void halt(boolean waitForCommand) throws Exception {
            if (isHalted()) {
                return;
            }
            writeMem32(DEBUG_DHCSR, DHCSR_DBGKEY | DHCSR_C_DEBUGEN | DHCSR_C_HALT);
            if (waitForCommand) {
                waitUntilHalted(FLASH_TIMEOUT_MS);
            }
        }

        private boolean isHalted() throws Exception {
            return (readMem32(DEBUG_DHCSR) & DHCSR_S_HALT) != 0;
        }

        /**
         * Polls every 2 ms until S_HALT is set or timeoutMs has passed. The deadline uses a long
         * product, so 10000 ms does not overflow an int.
         */
        private void waitUntilHalted(int timeoutMs) throws Exception {
            long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
            while (!isHalted()) {
                if (System.nanoTime() > deadline) {
                    DapLog.fail("timeout");
                    break;
                }
                Thread.sleep(2);
            }
        }

        /**
         * Does nothing if the core is running. Otherwise it writes DFSR_CLEAR to DFSR, whose bits
         * clear when written with ones, then writes DHCSR without C_HALT so the core runs.
         */
        private void resume(boolean waitForCommand) throws Exception {
            if (!isHalted()) {
                return;
            }
            writeMem32(
                DEBUG_DFSR,
                DFSR_CLEAR
            );
            writeMem32(DEBUG_DHCSR, DHCSR_DBGKEY | DHCSR_C_DEBUGEN);
            if (waitForCommand) {
                waitUntilRunning(FLASH_TIMEOUT_MS);
            }
        }

        private void waitUntilRunning(int timeoutMs) throws Exception {
            long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
            while (isHalted()) {
                if (System.nanoTime() > deadline) {
                    DapLog.fail("timeout");
                    break;
                }
                Thread.sleep(2);
            }
        }

        /**
         * Halts the core, loads code at loadAddr, and sets PC, LR, SP and r0 upward from
         * registers, which may hold at most 12 values. It then resumes, waits until the core runs,
         * and waits again for it to halt, so it returns only after the routine has stopped or the
         * wait has timed out.
         */
        private void executeAsync(int loadAddr, int[] code, int sp, int pc, int lr, int... registers) throws Exception {
            if (registers.length > 12) {
                throw new Exception("Only 12 general purpose registers but got " + registers.length + " values");
            }

            halt(true);
            writeBlockAsync(loadAddr, code);
            writeCoreRegister(CORE_REGISTER_PC, pc);
            writeCoreRegister(CORE_REGISTER_LR, lr);
            writeCoreRegister(CORE_REGISTER_SP, sp);
            for (int register = 0; register < registers.length; register++) {
                writeCoreRegister(register, registers[register]);
            }
            resume(true);
            waitForHalt(FLASH_TIMEOUT_MS);
        }

        /**
         * Polls DHCSR every 2 ms with a packet built once, until hasHaltedStatus finds S_HALT in
         * the first read word or the deadline passes. The status byte is not checked; a reply
         * without valid read data simply fails to match.
         */
        private void waitForHalt(int timeoutMs) throws Exception {
            long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
            byte[] packet = buildTransferPacket(readMem32Command(DEBUG_DHCSR));
            int attempts = 0;
            while (true) {
                attempts++;
                byte[] lastResponse = sendRaw(packet);
                if (MicrobitDapUsbPlugin.hasHaltedStatus(MicrobitDapUsbPlugin.this, lastResponse)) {
                    break;
                }
                if (System.nanoTime() > deadline) {
                    Log.i(
                        TAG,
                        "waitForHalt: timeout attempts="
                            + attempts
                            + " lastResponseBytes="
                            + lastResponse.length
                    );
                    DapLog.fail("timeout");
                    break;
                }
                Thread.sleep(WAIT_FOR_HALT_POLL_DELAY_MS);
            }
        }

        /**
         * Encodes DAP_Transfer: the command, DAP index 0 and the operation count, then for each
         * operation its request byte and a 4-byte little-endian value, zero for reads. Three
         * operations take 3 + 15 = 18 bytes; transferSequence's limit of 12 operations keeps a
         * packet at 63 bytes.
         */
        private byte[] buildTransferPacket(List<DapOperation> operations) {
            byte[] request = new byte[3 + operations.size() * 5];
            request[0] = (byte) DAP_TRANSFER;
            request[1] = 0x00;
            request[2] = (byte) operations.size();
            int offset = 3;
            for (DapOperation operation : operations) {
                request[offset++] = (byte) operation.request;
                MicrobitDapUsbPlugin.writeWord(MicrobitDapUsbPlugin.this, request, offset, operation.value);
                offset += 4;
            }
            return request;
        }

        /**
         * Writes DCRDR, then DCRSR with REGWNR, and reads DHCSR in the same batch to check
         * S_REGRDY. Writing PC with LOAD_ADDR + 5 puts 15 | 0x10000 = 0x1000F in DCRSR. With CSW
         * and SELECT cached the batch holds six operations, which fit in one DAP_Transfer.
         */
        private void writeCoreRegister(int register, int value) throws Exception {
            List<DapOperation> ops = new ArrayList<>();
            ops.addAll(writeCoreRegisterCommand(register, value));
            ops.addAll(readMem32Command(DEBUG_DHCSR));
            int[] data = transferSequence(ops);
            if (data.length == 0 || (data[0] & DHCSR_S_REGRDY) == 0) {
                DapLog.fail("Register not ready");
            }
        }

        private List<DapOperation> writeCoreRegisterCommand(int register, int value) {
            List<DapOperation> ops = new ArrayList<>();
            ops.addAll(writeMem32Command(DEBUG_DCRDR, value));
            ops.addAll(writeMem32Command(DEBUG_DCRSR, register | DCRSR_REGWNR));
            return ops;
        }

        /**
         * Batches a CSW write, a TAR write and a DRW read. In a fresh session with SELECT already
         * 0 that is three operations; later calls send only TAR and DRW because CSW is cached. The
         * first read value is the word.
         */
        private int readMem32(int address) throws Exception {
            List<DapOperation> ops = readMem32Command(address);
            int[] data = transferSequence(ops);
            if (data.length == 0) {
                DapLog.fail("readMem32 returned no data");
                return 0;
            }
            return data[0];
        }

        /**
         * Retries up to 20 times, 20 ms apart, but only while the exception message starts with
         * Transfer, as the texts in transfer and checkTransferStatus do. Any other error is
         * rethrown at once, and after the last attempt the last error is thrown.
         */
        private int readMem32WaitOnError(int address) throws Exception {
            Exception lastError = null;
            for (int attempt = 0; attempt < 20; attempt++) {
                try {
                    return readMem32(address);
                } catch (Exception error) {
                    lastError = error;
                    String message = error.getMessage();
                    if (message == null || !message.startsWith("Transfer")) {
                        throw error;
                    }
                    Thread.sleep(20);
                }
            }
            throw lastError == null ? new Exception("readMem32WaitOnError failed") : lastError;
        }

        private List<DapOperation> readMem32Command(int address) {
            List<DapOperation> ops = new ArrayList<>();
            ops.addAll(writeAPCommandList(AP_CSW, CSW_VALUE | CSW_SIZE32));
            ops.addAll(writeAPCommandList(AP_TAR, address));
            ops.addAll(readAPCommandList(AP_DRW));
            return ops;
        }

        /**
         * No read operation is queued, so transferSequence returns an empty array here.
         */
        private void writeMem32(int address, int value) throws Exception {
            List<DapOperation> ops = writeMem32Command(address, value);
            transferSequence(ops);
        }

        private List<DapOperation> writeMem32Command(int address, int value) {
            List<DapOperation> ops = new ArrayList<>();
            ops.addAll(writeAPCommandList(AP_CSW, CSW_VALUE | CSW_SIZE32));
            ops.addAll(writeAPCommandList(AP_TAR, address));
            ops.addAll(writeAPCommandList(AP_DRW, value));
            return ops;
        }

        /**
         * Sets CSW and TAR only when checkTransferWait is true, which writeBlockAsync passes for
         * the first chunk of each 1 KiB segment; later chunks continue from the auto-incremented
         * TAR. On an error whose message contains WAIT it waits 100 ms and retries with TAR set
         * again, so the retry starts at this chunk's address.
         */
        private void writeBlockCore(int address, int[] data, boolean checkTransferWait) throws Exception {
            try {
                if (checkTransferWait) {
                    List<DapOperation> ops = new ArrayList<>();
                    ops.addAll(writeAPCommandList(AP_CSW, CSW_VALUE | CSW_SIZE32));
                    ops.addAll(writeAPCommandList(AP_TAR, address));
                    transferSequence(ops);
                }
                writeRegRepeat(apReg(AP_DRW, MODE_WRITE), data);
            } catch (Exception error) {
                if (error.getMessage() != null && error.getMessage().contains("WAIT")) {
                    Log.i(TAG, "Transfer wait, write block");
                    Thread.sleep(100);
                    writeBlockCore(address, data, true);
                    return;
                }
                throw error;
            }
        }

        /**
         * Reads length words in windows that end on pageSize boundaries; the first window's end is
         * rounded down so later windows are aligned. For address 0x20002100, pageSize 1024 and 512
         * words, the windows are 192 words up to 0x20002400, then 256, then 64. The mask assumes
         * pageSize is a power of two.
         */
        private byte[] readBlockAsync(int address, int length) throws Exception {
            List<byte[]> blocks = new ArrayList<>();
            boolean firstTransfer = true;
            int blockAddr = address;
            while (blockAddr < address + length * 4) {
                int nextBlockAddr = blockAddr + pageSize;
                if (firstTransfer) {
                    nextBlockAddr &= ~(pageSize - 1);
                }
                int windowLength = Math.min(nextBlockAddr - blockAddr, address + length * 4 - blockAddr) >> 2;
                blocks.add(readBlockCore(blockAddr, windowLength));
                blockAddr = nextBlockAddr;
                firstTransfer = false;
            }

            int totalBytes = 0;
            for (byte[] block : blocks) {
                totalBytes += block.length;
            }

            // Trims the result to exactly length * 4 bytes when the blocks came back longer.
            totalBytes = Math.min(totalBytes, length * 4);
            byte[] response = new byte[totalBytes];
            int offset = 0;
            for (byte[] block : blocks) {
                int copyLen = Math.min(block.length, totalBytes - offset);
                if (copyLen <= 0) {
                    break;
                }
                System.arraycopy(block, 0, response, offset, copyLen);
                offset += copyLen;
            }
            return response;
        }

        /**
         * Sets CSW and TAR once, then issues DAP_Transfer requests of 15 DRW reads each (an
         * 18-byte request and a 63-byte reply) and trims the result to length words. For 256 words
         * it sends 18 requests, reads 270 words and keeps 256.
         */
        private byte[] readBlockCore(int address, int length) throws Exception {
            List<DapOperation> ops = new ArrayList<>();
            ops.addAll(writeAPCommandList(AP_CSW, CSW_VALUE | CSW_SIZE32));
            ops.addAll(writeAPCommandList(AP_TAR, address));
            transferSequence(ops);

            int readRequests = (int) Math.ceil(length / 15.0);
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            for (int i = 0; i < readRequests; i++) {
                byte[] chunk = readRegRepeat(apReg(AP_DRW, MODE_READ), 15);
                response.write(chunk, 0, chunk.length);
            }
            byte[] result = response.toByteArray();
            return Arrays.copyOf(result, length * 4);
        }

        /**
         * Writes words in DAP_TransferBlock chunks of at most 14 words (5 + 56 = 61 bytes), split
         * so that no chunk crosses a 1 KiB boundary. Example: 300 words at 0x20000000 make a
         * 256-word segment in 19 chunks and a 44-word segment in 4, logged as 23 chunks, 2 setups
         * and 27 nominal commands. Each chunk is sent and checked before the next.
         */
        private void writeBlockAsync(int address, int[] data) throws Exception {
            if ((address & 3) != 0) {
                throw new Exception("writeBlockAsync address must be 32-bit aligned: 0x" + Integer.toHexString(address));
            }

            int maxChunkWords = Math.max(1, CMSIS_DAP_PACKET_SIZE / 4 - 2);
            int offset = 0;
            int chunksSent = 0;
            int autoIncrementSegments = 0;
            int tar = address;
            while (offset < data.length) {
                int currentAddr = address + offset * 4;
                if (currentAddr != tar) {
                    DapLog.fail("writeBlockAsync address discontinuity");
                    return;
                }
                // Bytes left before the next 1 KiB boundary: at 0x200003F0 only 16 bytes remain,
                // so that segment is at most 4 words.
                int segmentBytesAvailable =
                    MEM_AP_TAR_AUTO_INCREMENT_WRAP_BYTES - (currentAddr & (MEM_AP_TAR_AUTO_INCREMENT_WRAP_BYTES - 1));
                int segmentWords = Math.min(data.length - offset, segmentBytesAvailable >> 2);
                if (segmentWords <= 0) {
                    DapLog.fail("writeBlockAsync segment crosses TAR auto-increment boundary");
                    return;
                }

                tar += segmentWords * 4;
                if ((currentAddr & ~(MEM_AP_TAR_AUTO_INCREMENT_WRAP_BYTES - 1))
                    != ((tar - 1) & ~(MEM_AP_TAR_AUTO_INCREMENT_WRAP_BYTES - 1))) {
                    DapLog.fail("writeBlockAsync segment crosses TAR auto-increment boundary");
                    return;
                }
                autoIncrementSegments++;

                int segmentOffset = 0;
                while (segmentOffset < segmentWords) {
                    int words = Math.min(segmentWords - segmentOffset, maxChunkWords);
                    int[] subset = Arrays.copyOfRange(data, offset, offset + words);
                    int chunkAddr = address + (offset * 4);
                    int chunkLastWordAddr = chunkAddr + ((words - 1) * 4);
                    if ((chunkAddr & ~(MEM_AP_TAR_AUTO_INCREMENT_WRAP_BYTES - 1))
                        != (chunkLastWordAddr & ~(MEM_AP_TAR_AUTO_INCREMENT_WRAP_BYTES - 1))) {
                        DapLog.fail("writeBlockAsync chunk crosses TAR auto-increment boundary");
                        return;
                    }
                    writeBlockCore(chunkAddr, subset, segmentOffset == 0);
                    offset += words;
                    segmentOffset += words;
                    chunksSent++;
                }
            }
            int transferRequests = autoIncrementSegments * 2 + chunksSent;
            Log.i(
                TAG,
                "writeBlockAsync: bytes=" + (data.length * 4)
                    + " chunks=" + chunksSent
                    + " setup=" + autoIncrementSegments
                    + " nominalDapCommands=" + transferRequests
            );
        }

        /**
         * SELECT takes the AP number from the top byte of the address and the bank from bits 7:4.
         * For CSW, TAR and DRW both are 0, which matches the cached SELECT and adds no write.
         */
        private List<DapOperation> readAPCommandList(int address) {
            List<DapOperation> writeSelect = writeDPCommandList(DP_SELECT, (address & 0xff000000) | (address & 0xf0));
            List<DapOperation> operations = new ArrayList<>(writeSelect);
            operations.add(readAPCommandRaw(address));
            return operations;
        }

        private List<DapOperation> writeAPCommandList(int address, int value) {
            // CSW writes are skipped when the cached value already matches.
            if (address == AP_CSW) {
                if (cswValue == null || cswValue != value) {
                    cswValue = value;
                } else {
                    return new ArrayList<>();
                }
            }

            List<DapOperation> operations = writeDPCommandList(DP_SELECT, (address & 0xff000000) | (address & 0xf0));
            List<DapOperation> apCommands = new ArrayList<>(operations);
            apCommands.add(writeAPCommandRaw(address, value));
            return apCommands;
        }

        /**
         * Request bits per CMSIS-DAP: bit 0 selects the AP, bit 1 marks a read, and bits 3:2 give
         * the register. A DRW read is 0x0C | 2 | 1 = 0x0F, and a TAR write is 0x04 | 1 = 0x05.
         */
        private DapOperation readAPCommandRaw(int address) {
            return new DapOperation(address | 2 | 1, 0, true);
        }

        private DapOperation writeAPCommandRaw(int address, int value) {
            return new DapOperation(address | 1, value, false);
        }

        private List<DapOperation> writeDPCommandList(int address, int value) {
            if (address == DP_SELECT) {
                Integer previous = selectedAddress;
                if (previous == null || previous != value) {
                    selectedAddress = value;
                } else {
                    return new ArrayList<>();
                }
            }
            return new ArrayList<>(Arrays.asList(writeDPCommand(address, value)));
        }

        private DapOperation writeDPCommand(int address, int value) {
            return new DapOperation(address, value, false);
        }

        private DapOperation readDPCommand(int address) {
            return new DapOperation(address | 2, 0, true);
        }

        /**
         * Maps an AP register address to an index from 4 to 7 for regRequest: DRW 0x0C gives
         * ((0x0D & 0xC) >> 2) + 4 = 7. The mode bits fall outside the 0xC mask.
         */
        private int apReg(int address, int mode) {
            return (((address | mode | 1) & 0xc) >> 2) + 4;
        }

        /**
         * Sends DAP_TransferBlock with a 16-bit count, one request byte and the words
         * little-endian. The reply holds the command, the count done in bytes 1 and 2, and the
         * acknowledge in byte 3; a count other than the number of words sent is reported.
         */
        private void writeRegRepeat(int reg, int[] values) throws Exception {
            int request = regRequest(reg, true);
            byte[] packet = new byte[5 + values.length * 4];
            packet[0] = (byte) DAP_TRANSFER_BLOCK;
            packet[1] = 0x00;
            packet[2] = (byte) (values.length & 0xff);
            packet[3] = (byte) ((values.length >>> 8) & 0xff);
            packet[4] = (byte) request;
            int offset = 5;
            for (int value : values) {
                MicrobitDapUsbPlugin.writeWord(MicrobitDapUsbPlugin.this, packet, offset, value);
                offset += 4;
            }
            byte[] response = sendRaw(packet);
            if (response.length < 4) {
                DapLog.fail("(many-wr) response too short");
                return;
            }
            int responseLength = (response[1] & 0xff) | ((response[2] & 0xff) << 8);
            if (responseLength != values.length) {
                DapLog.fail("(many-wr) Transfer count mismatch");
                return;
            }
            checkTransferStatus(response[3] & 0xff);
        }

        /**
         * Sends DAP_Transfer with the same read request repeated, which reads DRW repeat times
         * while TAR auto-increments. Byte 1 of the reply must equal repeat, and the words start at
         * byte 3.
         */
        private byte[] readRegRepeat(int reg, int repeat) throws Exception {
            int request = regRequest(reg, false);
            byte[] packet = new byte[3 + repeat];
            packet[0] = (byte) DAP_TRANSFER;
            packet[1] = 0x00;
            packet[2] = (byte) repeat;
            Arrays.fill(packet, 3, 3 + repeat, (byte) request);
            byte[] response = sendRaw(packet);
            if (response.length < 3 || (response[1] & 0xff) != repeat) {
                throw new Exception("(many) Bad #trans " + (response.length > 1 ? response[1] & 0xff : -1));
            }
            checkTransferStatus(response[2] & 0xff);
            return Arrays.copyOfRange(response, 3, Math.min(response.length, 3 + 4 * repeat));
        }

        /**
         * Rebuilds the request byte from the index: 7 gives 3 in bits 3:2 (0x0C), plus the AP bit
         * for indexes 4 and above, plus 2 for reads. That yields 0x0D to write DRW and 0x0F to
         * read it.
         */
        private int regRequest(int reg, boolean isWrite) {
            return ((reg & 0x3) << 2) | ((isWrite ? 0 : 0x2) | (reg >= 4 ? 0x1 : 0x0));
        }

        private int readDP(int address) throws Exception {
            int[] result = transferSequence(Arrays.asList(readDPCommand(address)));
            if (result.length == 0) {
                DapLog.fail("readDP returned no data");
                return 0;
            }
            return result[0];
        }

        /**
         * Reply layout: the command, the number of operations done, the last acknowledge, then one
         * little-endian word per read in order. The count is checked before the acknowledge, and
         * the number of read values comes from the read flags, not from the reply length.
         */
        private int[] transfer(List<DapOperation> operations) throws Exception {
            byte[] response = sendRaw(buildTransferPacket(operations));
            if (response.length < 3) {
                DapLog.fail("Transfer response too short");
                return null;
            }
            if ((response[1] & 0xff) != operations.size()) {
                DapLog.fail("Transfer count mismatch");
                return null;
            }
            checkTransferStatus(response[2] & 0xff);
            int readCount = 0;
            for (DapOperation operation : operations) {
                if (operation.read) {
                    readCount++;
                }
            }

            int[] result = new int[readCount];
            for (int i = 0; i < readCount; i++) {
                int pos = 3 + i * 4;
                if (pos + 3 >= response.length) {
                    DapLog.fail("Transfer read data missing");
                    return null;
                }
                result[i] = MicrobitDapUsbPlugin.readWord(MicrobitDapUsbPlugin.this, response, pos);
            }
            return result;
        }

        /**
         * Splits the list into slices of 12 operations, each sent as one DAP_Transfer, and joins
         * their read values in order. Because the slices go out in order, the SELECT and CSW
         * caching decided when the list was built still holds.
         */
        private int[] transferSequence(List<DapOperation> operations) throws Exception {
            List<Integer> allValues = new ArrayList<>();
            int chunk = Math.max(1, 12);
            for (int offset = 0; offset < operations.size(); offset += chunk) {
                int endIndex = Math.min(operations.size(), offset + chunk);
                List<DapOperation> slice = operations.subList(offset, endIndex);
                int[] result = transfer(slice);
                for (int item : result) {
                    allValues.add(item);
                }
            }
            int[] output = new int[allValues.size()];
            for (int i = 0; i < allValues.size(); i++) {
                output[i] = allValues.get(i);
            }
            return output;
        }

        /**
         * Any acknowledge other than OK first sends DAP_WriteABORT to clear the debug port's
         * sticky errors. WAIT (2), FAULT (4) and NO_ACK (7) are then reported by name through
         * DapLog.fail, and other values throw. These texts start with Transfer, which
         * readMem32WaitOnError retries on, and writeBlockCore retries on WAIT.
         */
        private void checkTransferStatus(int status) throws Exception {
            if (status == TRANSFER_OK) {
                return;
            }
            if (status == 0x02) {
                clearAbort();
                DapLog.fail("Transfer response WAIT");
            } else if (status == 0x04) {
                clearAbort();
                DapLog.fail("Transfer response FAULT");
            } else if (status == 0x07) {
                clearAbort();
                DapLog.fail("Transfer response NO_ACK");
            } else {
                clearAbort();
                throw new Exception("Transfer response " + status);
            }
        }

        /**
         * With usesReset the core is halted, vector catch on reset is set, the system reset is
         * requested, and the halt after reset is awaited. DEMCR is then restored so later resets
         * run freely, leaving the core halted at the first instruction after reset. Without
         * usesReset, only the system reset is requested and the core runs.
         */
        private void reset(boolean usesReset) throws Exception {
            if (usesReset) {
                halt(true);
                int demcr = readMem32(DEBUG_DEMCR);
                writeMem32(DEBUG_DEMCR, demcr | DEMCR_VC_CORERESET);
                softwareReset();
                waitForHalt(FLASH_TIMEOUT_MS);
                writeMem32(DEBUG_DEMCR, demcr);
            } else {
                softwareReset();
            }
        }

        /**
         * Writes AIRCR with its key and SYSRESETREQ, then rereads DHCSR until S_RESET_ST is clear
         * or 10 s have passed.
         */
        private void softwareReset() throws Exception {
            writeMem32(NVIC_AIRCR, NVIC_AIRCR_VECTKEY | NVIC_AIRCR_SYSRESETREQ);
            int dhcsr = readMem32(DEBUG_DHCSR);
            long deadline = System.nanoTime() + 10_000_000_000L;
            while ((dhcsr & DHCSR_S_RESET_ST) != 0) {
                if (System.nanoTime() > deadline) {
                    DapLog.fail("Timed out waiting for reset");
                    break;
                }
                dhcsr = readMem32(DEBUG_DHCSR);
            }
        }

        /**
         * Errors here are only logged, so checkTransferStatus still reports the original
         * acknowledge.
         */
        private void clearAbort() {
            try {
                // DAP_WriteABORT, DAP index 0: ORUNERRCLR | WDERRCLR | STKERRCLR | STKCMPCLR.
                sendRaw(new byte[] { (byte) DAP_WRITE_ABORT, 0x00, 0x1E, 0x00, 0x00, 0x00 });
            } catch (Exception error) {
                Log.w(TAG, "DAP_WRITE_ABORT failed", error);
            }
        }

        /**
         * Sends a command and fails when the response carries a non-zero status byte.
         */
        private byte[] sendChecked(byte[] packet) throws Exception {
            byte[] response = sendRaw(packet);
            if (response.length > 1 && (response[1] & 0xff) != 0) {
                throw new Exception("Bad status for " + (packet[0] & 0xff) + " -> " + (response[1] & 0xff));
            }
            return response;
        }

        /**
         * One round trip: the whole packet must go out in one bulk OUT transfer, then one IN read
         * of up to 64 bytes is taken as the reply, whose first byte must echo the command id. The
         * connection fields are read without connectionLock, because the caller already holds it
         * through flashHexWithDevice.
         */
        private byte[] sendRaw(byte[] packet) throws Exception {
            if (!MicrobitDapUsbPlugin.isConnected(MicrobitDapUsbPlugin.this)) {
                DapLog.fail("CMSIS-DAP USB device is not connected");
                return null;
            }

            int written =
                MicrobitDapUsbPlugin.getConnection(MicrobitDapUsbPlugin.this).bulkTransfer(
                    MicrobitDapUsbPlugin.getEndpointOut(MicrobitDapUsbPlugin.this),
                    packet,
                    packet.length,
                    DEFAULT_OUT_TIMEOUT_MS
                );
            if (written != packet.length) {
                throw new Exception("CMSIS-DAP bulk OUT transfer failed: written=" + written + " expected=" + packet.length);
            }

            byte[] inBuffer = new byte[CMSIS_DAP_PACKET_SIZE];
            int read =
                MicrobitDapUsbPlugin.getConnection(MicrobitDapUsbPlugin.this).bulkTransfer(
                    MicrobitDapUsbPlugin.getEndpointIn(MicrobitDapUsbPlugin.this),
                    inBuffer,
                    inBuffer.length,
                    DEFAULT_IN_TIMEOUT_MS
                );
            if (read < 0) {
                DapLog.fail("CMSIS-DAP bulk IN transfer failed");
                return null;
            }

            byte[] response = Arrays.copyOf(inBuffer, read);
            if (response.length == 0 || (response[0] & 0xff) != (packet[0] & 0xff)) {
                int got = response.length == 0 ? -1 : response[0] & 0xff;
                throw new Exception("Bad response for " + (packet[0] & 0xff) + " -> " + got);
            }
            return response;
        }

        /**
         * Packs DAP_SWJ_Sequence as the command, the bit count and then the bit bytes; bitStream
         * must hold enough bytes for bitCount. sendChecked fails on a non-zero status.
         */
        private void swjSequence(byte[] bitStream, int bitCount) throws Exception {
            byte[] request = new byte[2 + bitStream.length];
            request[0] = (byte) DAP_SWJ_SEQUENCE;
            request[1] = (byte) bitCount;
            System.arraycopy(bitStream, 0, request, 2, bitStream.length);
            sendChecked(request);
        }
    }

    /**
     * Result of a partial flash operation.
     */
    public static class FlashResult {
        /**
         * Counts for the JavaScript result: totalPages from the image, changedPages actually
         * written, and the target's page size and page count.
         */
        final int totalPages;
        final int changedPages;
        final int pageSize;
        final int numPages;

        public FlashResult(int totalPages, int changedPages, int pageSize, int numPages) {
            this.totalPages = totalPages;
            this.changedPages = changedPages;
            this.pageSize = pageSize;
            this.numPages = numPages;
        }
    }

    /**
     * Buffered DP/AP operation for CMSIS-DAP transfers.
     */
    public static class DapOperation {
        /**
         * request is the CMSIS-DAP transfer request byte and value the word to write (0 for
         * reads); read marks operations whose reply carries a word.
         */
        final int request;
        final int value;
        final boolean read;

        public DapOperation(int request, int value, boolean read) {
            this.request = request;
            this.value = value;
            this.read = read;
        }
    }

    /**
     * A micro:bit flash page with target address and page-aligned data block.
     */
    public static class FlashPage {
        /**
         * targetAddr is a page-aligned flash address, and data holds pageSize bytes padded with
         * 0xFF.
         */
        final int targetAddr;
        final byte[] data;

        public FlashPage(int targetAddr, byte[] data) {
            this.targetAddr = targetAddr;
            this.data = data;
        }
    }

    /**
     * Parsed Intel Hex record metadata.
     */
    public static class ParsedHexRecord {
        /**
         * address is the record's 16-bit offset before any extended address is added; data
         * excludes the count, address, type and checksum.
         */
        final int address;
        final int type;
        final byte[] data;

        public ParsedHexRecord(int address, int type, byte[] data) {
            this.address = address;
            this.type = type;
            this.data = data;
        }
    }

    /**
     * Static bridges through which DapSession reaches the plugin's connection fields and helpers.
     * isConnected takes no lock; it is called from sendRaw while flashHexWithDevice holds
     * connectionLock.
     */
    private static boolean isConnected(MicrobitDapUsbPlugin plugin) {
        return plugin.isConnectedLocked();
    }

    private static UsbDeviceConnection getConnection(MicrobitDapUsbPlugin plugin) {
        return plugin.connection;
    }

    private static int readWord(MicrobitDapUsbPlugin plugin, byte[] data, int offset) {
        return plugin.read32(data, offset);
    }

    private static void writeWord(MicrobitDapUsbPlugin plugin, byte[] data, int offset, int value) {
        plugin.write32(data, offset, value);
    }

    private static UsbEndpoint getEndpointIn(MicrobitDapUsbPlugin plugin) {
        return plugin.endpointIn;
    }

    private static UsbEndpoint getEndpointOut(MicrobitDapUsbPlugin plugin) {
        return plugin.endpointOut;
    }

    private static int[] toWords(MicrobitDapUsbPlugin plugin, byte[] data) {
        return plugin.bytesToWords(data);
    }

    private static byte[] parseIntelHex(MicrobitDapUsbPlugin plugin, String hex, int targetSize) throws Exception {
        return plugin.intelHexToPaddedBytes(hex, targetSize);
    }

    private static List<FlashPage> alignToPages(MicrobitDapUsbPlugin plugin, byte[] data, int pageSize) {
        return plugin.pageAlignBlocks(data, 0, pageSize);
    }

    private static List<FlashPage> filterChangedPages(MicrobitDapUsbPlugin plugin, List<FlashPage> pages, byte[] remoteChecksums, int pageSize) {
        return plugin.onlyChanged(pages, remoteChecksums, pageSize);
    }

    private static int[] getFlashPageBin() {
        return FLASH_PAGE_BIN;
    }

    private static int[] getChecksumsTable() {
        return COMPUTE_CHECKSUMS2;
    }

    private static String selectBoardPart(MicrobitDapUsbPlugin plugin, String universalHex, int boardId) throws Exception {
        return plugin.selectBoardHex(universalHex, boardId);
    }

    /**
     * Offset 3 is the first read word of a DAP_Transfer reply. Mask and expected value are both
     * S_HALT, so any DHCSR value with that bit set matches, and a reply shorter than 7 bytes does
     * not.
     */
    private static boolean hasHaltedStatus(MicrobitDapUsbPlugin plugin, byte[] response) {
        return plugin.matchesLittleEndianWord(response, 3, DapSession.DHCSR_S_HALT, DapSession.DHCSR_S_HALT);
    }

    // Page writer, Thumb (ARMv6-M), through the nRF51/nRF52 NVMC (READY 0x4001E400, CONFIG 0x4001E504,
    // ERASEPAGE 0x4001E508). LOAD_ADDR holds the halt it returns to (LR = LOAD_ADDR + 1); the writer at
    // LOAD_ADDR + 4 takes r0 = page address, r1 = RAM data, r2 = word count. Each word: low halfword first.
    private static final int[] FLASH_PAGE_BIN = {
        0xbe00be00, //        bkpt #0               ; bkpt #0
        0x4c0a4b09, //        ldr r3, config        ; ldr r4, ready
        0x601d2502, //        movs r5, #2           ; str r5, [r3]        CONFIG = EEN
        0x68256058, //        str r0, [r3, #4]      ; erase: ldr r5, [r4] ERASEPAGE = page; READY?
        0xd0fc07ed, //        lsls r5, r5, #31      ; beq erase
        0x601d2501, //        movs r5, #1           ; str r5, [r3]        CONFIG = WEN
        0xc020c920, // copy:  ldm r1!, {r5}         ; stm r0!, {r5}
        0x07ed6825, // wait:  ldr r5, [r4]          ; lsls r5, r5, #31
        0x3a01d0fc, //        beq wait              ; subs r2, #1
        0x2500d1f8, //        bne copy              ; movs r5, #0
        0x4770601d, //        str r5, [r3]          ; bx lr               CONFIG = REN
        0x4001e504, // config: .word NVMC CONFIG
        0x4001e400, // ready:  .word NVMC READY
    };

    // Page checksums, Thumb (ARMv6-M): r0 = output, r1 = flash address, r2 = pageSize, r3 = numPages;
    // writes murmur3Core's two words (h0, h1) for every page, then halts. Each word: low halfword first.
    private static final int[] COMPUTE_CHECKSUMS2 = {
        0x4d0e4c0d, // page:  ldr r4, seed0         ; ldr r5, seed1
        0x46b8188f, //        adds r7, r1, r2       ; mov r8, r7          r8 = page end
        0x4f0dc940, // word:  ldm r1!, {r6}         ; ldr r7, c1          k = next word
        0x2711437e, //        muls r6, r7, r6       ; movs r7, #17
        0x4f0c41fe, //        rors r6, r7           ; ldr r7, c2          k = rotl(k * c1, 15)
        0x4074437e, //        muls r6, r7, r6       ; eors r4, r6         k *= c2; h0 ^= k
        0x27134075, //        eors r5, r6           ; movs r7, #19        h1 ^= k
        0x41fd41fc, //        rors r4, r7           ; rors r5, r7         h = rotl(h, 13)
        0x437c2705, //        movs r7, #5           ; muls r4, r7, r4
        0x4f08437d, //        muls r5, r7, r5       ; ldr r7, n           h *= 5
        0x19ed19e4, //        adds r4, r4, r7       ; adds r5, r5, r7     h += n
        0xd1eb4541, //        cmp r1, r8            ; bne word
        0x3b01c030, //        stm r0!, {r4, r5}     ; subs r3, #1
        0xbe00d1e4, //        bne page              ; bkpt #0
        0x2f9be6cc, // seed0: .word 798746316 (MURMUR_SEED0)
        0x1ec3a6c8, // seed1: .word 516138696 (MURMUR_SEED1)
        0xcc9e2d51, // c1:    .word 0xcc9e2d51
        0x1b873593, // c2:    .word 0x1b873593
        0xe6546b64, // n:     .word 0xe6546b64
    };

    /**
     * Little-endian: bytes 78 56 34 12 give 0x12345678. Needs four bytes from offset.
     */
    private int read32(byte[] data, int offset) {
        return (data[offset] & 0xff)
            | ((data[offset + 1] & 0xff) << 8)
            | ((data[offset + 2] & 0xff) << 16)
            | ((data[offset + 3] & 0xff) << 24);
    }

    /**
     * Inverse of read32, low byte first.
     */
    private void write32(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
        data[offset + 2] = (byte) (value >>> 16);
        data[offset + 3] = (byte) (value >>> 24);
    }

    /**
     * One word per four bytes, little-endian; data.length must be a multiple of four.
     */
    private int[] bytesToWords(byte[] data) {
        int words = data.length / 4;
        int[] output = new int[words];
        for (int i = 0; i < data.length; i += 4) {
            output[i >> 2] = read32(data, i);
        }
        return output;
    }

    /**
     * Starts from targetSize bytes of 0xFF and copies each data record to upper + address,
     * dropping bytes outside 0..targetSize-1. Type 2 sets upper to the segment times 16, type 4
     * sets it to the value times 65536, type 1 stops, and other types are ignored. Example: type 4
     * with 00 01 followed by a data record at 0x0200 writes from 0x10200.
     */
    private byte[] intelHexToPaddedBytes(String hex, int targetSize) throws Exception {
        byte[] data = new byte[targetSize];
        Arrays.fill(data, (byte) 0xff);
        int upper = 0;
        for (String line : hexRecords(hex)) {
            ParsedHexRecord record = parseHexRecord(line);
            int type = record.type;
            if (type == 0) {
                // Treats upper as unsigned, so a base of 0xFFFF0000 stays positive and falls
                // outside the image instead of wrapping to a negative index.
                long base = ((long) upper & 0xffffffffL) + record.address;
                for (int i = 0; i < record.data.length; i++) {
                    long pos = base + i;
                    if (pos >= 0 && pos < targetSize) {
                        data[(int) pos] = record.data[i];
                    }
                }
            } else if (type == 1) {
                break;
            } else if (type == 2) {
                byte[] value = record.data;
                if (value.length != 2) {
                    DapLog.fail("Invalid Extended Segment Address record");
                    return null;
                }
                upper = ((value[0] & 0xff) << 8 | (value[1] & 0xff)) << 4;
            } else if (type == 4) {
                byte[] value = record.data;
                if (value.length != 2) {
                    DapLog.fail("Invalid Extended Linear Address record");
                    return null;
                }
                upper = ((value[0] & 0xff) << 8 | (value[1] & 0xff)) << 16;
            }
        }
        return data;
    }

    /**
     * Cuts data into pageSize pages starting at ceil64kAdr and fills gaps with 0xFF. With base 0,
     * 2500 bytes and pageSize 1024 this gives pages at 0, 1024 and 2048, the last with 452 data
     * bytes and 572 of 0xFF. The start mask assumes a power-of-two pageSize.
     */
    private List<FlashPage> pageAlignBlocks(byte[] data, int ceil64kAdr, int pageSize) {
        List<FlashPage> output = new ArrayList<>();
        int cur = 0;
        while (cur < data.length) {
            byte[] page = new byte[pageSize];
            Arrays.fill(page, (byte) 0xff);
            int startAddr = ceil64kAdr + cur;
            int pageStart = startAddr - (startAddr & (pageSize - 1));
            while (cur < data.length && ceil64kAdr + cur < pageStart + pageSize) {
                page[(ceil64kAdr + cur) - pageStart] = data[cur];
                cur++;
            }
            output.add(new FlashPage(pageStart, page));
        }
        return output;
    }

    /**
     * Each page's remote checksum is the two words at pageIndex * 8: a page at 0x3000 with
     * pageSize 4096 uses bytes 24 to 31. A page is kept for writing when it has no remote entry or
     * when either word differs from murmur3Core.
     */
    private List<FlashPage> onlyChanged(List<FlashPage> allPages, byte[] remoteChecksums, int pageSize) {
        List<FlashPage> pages = new ArrayList<>();
        for (FlashPage page : allPages) {
            int pageIndex = page.targetAddr / pageSize;
            int offset = pageIndex * 8;
            if (offset + 8 > remoteChecksums.length) {
                pages.add(page);
                continue;
            }
            int remoteHashLo = read32(remoteChecksums, offset);
            int remoteHashHi = read32(remoteChecksums, offset + 4);
            int[] localHash = murmur3Core(page.data);
            if (remoteHashLo != localHash[0] || remoteHashHi != localHash[1]) {
                pages.add(page);
            }
        }
        return pages;
    }

    /**
     * Hashes the page one little-endian word at a time and folds each mixed word into two states
     * that differ only in seed, giving a 64-bit comparison. It must match COMPUTE_CHECKSUMS2 step
     * for step. Java int multiplication wraps at 32 bits like the target's muls, so no masking is
     * needed.
     */
    private int[] murmur3Core(byte[] pageData) {
        int c1 = 0xcc9e2d51;
        int c2 = 0x1b873593;
        int n = 0xe6546b64;

        int h0 = MURMUR_SEED0;
        int h1 = MURMUR_SEED1;

        for (int index = 0; index < pageData.length; index += 4) {
            int k = read32(pageData, index);
            int k1 = k;
            k1 *= c1;
            k1 = (k1 << 15) | (k1 >>> 17);
            k1 *= c2;

            h0 ^= k1;
            h1 ^= k1;

            h0 = ((h0 << 13) | (h0 >>> 19)) * 5 + n;
            h1 = ((h1 << 13) | (h1 >>> 19)) * 5 + n;
        }

        return new int[] { h0, h1 };
    }

    /**
     * Writes two upper-case hex digits per byte; convertRecordType uses it to rebuild record text.
     */
    private String bytesToHex(byte[] data) {
        StringBuilder output = new StringBuilder(data.length * 2);
        for (byte value : data) {
            output.append(byteToHex(value & 0xff));
        }
        return output.toString();
    }

    private String byteToHex(int value) {
        return String.format(Locale.ROOT, "%02X", value & 0xff);
    }

    /**
     * Two's complement of the byte sum, so all bytes plus this one sum to 0 mod 256: bytes 00 00
     * 00 01 give 0xFF.
     */
    private int checksumByte(byte[] data) {
        int sum = 0;
        for (byte value : data) {
            sum += value & 0xff;
        }
        return (-sum) & 0xff;
    }

    /**
     * Decodes the text after ':' into count, 16-bit address, type, data and checksum. There must
     * be count + 5 bytes in total, and the sum of all bytes must be 0 mod 256: the five bytes of
     * :00000001FF sum to 0x100, which masks to 0.
     */
    private ParsedHexRecord parseHexRecord(String line) throws Exception {
        validateRecord(line);
        byte[] full = hexToBytes(line.substring(1));
        int length = full[0] & 0xff;
        if (full.length != length + 5) {
            throw new Exception("Record length mismatch: " + line);
        }
        int sum = 0;
        for (byte value : full) {
            sum += value & 0xff;
            sum &= 0xff;
        }
        if (sum != 0) {
            throw new Exception("Record checksum invalid: " + line);
        }

        int address = (full[1] & 0xff) << 8 | (full[2] & 0xff);
        int type = full[3] & 0xff;
        byte[] data = Arrays.copyOfRange(full, 4, 4 + length);
        return new ParsedHexRecord(address, type, data);
    }

    /**
     * Eleven characters is the shortest record: ':' plus count, address, type and checksum as ten
     * hex digits.
     */
    private void validateRecord(String line) throws Exception {
        if (line.length() < 11 || line.charAt(0) != ':') {
            throw new Exception("Invalid Intel Hex record: " + line);
        }
    }

    /**
     * Reads the type from characters 7 and 8, after ':' and the two count and four address digits,
     * without checking the checksum.
     */
    private int recordType(String line) throws Exception {
        validateRecord(line);
        return Integer.parseInt(line.substring(7, 9), 16);
    }

    private byte[] recordData(String line) throws Exception {
        return parseHexRecord(line).data;
    }

    /**
     * Rebuilds the record with the same address and data under a new type, and computes a new
     * checksum because the type byte is part of the sum.
     */
    private String convertRecordType(String line, int newType) throws Exception {
        ParsedHexRecord record = parseHexRecord(line);
        byte[] data = record.data;
        byte[] full = new byte[data.length + 4];
        full[0] = (byte) data.length;
        full[1] = (byte) (record.address >>> 8);
        full[2] = (byte) record.address;
        full[3] = (byte) newType;
        System.arraycopy(data, 0, full, 4, data.length);
        return ":" + bytesToHex(full) + byteToHex(checksumByte(full));
    }

    /**
     * Returns a non-Universal Hex unchanged. Otherwise it requires the first record to be type 4,
     * the second type 10 and the last type 1, then collects the blocks of the matching board; a
     * type 4 followed by a type 10 starts a block. Within a matching block, types 0 to 3 are kept,
     * type 13 is rewritten as type 0 data, and other types are dropped.
     */
    private String selectBoardHex(String data, int boardId) throws Exception {
        if (!isUniversalHex(data)) {
            return data;
        }

        List<String> lines = hexRecords(data);
        if (lines.size() < 3) {
            DapLog.fail("Universal Hex format invalid");
            return null;
        }
        if (recordType(lines.get(0)) != 4
            || recordType(lines.get(1)) != 10
            || recordType(lines.get(lines.size() - 1)) != 1) {
            DapLog.fail("Universal Hex format invalid");
            return null;
        }

        int currBoardId = -1;
        List<String> current = null;
        List<String> choice = null;
        String previous = null;
        for (int index = 0; index < lines.size(); index++) {
            String line = lines.get(index);
            int rType = recordType(line);
            if (rType == 4) {
                // A type 4 record with no type 10 after it changes the address inside the current
                // block. It is kept unless it equals the last such record kept since the block
                // began.
                String next = index + 1 < lines.size() ? lines.get(index + 1) : null;
                if (next != null && recordType(next) == 10) {
                    byte[] blockData = recordData(next);
                    if (blockData.length != 4) {
                        throw new Exception("Block Start record invalid: " + next);
                    }
                    // The board id is the first two bytes of the four-byte Block Start data,
                    // big-endian: 99 03 gives 0x9903. Only the type 4 record is added, and index++
                    // skips the type 10 record itself.
                    currBoardId = ((blockData[0] & 0xff) << 8) | (blockData[1] & 0xff);
                    if (currBoardId == boardId) {
                        // Every block of the board goes into one part, kept while other boards' blocks
                        // follow: the only EOF record ends the file.
                        if (choice == null) {
                            choice = new ArrayList<>();
                        }
                        current = choice;
                    } else {
                        current = null;
                    }
                    if (current != null) {
                        current.add(line);
                    }
                    previous = null;
                    index++;
                } else if (current != null && !line.equals(previous)) {
                    current.add(line);
                    previous = line;
                }
            } else if (current != null && currBoardId == boardId) {
                if (rType == 0 || rType == 1 || rType == 2 || rType == 3) {
                    current.add(line);
                } else if (rType == 13) {
                    current.add(convertRecordType(line, 0));
                }
            }
        }

        if (choice == null) {
            throw new Exception("No matching Universal Hex part for boardId=0x" + Integer.toHexString(boardId));
        }

        // The appended record is type 1 with no data, so the part ends like a complete Intel Hex
        // file for intelHexToPaddedBytes.
        if (choice.isEmpty() || recordType(choice.get(choice.size() - 1)) != 1) {
            choice.add(":00000001FF");
        }
        StringBuilder result = new StringBuilder();
        for (String item : choice) {
            result.append(item).append('\n');
        }
        return result.toString();
    }

    private boolean isUniversalHex(String content) {
        // A Universal Hex opens with an Extended Linear Address record and then a Block Start record.
        if (!content.startsWith(":02000004")) {
            return false;
        }

        // Scans past the first record's prefix to the next ':', giving up past character 64, and
        // requires the second record to start as a four-byte type 10 record.
        int start = 9;
        while (start < content.length() && content.charAt(start) != ':' && start < 64) {
            start++;
        }
        if (start >= content.length() || !content.startsWith(":0400000A", start)) {
            return false;
        }
        return true;
    }

    /**
     * Drops carriage returns, splits on newlines, trims each line and skips empty ones, so CRLF
     * files and trailing blank lines parse like LF files.
     */
    private List<String> hexRecords(String content) {
        String[] lines = content.replace("\r", "").split("\n");
        List<String> result = new ArrayList<>();
        for (String line : lines) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    /**
     * Converts pairs of hex digits, upper or lower case, to bytes; Character.digit returns -1 for
     * a non-hex character.
     */
    private byte[] hexToBytes(String hex) throws Exception {
        if ((hex.length() & 1) != 0) {
            DapLog.fail("Odd-length hex data");
            return null;
        }
        byte[] output = new byte[hex.length() / 2];
        for (int i = 0; i < output.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                DapLog.fail("Invalid hex digit");
                return null;
            }
            output[i] = (byte) ((hi << 4) | lo);
        }
        return output;
    }
}
