/*
 * One USB mass-storage interface (bulk-only transport, SCSI transparent command set) of a USB
 * device. init opens the device, claims the interface, brings the unit up with INQUIRY, TEST UNIT
 * READY and READ CAPACITY(10), and reads the partitions; read and write move whole blocks with
 * READ(10) and WRITE(10); close releases the interface and the connection.
 */
package com.IXVETEC.FruitsLoop.plugins;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import unnamed.Partition;

public class MassStorageDevice {
    private static final int CBW_SIGNATURE = 0x43425355;
    private static final int CSW_SIGNATURE = 0x53425355;
    private static final int TIMEOUT_MS = 5000;
    /** Bytes per bulk transfer and per READ(10)/WRITE(10) command. */
    private static final int MAX_TRANSFER = 16384;

    private final UsbManager usbManager;
    private final UsbDevice device;
    private final UsbInterface usbInterface;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;
    private final ArrayList<Partition> partitions = new ArrayList<>();
    private UsbDeviceConnection connection;
    private int tag;
    private int blockSize;

    public MassStorageDevice(UsbManager usbManager, UsbDevice device, UsbInterface usbInterface,
                             UsbEndpoint inEndpoint, UsbEndpoint outEndpoint) {
        this.usbManager = usbManager;
        this.device = device;
        this.usbInterface = usbInterface;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public void init() throws IOException {
        connection = usbManager.openDevice(device);
        if (connection == null) {
            throw new IOException("could not open USB device");
        }
        if (!connection.claimInterface(usbInterface, true)) {
            throw new IOException("could not claim mass storage interface");
        }
        command(new byte[] {0x12, 0, 0, 0, 36, 0}, new byte[36], 0, 36, true);
        command(new byte[6], null, 0, 0, false);
        byte[] capacity = new byte[8];
        command(new byte[] {0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0}, capacity, 0, 8, true);
        blockSize = ByteBuffer.wrap(capacity).getInt(4);
        partitions.clear();
        partitions.addAll(Partition.read(this));
    }

    public void close() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }

    public ArrayList<Partition> getPartitions() {
        return partitions;
    }

    public int getBlockSize() {
        return blockSize;
    }

    /** Reads len bytes (whole blocks) from block lba on. */
    public void read(long lba, byte[] buffer, int offset, int len) throws IOException {
        transferBlocks(0x28, lba, buffer, offset, len, true);
    }

    /** Writes len bytes (whole blocks) from block lba on. */
    public void write(long lba, byte[] buffer, int offset, int len) throws IOException {
        transferBlocks(0x2A, lba, buffer, offset, len, false);
    }

    private void transferBlocks(int opcode, long lba, byte[] buffer, int offset, int len, boolean in) throws IOException {
        int perCommand = MAX_TRANSFER / blockSize * blockSize;
        for (int done = 0; done < len; done += perCommand) {
            int n = Math.min(perCommand, len - done);
            int blocks = n / blockSize;
            byte[] cb = ByteBuffer.allocate(10).put((byte) opcode).put((byte) 0).putInt((int) (lba + done / blockSize))
                .put((byte) 0).putShort((short) blocks).put((byte) 0).array();
            command(cb, buffer, offset + done, n, in);
        }
    }

    /** One bulk-only transport exchange: command block wrapper, data stage, command status wrapper. */
    private void command(byte[] cb, byte[] data, int offset, int len, boolean in) throws IOException {
        ByteBuffer cbw = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
        cbw.putInt(CBW_SIGNATURE).putInt(++tag).putInt(len).put((byte) (in ? 0x80 : 0)).put((byte) 0)
            .put((byte) cb.length).put(cb);
        bulk(outEndpoint, cbw.array(), 0, 31);
        for (int done = 0; done < len; ) {
            int want = Math.min(MAX_TRANSFER, len - done);
            int n = bulk(in ? inEndpoint : outEndpoint, data, offset + done, want);
            done += n;
            if (in && n < want) {
                break;
            }
        }
        byte[] csw = new byte[13];
        bulk(inEndpoint, csw, 0, 13);
        ByteBuffer status = ByteBuffer.wrap(csw).order(ByteOrder.LITTLE_ENDIAN);
        if (status.getInt(0) != CSW_SIGNATURE || status.getInt(4) != tag) {
            throw new IOException("bad command status wrapper");
        }
        if (csw[12] != 0) {
            throw new IOException(String.format("SCSI command 0x%02X failed, status %d", cb[0], csw[12]));
        }
    }

    private int bulk(UsbEndpoint endpoint, byte[] buffer, int offset, int len) throws IOException {
        int n = connection.bulkTransfer(endpoint, buffer, offset, len, TIMEOUT_MS);
        if (n < 0) {
            throw new IOException("bulk transfer failed");
        }
        return n;
    }
}
