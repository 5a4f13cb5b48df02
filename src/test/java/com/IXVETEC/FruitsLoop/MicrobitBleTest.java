/*
 * Robolectric tests of the MicrobitBle plugin against simulated micro:bits from the MicrobitBle
 * stub. Each stub is attached with a name, an address, a pairing behaviour ("bonded", "unbonded",
 * "refuse", "silent") and the firmware hash it reports. Tests build Intel HEX text from program
 * bytes, flash it through host.call or host.post, and check the event, resolve and reject lines
 * from host.takeLines. They also check the bytes the stub ends up holding. Scan and pairing
 * timeouts are reached by moving the main looper's clock with advance.
 */
package com.IXVETEC.FruitsLoop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import stubs.AppHost;
import stubs.MicrobitBle;

@RunWith(RobolectricTestRunner.class)
public class MicrobitBleTest {
    /**
     * A and B are two board addresses. FW is the firmware hash the bonded stubs report and that
     * program() writes into each header.
     */
    static final String A = "C1:00:00:00:00:01", B = "C1:00:00:00:00:02", FW = "0662709FA0315567";
    /**
     * A 64-byte all-zero firmware image, placed at 0x1C000 in the hex files.
     */
    static final byte[] FIRMWARE = new byte[64];
    private AppHost host;

    @Before
    public void setUp() {
        host = AppHost.start();
        // Drops the start-up lines, so each test sees only its own.
        host.takeLines();
    }

    @Test
    public void scanReportsMicrobitsOnlyAndCompletes() {
        // Only the name containing "micro:bit" is reported; the headphones are filtered out by
        // ScanResultCallback. The call resolves null once the scan starts.
        MicrobitBle.attach(host, "BBC micro:bit [zuvip]", A, "bonded", FW);
        MicrobitBle.attach(host, "Headphones", B, "bonded", FW);
        host.call("MicrobitBle", "startScan", "{}", 5000);
        assertEquals(List.of("event MicrobitBle.deviceFound {\"name\":\"BBC micro:bit [zuvip]\",\"address\":\"" + A + "\"}",
            "resolve null"), host.takeLines());
        // Ten seconds later the scan timeout ends the scan and emits scanComplete.
        advance(10);
        assertEquals(List.of("event MicrobitBle.scanComplete {}"), host.takeLines());
    }

    @Test
    public void requestPermissionsResolvesWithTheUsersAnswer() {
        // post returns an id without waiting, so the permission prompt can be answered before the
        // result is awaited.
        String id = host.post("MicrobitBle", "requestPermissions", "{}");
        host.run(100);
        host.answerPermissions(true);
        assertEquals("{\"granted\":true}", host.await(id, 5000).opt("data").toString());
    }

    @Test
    public void bluetoothOff() {
        // With no micro:bit attached in this test, isAvailable reports Bluetooth as disabled, and
        // startScan reports that as a scanError event.
        assertEquals("{\"available\":false,\"reason\":\"bluetooth-disabled\"}",
            host.call("MicrobitBle", "isAvailable", "{}", 5000).opt("data").toString());
        host.call("MicrobitBle", "startScan", "{}", 5000);
        assertTrue(host.takeLines().contains("event MicrobitBle.scanError {\"error\":\"Bluetooth is disabled\"}"));
    }

    @Test
    public void bondedFlashWritesOnlyTheProgramOfItsBoard() {
        MicrobitBle m = MicrobitBle.attach(host, "BBC micro:bit", A, "bonded", FW);
        m.lose = 5;
        byte[] v2 = program(FW, 200);
        // A universal hex: the V1 part, then the V2 part in 0x0D records with embedded source.
        String hex = ":0400000A9900C0DEBB\n" + records(0, 0x30000, program(FW, 40)) + ":0000000BF5\n"
            + ":0400000A9903C0DEB8\n" + records(0x0D, 0x1C000, FIRMWARE, 0x30000, v2, 0x31000,
                bytes("41140E2FB82FA2BB")) + ":0000000BF5\n:00000001FF\n";
        // Of the universal hex, only the V2 program may reach the board. The firmware at 0x1C000
        // and the trailing bytes at 0x31000 stay erased.
        List<String> lines = flash(A, hex);
        assertEquals("resolve {\"success\":true}", lines.get(lines.size() - 1));
        assertTrue(lines.contains("event MicrobitBle.flashProgress {\"percent\":100,\"message\":\"ble_flashing\"}"));
        assertArrayEquals(v2, Arrays.copyOfRange(m.memory, 0x30000, 0x30000 + v2.length));
        // -1 is the erased value 0xFF read as a signed Java byte.
        assertEquals(-1, m.memory[0x1C000]);
        assertEquals(-1, m.memory[0x31000]);
    }

