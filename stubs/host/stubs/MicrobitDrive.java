/*
 * Stand-in for a micro:bit's USB drive (DAPLink's MICROBIT mass-storage interface): a UsbDevice
 * 0x0D28:0x0204 with one interface of class 8, subclass 6, protocol 0x50 and bulk IN/OUT
 * endpoints, answering the bulk-only transport (CBW, data, CSW) and the SCSI commands INQUIRY,
 * TEST UNIT READY, READ CAPACITY(10), READ(10) and WRITE(10) from a disk image file of 512-byte
 * blocks; writes go straight back to that file. Other commands fail with status 1.
 */
package stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class MicrobitDrive implements UsbHost.Gadget {
    private static final int BLOCK = 512;

    private final File image;
    private byte[] dataIn;
    private int dataInPos;
    private byte[] dataOut;
    private int dataOutPos;
    private long writeLba;
    private byte[] csw;
    private int tag;
    private int expected;

    private MicrobitDrive(File image) {
        this.image = image;
    }

    /** Plugs in a micro:bit whose drive holds image; grant answers the USB permission request. */
    public static UsbDevice attach(File image, boolean grant) {
        return UsbHost.attach(0x0D28, 0x0204, "BBC micro:bit CMSIS-DAP", grant, new MicrobitDrive(image),
            UsbHost.usbInterface(0, 8, 6, 0x50, UsbHost.bulkEndpoint(0x81, 64), UsbHost.bulkEndpoint(0x02, 64)));
    }

    @Override
    public synchronized int bulk(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
        try {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                if (dataIn != null && dataInPos < dataIn.length) {
                    int n = Math.min(length, dataIn.length - dataInPos);
                    System.arraycopy(dataIn, dataInPos, buffer, offset, n);
                    dataInPos += n;
                    return n;
                }
                if (csw == null || length < 13) return -1;
                System.arraycopy(csw, 0, buffer, offset, 13);
                csw = null;
                dataIn = null;
                return 13;
            }
            if (dataOut != null) {
                int n = Math.min(length, dataOut.length - dataOutPos);
                System.arraycopy(buffer, offset, dataOut, dataOutPos, n);
                dataOutPos += n;
                if (dataOutPos == dataOut.length) {
                    try (RandomAccessFile f = new RandomAccessFile(image, "rw")) {
                        f.seek(writeLba * BLOCK);
                        f.write(dataOut);
                    }
                    dataOut = null;
                    status(0, 0);
                }
                return n;
            }
            return command(ByteBuffer.wrap(buffer, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN), length);
        } catch (IOException e) {
            return -1;
        }
    }

    private int command(ByteBuffer cbw, int length) throws IOException {
        // A command block that is not 31 bytes or lacks the CBW signature fails the transfer here,
        // whereas a bulk-only transport device would stall both bulk endpoints and wait for reset
        // recovery.
        if (length != 31 || cbw.getInt(0) != 0x43425355) return -1;
        tag = cbw.getInt(4);
        expected = cbw.getInt(8);
        ByteBuffer cb = ByteBuffer.wrap(cbw.array(), cbw.arrayOffset() + 15, 16).slice();
        long blocks = image.length() / BLOCK;
        long lba = cb.getInt(2) & 0xFFFFFFFFL;
        int count = cb.getShort(7) & 0xFFFF;
        switch (cb.get(0) & 0xFF) {
            case 0x00:
                status(0, 0);
                break;
            case 0x12:
                dataIn = ByteBuffer.allocate(36).put(new byte[] {0, (byte) 0x80, 4, 2, 31, 0, 0, 0})
                    .put("MBED    VFS             0.1 ".getBytes(StandardCharsets.US_ASCII)).array();
                break;
            case 0x25:
                dataIn = ByteBuffer.allocate(8).putInt((int) (blocks - 1)).putInt(BLOCK).array();
                break;
            case 0x28:
                dataIn = new byte[count * BLOCK];
                try (RandomAccessFile f = new RandomAccessFile(image, "r")) {
                    f.seek(lba * BLOCK);
                    f.readFully(dataIn);
                }
                break;
            case 0x2A:
                writeLba = lba;
                dataOut = new byte[count * BLOCK];
                dataOutPos = 0;
                return length;
            default:
                // REQUEST SENSE (0x03) also lands here and fails, so the host cannot read a sense
                // code afterwards, unlike a real mass-storage device, which answers it with sense
                // data.
                status(1, expected);
                return length;
        }
        if (dataIn != null) {
            dataInPos = 0;
            status(0, Math.max(0, expected - dataIn.length));
        }
        return length;
    }

    private void status(int status, int residue) {
        csw = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).putInt(0x53425355).putInt(tag)
            .putInt(residue).put((byte) status).array();
    }
}
