/*
 * Stand-in for an Arduino Uno on USB (its ATmega16U2 serial bridge and the ATmega328P behind it):
 * a USB device with the Uno's ids and CDC-ACM interfaces that answers SET_LINE_CODING and
 * SET_CONTROL_LINE_STATE, resets into its bootloader when DTR becomes active, and there answers
 * STK500 v1 as an optiboot-style bootloader does over a 32 KB flash, at 115200 baud only.
 * A board attached with boots false never enters its bootloader (and so never syncs).
 */
package stubs;

import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class ArduinoUno implements UsbHost.Gadget {

    public final byte[] flash = new byte[32768];
    private final boolean boots;
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private byte[] output = new byte[0];
    private int baud;
    private int lines;
    private boolean bootloader;
    private int address;

    private ArduinoUno(boolean boots) {
        this.boots = boots;
        Arrays.fill(flash, (byte) 0xFF);
    }

    /** Plugs in an Uno; grant answers its permission request. */
    public static ArduinoUno attach(boolean grant, boolean boots) {
        ArduinoUno uno = new ArduinoUno(boots);
        UsbHost.attach(0x2341, 0x0043, "Arduino Uno", grant, uno,
            UsbHost.usbInterface(0, 2, 2, 1, new UsbEndpoint(0x82, 3, 8, 255)),
            UsbHost.usbInterface(1, 10, 0, 0, UsbHost.bulkEndpoint(0x04, 64), UsbHost.bulkEndpoint(0x83, 64)));
        return uno;
    }

    @Override
    public synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int offset,
                                    int length) {
        if (requestType != 0x21) return -1;
        if (request == 0x20 && length == 7) {
            baud = (buffer[offset] & 0xFF) | (buffer[offset + 1] & 0xFF) << 8 | (buffer[offset + 2] & 0xFF) << 16
                | (buffer[offset + 3] & 0xFF) << 24;
            return 7;
        }
        if (request != 0x22) return -1;
        if ((lines & 1) == 0 && (value & 1) == 1) {
            // DTR's edge pulls RESET low through the board's capacitor.
            bootloader = boots;
            input.reset();
            output = new byte[0];
        }
        lines = value;
        return 0;
    }

    @Override
    public synchronized int bulk(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
        if (endpoint.getAddress() == 0x04) {
            if (bootloader && baud == 115200) {
                input.write(buffer, offset, length);
                serve();
            }
            return length;
        }
        if (output.length == 0) {
            // Nothing to read: the host's transfer waits, then times out.
            try {
                wait(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return -1;
        }
        int n = Math.min(length, output.length);
        System.arraycopy(output, 0, buffer, offset, n);
        output = Arrays.copyOfRange(output, n, output.length);
        return n;
    }

    /** Answers every whole command received. */
    private void serve() {
        byte[] in = input.toByteArray();
        int used = 0;
        while (used < in.length) {
            int cmd = in[used] & 0xFF;
            int size = cmd == 0x55 ? 4 : cmd == 0x64 ? 5 : 2;
            if (cmd == 0x64 && in.length - used >= 3) size += (in[used + 1] & 0xFF) << 8 | in[used + 2] & 0xFF;
            if (in.length - used < size) break;
            byte[] c = Arrays.copyOfRange(in, used, used + size);
            used += size;
            if (c[size - 1] != 0x20) {
                reply(0x15);
                continue;
            }
            if (cmd == 0x55) address = ((c[1] & 0xFF) | (c[2] & 0xFF) << 8) * 2;
            if (cmd == 0x64 && c[3] == 'F') System.arraycopy(c, 4, flash, address, size - 5);
            if (cmd == 0x51) bootloader = false;
            reply(0x14, 0x10);
        }
        input.reset();
        input.write(in, used, in.length - used);
    }

    private void reply(int... bytes) {
        int at = output.length;
        output = Arrays.copyOf(output, at + bytes.length);
        for (int b : bytes) output[at++] = (byte) b;
    }
}