    @Test
    public void unbondedPairsThenFlashes() {
        // The unbonded stub has to pair first; the flash must still finish and write the program.
        MicrobitBle m = MicrobitBle.attach(host, "BBC micro:bit", A, "unbonded", FW);
        byte[] p = program(FW, 64);
        List<String> lines = flash(A, records(0, 0x30000, p) + ":00000001FF\n");
        assertEquals("resolve {\"success\":true}", lines.get(lines.size() - 1));
        assertArrayEquals(p, Arrays.copyOfRange(m.memory, 0x30000, 0x30000 + p.length));
    }

    @Test
    public void refusedOrTimedOutPairingRejectsOnce() {
        MicrobitBle.attach(host, "BBC micro:bit", A, "refuse", FW);
        MicrobitBle.attach(host, "BBC micro:bit", B, "silent", FW);
        String hex = records(0, 0x30000, program(FW, 16));
        // A refused pairing rejects once. Another 30 s must bring no second reject from the
        // pairing timer.
        assertEquals(List.of(reject("ble_pairing_failed")), rejects(flash(A, hex)));
        advance(30);
        assertEquals(List.of(), rejects(host.takeLines()));
        String options = "{\"address\":\"" + B + "\",\"hexData\":" + JSONObject.quote(hex) + "}";
        // post keeps this first flash pending while a second one is tried.
        String first = host.post("MicrobitBle", "flash", options);
        // Pairing has begun (and its 30 s started) once the micro:bit is bonding.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(B);
        // Polls in 10 ms steps, up to 1000 times, until the stub shows BOND_BONDING.
        for (int i = 0; i < 1000 && device.getBondState() != BluetoothDevice.BOND_BONDING; i++) host.run(10);
        // A second flash meanwhile is refused at once, and the first keeps its own outcome.
        assertEquals("{\"message\":\"ble_flash_in_progress\"}",
            host.call("MicrobitBle", "flash", options, 5000).opt("error").toString());
        host.takeLines();
        // No rejection may come before 30 s. The check then runs a further 30 s past that mark and
        // still expects exactly one ble_pairing_timeout.
        advance(29);
        assertEquals(List.of(), rejects(host.takeLines()));
        advance(1);
        advance(30);
        assertEquals(List.of(reject("ble_pairing_timeout")), rejects(host.takeLines()));
        // The pending first call gets its own timeout error, not the in-progress refusal given to
        // the second.
        assertEquals("{\"message\":\"ble_pairing_timeout\"}", host.answer(first).opt("error").toString());
    }

