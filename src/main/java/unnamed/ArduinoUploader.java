/*
 * Uploads a program to an Arduino Uno over USB: downloads the Intel HEX file, finds the board
 * among the attached USB devices, asks for USB permission when it lacks it, opens the board's
 * CDC-ACM serial port at the bootloader's 115200 baud, resets the board into its bootloader with
 * DTR and writes the flash page by page with the STK500 v1 protocol (Atmel AVR061).
 */
package unnamed;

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

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class ArduinoUploader {
    private static final String ACTION_USB_PERMISSION = "com.IXVETEC.FruitsLoop.ARDUINO_USB_PERMISSION";
    private static final int UNO_VENDOR = 0x2341;
    private static final int UNO_PRODUCT = 0x0043;
    private static final int BAUD = 115200;
    /** ATmega328P: 32 KB flash written in 128-byte pages. */
    private static final int FLASH = 32768;
    private static final int PAGE = 128;
    /** STK500 v1 bytes. */
    private static final int STK_OK = 0x10, STK_INSYNC = 0x14, CRC_EOP = 0x20;
    private static final int GET_SYNC = 0x30, ENTER_PROGMODE = 0x50, LEAVE_PROGMODE = 0x51;
    private static final int LOAD_ADDRESS = 0x55, PROG_PAGE = 0x64;

    private final Context context;
    private UsbDeviceConnection conn;
    private UsbEndpoint in;
    private UsbEndpoint out;
    private byte[] rx;
    private int rxPos;
    private int rxLen;

    public ArduinoUploader(Context context) {
        this.context = context;
    }

    /** Programs the board with the hex at hexUrl; throws with what failed. */
    public void upload(String hexUrl, String deviceType, String boardId, ArduinoUploadCallback cb)
            throws Exception {
        if (!"arduino".equals(deviceType) || !"arduinoUno".equals(boardId)) {
            throw new Exception("Unsupported board: " + deviceType + "/" + boardId);
        }
        cb.onProgress("Downloading hex");
        byte[] image = parseHex(download(hexUrl));
        cb.onProgress("Hex read: " + image.length + " bytes");
        UsbManager usb = context.getSystemService(UsbManager.class);
        UsbDevice device = null;
        for (UsbDevice d : usb.getDeviceList().values()) {
            if (d.getVendorId() == UNO_VENDOR && d.getProductId() == UNO_PRODUCT) device = d;
        }
        if (device == null) throw new Exception("No Arduino Uno found");
        if (!usb.hasPermission(device)) {
            cb.onProgress("Asking for USB permission");
            if (!requestPermission(usb, device)) throw new Exception("USB permission refused");
        }
        conn = usb.openDevice(device);
        if (conn == null) throw new Exception("Cannot open the board");
        try {
            openSerial(device, cb);
            program(image, cb);
        } finally {
            conn.close();
        }
    }

    private static String download(String hexUrl) throws Exception {
        URLConnection c;
        try {
            c = new URL(hexUrl).openConnection();
        } catch (MalformedURLException e) {
            throw new Exception("Bad hex URL: " + hexUrl);
        }
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            if (c instanceof HttpURLConnection && ((HttpURLConnection) c).getResponseCode() != 200) {
                throw new IOException("HTTP " + ((HttpURLConnection) c).getResponseCode());
            }
            try (InputStream is = c.getInputStream()) {
                return new String(is.readAllBytes(), StandardCharsets.US_ASCII);
            }
        } catch (IOException e) {
            throw new Exception("Download failed: " + e.getMessage());
        }
    }

    /** The flash image from Intel HEX text, from address 0 to the end of the last page with data. */
    static byte[] parseHex(String text) throws Exception {
        byte[] flash = new byte[FLASH];
        Arrays.fill(flash, (byte) 0xFF);
        int base = 0;
        int end = 0;
        String[] lines = text.split("\n");
        for (int n = 1; n <= lines.length; n++) {
            String line = lines[n - 1].trim();
            if (line.isEmpty()) continue;
            byte[] r = new byte[(line.length() - 1) / 2];
            boolean ok = line.charAt(0) == ':' && line.length() % 2 == 1 && r.length >= 5;
            for (int i = 0; ok && i < r.length; i++) {
                int hi = Character.digit(line.charAt(1 + 2 * i), 16);
                int lo = Character.digit(line.charAt(2 + 2 * i), 16);
                ok = hi >= 0 && lo >= 0;
                r[i] = (byte) (hi << 4 | lo);
            }
            if (!ok || r.length != 5 + (r[0] & 0xFF)) throw new Exception("Bad hex: line " + n);
            int sum = 0;
            for (byte b : r) sum += b;
            if ((sum & 0xFF) != 0) throw new Exception("Bad hex: checksum on line " + n);
            int len = r[0] & 0xFF;
            int type = r[3];
            if (type == 0) {
                int at = base + ((r[1] & 0xFF) << 8 | r[2] & 0xFF);
                if (at + len > FLASH) throw new Exception("Bad hex: line " + n + " is beyond the flash");
                System.arraycopy(r, 4, flash, at, len);
                end = Math.max(end, at + len);
            } else if (type == 1) {
                return Arrays.copyOf(flash, (end + PAGE - 1) / PAGE * PAGE);
            } else if (type == 2 || type == 4) {
                base = ((r[4] & 0xFF) << 8 | r[5] & 0xFF) << (type == 2 ? 4 : 16);
            }
        }
        throw new Exception("Bad hex: no end record");
    }

    /** Asks the user for the device and waits for the answer broadcast. */
    private boolean requestPermission(UsbManager usb, UsbDevice device) throws InterruptedException {
        CountDownLatch answered = new CountDownLatch(1);
        boolean[] granted = {false};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                granted[0] = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                answered.countDown();
            }
        };
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(ACTION_USB_PERMISSION),
            ContextCompat.RECEIVER_NOT_EXPORTED);
        try {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            usb.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            answered.await();
        } finally {
            context.unregisterReceiver(receiver);
        }
        return granted[0];
    }

    /** Claims the CDC-ACM interfaces, sets the line coding and resets the board with DTR. */
    private void openSerial(UsbDevice device, ArduinoUploadCallback cb) throws Exception {
        UsbInterface comm = null;
        UsbInterface data = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface f = device.getInterface(i);
            if (f.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) comm = f;
            if (f.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) data = f;
        }
        if (comm == null || data == null) throw new Exception("The board has no serial port");
        for (int i = 0; i < data.getEndpointCount(); i++) {
            UsbEndpoint e = data.getEndpoint(i);
            if (e.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (e.getDirection() == UsbConstants.USB_DIR_IN) in = e; else out = e;
        }
        if (in == null || out == null || !conn.claimInterface(comm, true) || !conn.claimInterface(data, true)) {
            throw new Exception("Cannot open the serial port");
        }
        rx = new byte[Math.max(64, in.getMaxPacketSize())];
        // SET_LINE_CODING: rate (little-endian), 1 stop bit, no parity, 8 data bits.
        byte[] coding = {(byte) BAUD, (byte) (BAUD >> 8), (byte) (BAUD >> 16), 0, 0, 0, 8};
        if (conn.controlTransfer(0x21, 0x20, 0, comm.getId(), coding, coding.length, 1000) < 0) {
            throw new Exception("Cannot set the serial line");
        }
        cb.onProgress("Resetting the board");
        // The Uno resets when DTR becomes active: drop DTR and RTS, then raise them.
        controlLines(comm, 0);
        Thread.sleep(250);
        controlLines(comm, 3);
        Thread.sleep(50);
    }

    private void controlLines(UsbInterface comm, int lines) throws Exception {
        if (conn.controlTransfer(0x21, 0x22, lines, comm.getId(), null, 0, 1000) < 0) {
            throw new Exception("Cannot set DTR/RTS");
        }
    }

    private void program(byte[] image, ArduinoUploadCallback cb) throws Exception {
        boolean synced = false;
        for (int attempt = 0; attempt < 10 && !synced; attempt++) {
            drain();
            send(GET_SYNC, CRC_EOP);
            synced = replyOk(300);
        }
        if (!synced) throw new Exception("No sync from the bootloader");
        cb.onProgress("Bootloader in sync");
        command("enter programming mode", ENTER_PROGMODE, CRC_EOP);
        int pages = image.length / PAGE;
        for (int p = 0; p < pages; p++) {
            int word = p * PAGE / 2;
            command("load address", LOAD_ADDRESS, word & 0xFF, word >> 8, CRC_EOP);
            byte[] msg = new byte[PAGE + 5];
            msg[0] = PROG_PAGE;
            msg[1] = (byte) (PAGE >> 8);
            msg[2] = (byte) PAGE;
            msg[3] = 'F';
            System.arraycopy(image, p * PAGE, msg, 4, PAGE);
            msg[PAGE + 4] = CRC_EOP;
            write(msg);
            if (!replyOk(1000)) throw new Exception("Bootloader error: program page " + p);
            if ((p + 1) * 4 / pages > p * 4 / pages) cb.onProgress("Writing " + (p + 1) * 100 / pages + "%");
        }
        command("leave programming mode", LEAVE_PROGMODE, CRC_EOP);
        cb.onProgress("Upload done");
    }

    private void command(String step, int... bytes) throws Exception {
        send(bytes);
        if (!replyOk(1000)) throw new Exception("Bootloader error: " + step);
    }

    private void send(int... bytes) throws Exception {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        write(b);
    }

    private void write(byte[] b) throws Exception {
        if (conn.bulkTransfer(out, b, b.length, 1000) != b.length) throw new Exception("Serial write failed");
    }

    /** True when STK_INSYNC then STK_OK arrive within timeoutMs. */
    private boolean replyOk(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        return next(end) == STK_INSYNC && next(end) == STK_OK;
    }

    /** The next received byte, or -1 when none came by the deadline. */
    private int next(long deadline) {
        while (rxPos == rxLen) {
            if (System.currentTimeMillis() > deadline) return -1;
            rxPos = 0;
            rxLen = Math.max(0, conn.bulkTransfer(in, rx, rx.length, 50));
        }
        return rx[rxPos++] & 0xFF;
    }

    private void drain() {
        rxPos = 0;
        rxLen = 0;
        while (conn.bulkTransfer(in, rx, rx.length, 20) > 0) {
            // dropped
        }
    }
}
