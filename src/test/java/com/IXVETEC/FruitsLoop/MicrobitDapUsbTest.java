package com.IXVETEC.FruitsLoop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import stubs.AppHost;
import stubs.DapTarget;

@RunWith(RobolectricTestRunner.class)
public class MicrobitDapUsbTest {

    private AppHost host;

    @Before
    public void start() {
        host = AppHost.start();
    }

    @Test
    public void flashHexOnV1WritesItsPartThenOnlyChangedPages() throws Exception {
        flashesOwnPart(false, 0x20005);
    }

    @Test
    public void flashHexOnV2WritesItsPartThenOnlyChangedPages() throws Exception {
        flashesOwnPart(true, 0x1005);
    }

    private void flashesOwnPart(boolean v2, int changedByte) throws Exception {
        DapTarget target = DapTarget.attach(v2);
        byte[] v1Image = image(false, 0x400, 0x720, 0x1FFE0, 0x50);
        byte[] v2Image = image(true, 0, 0x1100, 0x6FFE0, 0x30);
        byte[] mine = v2 ? v2Image : v1Image;

        // v2's hex alternates the boards' blocks; v1's holds each board's part in one section.
        JSONObject first = flash(universalHex(v1Image, v2Image, v2));
        assertEquals(v2 ? 4096 : 1024, first.getInt("pageSize"));
        assertEquals(v2 ? 128 : 256, first.getInt("totalPages"));
        assertEquals(4, first.getInt("changedPages"));
        assertArrayEquals(mine, target.flash());
        assertTrue(host.takeLines().contains("event MicrobitDapUsb.flashProgress {\"percent\":100}"));

        assertEquals(0, flash(universalHex(v1Image, v2Image, v2)).getInt("changedPages"));

        mine[changedByte] ^= 0x5A;
        assertEquals(1, flash(universalHex(v1Image, v2Image, v2)).getInt("changedPages"));
        assertArrayEquals(mine, target.flash());
    }

    @Test
    public void connectTransfersAndPollsTheInterfaceChip() throws Exception {
        DapTarget.attach(false);
        JSONObject c = ok(host.call("MicrobitDapUsb", "connect", "{}", 5000));
        assertEquals("{\"connected\":true,\"interfaceNumber\":5,\"packetSize\":64}", c.toString());

        // DAP_Connect SWD, then the JTAG-to-SWD sequence: each answered with its command and status.
        assertEquals(2, ok(out("02 01")).getInt("bytesWritten"));
        assertEquals("AgE=", ok(host.call("MicrobitDapUsb", "transferIn", "{}", 5000)).getString("data"));
        ok(out("12 10 9E E7"));
        assertEquals("EgA=", ok(host.call("MicrobitDapUsb", "transferIn", "{\"length\":64}", 5000)).getString("data"));

        // DAP_Transfer reading DP DPIDR: 1 transfer, ACK OK, 0x0BB11477.
        String poll = "{\"data\":\"" + b64("05 00 01 02") + "\",\"matchByteOffset\":3,\"timeoutMs\":300,\"matchValue\":";
        JSONObject hit = ok(host.call("MicrobitDapUsb", "pollTransfer", poll + 0x0BB11477 + "}", 5000));
        assertEquals("{\"matched\":true,\"data\":\"" + b64("05 01 01 77 14 B1 0B") + "\"}", hit.toString());
        assertEquals(false, ok(host.call("MicrobitDapUsb", "pollTransfer", poll + "1}", 5000)).getBoolean("matched"));

        assertEquals(false, ok(host.call("MicrobitDapUsb", "disconnect", "{}", 5000)).getBoolean("connected"));
        assertEquals("not_connected", error(host.call("MicrobitDapUsb", "transferIn", "{}", 5000)));
    }