    @Test
    public void otherFirmwareFallsBackToDfu() throws Exception {
        // The stub's firmware hash differs from FW in the program header, so flashing falls back
        // to the DFU service. dfuError makes the stub's DFU fail with the disconnected error
        // checked below.
        MicrobitBle m = MicrobitBle.attach(host, "BBC micro:bit", A, "bonded", "99AABBCCDDEEFF00");
        m.dfuError = 4096;
        byte[] p = program(FW, 32);
        List<String> lines = flash(A, records(0, 0x1C000, FIRMWARE, 0x30000, p));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("service ") && l.contains("MicrobitDfuService")));
        // The expected DFU image starts at the lowest address: the firmware, then 0xFF filler up
        // to the program. The filler is 0x30000 - 0x1C000 - 64 = 81856 bytes, then the program
        // follows.
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        image.write(FIRMWARE);
        byte[] gap = new byte[0x30000 - 0x1C000 - FIRMWARE.length];
        Arrays.fill(gap, (byte) -1);
        image.write(gap);
        image.write(p);
        assertArrayEquals(image.toByteArray(), m.dfuImage);
        // The DFU stage reports 50% when the upload begins.
        assertTrue(lines.contains("event MicrobitBle.flashProgress {\"percent\":50,\"message\":\"ble_dfu_uploading\"}"));
        assertEquals(List.of(reject("DFU failed: DFU DEVICE DISCONNECTED")), rejects(lines));
    }

    @Test
    public void flashWithoutAddressRejects() {
        // A flash without an address is rejected at once with this message.
        assertEquals("address and hexData are required", host.call("MicrobitBle", "flash",
            "{\"hexData\":\":00000001FF\"}", 5000).optJSONObject("error").optString("message"));
    }

    private List<String> flash(String address, String hex) {
        // Waits up to 10 s for the call, then returns every line logged so far, including progress
        // events and the final resolve or reject.
        host.call("MicrobitBle", "flash", "{\"address\":\"" + address + "\",\"hexData\":" + JSONObject.quote(hex) + "}",
            10000);
        return host.takeLines();
    }

    private void advance(int seconds) {
        // Moves the main looper's clock so delayed tasks such as the scan and pairing timeouts
        // run, then lets the host process what they posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.idle();
    }

    private static String reject(String message) {
        return "reject {\"message\":\"" + message + "\"}";
    }

    private static List<String> rejects(List<String> lines) {
        return lines.stream().filter(l -> l.startsWith("reject")).collect(Collectors.toList());
    }

    /** Program header (magic, firmware hash, program hash) and n bytes of code. */
    private static byte[] program(String firmwareHash, int n) {
        // 32 header bytes, then n bytes of code. The 16-byte magic and the 8-byte firmware hash
        // fill bytes 0–23, and the loop fills the 8 program-hash bytes with the same pattern as
        // the code. For n = 16 the array is 48 bytes.
        byte[] p = new byte[32 + n];
        System.arraycopy(bytes("708E3B92C615A841C49866C975EE5197" + firmwareHash), 0, p, 0, 24);
        // The pattern includes n, so programs of different sizes differ byte for byte.
        for (int i = 24; i < p.length; i++) p[i] = (byte) (i * 37 + n);
        return p;
    }

    /** Data records of type t for (address, bytes) pairs, each pair in one 64 KB segment. */
    private static String records(int t, Object... parts) {
        // Each pair opens with an extended linear address record holding the address's upper 16
        // bits. The data records then carry only the low 16 bits, so a pair must not cross a 64 KB
        // boundary.
        StringBuilder s = new StringBuilder();
        for (int p = 0; p < parts.length; p += 2) {
            int a = (Integer) parts[p];
            byte[] d = (byte[]) parts[p + 1];
            s.append(record(0, 4, new byte[] {0, (byte) (a >> 16)}));
            for (int i = 0; i < d.length; i += 16) {
                s.append(record(a + i, t, Arrays.copyOfRange(d, i, Math.min(d.length, i + 16))));
            }
        }
        return s.toString();
    }

    private static String record(int address, int type, byte[] data) {
        // The address field keeps only the low 16 bits. The segment comes from the preceding type
        // 4 record.
        StringBuilder s = new StringBuilder(String.format(":%02X%04X%02X", data.length, address & 0xFFFF, type));
        // The checksum covers the byte count, both address bytes, the type and the data. For
        // record(0, 4, {0, 3}) the sum is 2 + 0 + 0 + 4 + 0 + 3 = 9, giving F7.
        int sum = data.length + (address >> 8 & 0xFF) + (address & 0xFF) + type;
        for (byte b : data) {
            s.append(String.format("%02X", b));
            sum += b & 0xFF;
        }
        // %n ends each record with the platform line separator, unlike the literal "\n" used
        // elsewhere in the hex text.
        return s.append(String.format("%02X%n", -sum & 0xFF)).toString();
    }

    private static byte[] bytes(String digits) {
        byte[] out = new byte[digits.length() / 2];
        // Two hex digits per byte. A trailing odd digit is ignored.
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