    @Test
    public void refusesWhenNotConnectedOnBadBase64AndWithoutDevice() throws Exception {
        assertEquals("not_connected", error(out("00 FF")));
        assertEquals("not_connected", error(host.call("MicrobitDapUsb", "pollTransfer", "{\"data\":\"AP8=\"}", 5000)));
        assertEquals("invalid_data", error(host.call("MicrobitDapUsb", "transferOut", "{\"data\":\"A\"}", 5000)));
        assertEquals("invalid_hex", error(host.call("MicrobitDapUsb", "flashHex", "{\"hexBase64\":\"A\"}", 5000)));
        assertEquals("no_device", error(host.call("MicrobitDapUsb", "connect", "{}", 5000)));
        String hex = Base64.getEncoder().encodeToString(universalHex(new byte[0], new byte[0], false).getBytes());
        assertEquals("no_device", error(host.call("MicrobitDapUsb", "flashHex", "{\"hexBase64\":\"" + hex + "\"}", 5000)));
    }

    private JSONObject flash(String hex) throws Exception {
        String b64 = Base64.getEncoder().encodeToString(hex.getBytes("US-ASCII"));
        return ok(host.call("MicrobitDapUsb", "flashHex", "{\"hexBase64\":\"" + b64 + "\"}", 60000));
    }

    private JSONObject out(String bytes) {
        return host.call("MicrobitDapUsb", "transferOut", "{\"data\":\"" + b64(bytes) + "\"}", 5000);
    }

    private static JSONObject ok(JSONObject answer) throws Exception {
        assertTrue(String.valueOf(answer), answer != null && answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    private static String error(JSONObject answer) throws Exception {
        assertEquals(false, answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }

    private static String b64(String hexBytes) {
        String[] h = hexBytes.split(" ");
        byte[] b = new byte[h.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h[i], 16);
        return Base64.getEncoder().encodeToString(b);
    }

    /** A blank v1 or v2 flash with random bytes in two ranges (start, length, start, length). */
    private static byte[] image(boolean v2, int... ranges) {
        byte[] image = new byte[v2 ? 0x80000 : 0x40000];
        Arrays.fill(image, (byte) 0xFF);
        Random random = new Random(v2 ? 2 : 1);
        for (int i = 0; i < ranges.length; i += 2) {
            for (int a = ranges[i]; a < ranges[i] + ranges[i + 1]; a++) image[a] = (byte) random.nextInt(256);
        }
        return image;
    }

    /**
     * A Universal Hex: the v1 part in data records, the v2 part in custom data records (0x0D); in
     * blocks, each part is split at 64 KB and the boards' blocks alternate.
     */
    private static String universalHex(byte[] v1, byte[] v2, boolean blocks) {
        if (!blocks) return part(0x9900, 0x00, v1) + part(0x9903, 0x0D, v2) + record(0, 0x01);
        return part(0x9900, 0x00, half(v1, true)) + part(0x9903, 0x0D, half(v2, true))
            + part(0x9900, 0x00, half(v1, false)) + part(0x9903, 0x0D, half(v2, false)) + record(0, 0x01);
    }

    private static byte[] half(byte[] image, boolean low) {
        byte[] half = image.clone();
        Arrays.fill(half, low ? 0x10000 : 0, low ? half.length : 0x10000, (byte) 0xFF);
        return half;
    }

    private static String part(int boardId, int type, byte[] image) {
        StringBuilder s = new StringBuilder(record(0, 0x04, 0, 0));
        s.append(record(0, 0x0A, boardId >> 8, boardId, 0xC0, 0x00));
        int upper = 0;
        for (int a = 0; a < image.length; a += 16) {
            byte[] row = Arrays.copyOfRange(image, a, a + 16);
            int[] data = new int[16];
            boolean blank = true;
            for (int i = 0; i < 16; i++) {
                data[i] = row[i] & 0xFF;
                blank &= data[i] == 0xFF;
            }
            if (blank) continue;
            if (a >>> 16 != upper) s.append(record(0, 0x04, (upper = a >>> 16) >> 8, upper));
            s.append(record(a & 0xFFFF, type, data));
        }
        return s.append(record(0, 0x0B, 0xFF, 0xFF, 0xFF, 0xFF)).toString();
    }

    private static String record(int address, int type, int... data) {
        StringBuilder s = new StringBuilder(String.format(":%02X%04X%02X", data.length, address, type));
        int sum = data.length + (address >> 8) + address + type;
        for (int d : data) {
            s.append(String.format("%02X", d & 0xFF));
            sum += d;
        }
        return s.append(String.format("%02X%n", -sum & 0xFF)).toString();
    }
}
