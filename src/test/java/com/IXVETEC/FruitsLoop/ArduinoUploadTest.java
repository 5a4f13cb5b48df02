/*
 * Robolectric tests of the ArduinoUpload plugin's upload call, made through AppHost against a
 * simulated Uno from the ArduinoUno stub. Each test writes an Intel HEX sketch to a temporary file
 * and passes its file URI as hexUrl. It then checks either the resolved data or the rejection
 * message. The successful upload also checks the stub's flash bytes and the progress events taken
 * from host.takeLines. Going by the assertions, attach(false, true) gives a refused USB permission
 * and attach(true, false) a bootloader that never syncs.
 */
package com.IXVETEC.FruitsLoop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import stubs.AppHost;
import stubs.ArduinoUno;

@RunWith(RobolectricTestRunner.class)
public class ArduinoUploadTest {

    private final AppHost host = AppHost.start();

    /** Intel HEX of data at address 0 in 16-byte records; corruptLine gets a wrong checksum. */
    private static String hex(byte[] data, int corruptLine) throws Exception {
        StringBuilder sb = new StringBuilder(":020000040000FA\n");
        for (int a = 0, line = 2; a < data.length; a += 16, line++) {
            int n = Math.min(16, data.length - a);
            // The checksum covers the byte count and both address bytes. Record type 00 adds
            // nothing. For 16 bytes at 0x0010 this starts at 16 + 0 + 16 = 32.
            int sum = n + (a >> 8) + (a & 0xFF);
            sb.append(String.format(":%02X%04X00", n, a));
            for (int i = a; i < a + n; i++) {
                sb.append(String.format("%02X", data[i]));
                // The data bytes are signed here, but only the low 8 bits of the sum are used, so
                // the result matches an unsigned sum.
                sum += data[i];
            }
            // This is the two's complement of the sum. Adding 1 on the corrupt line makes that
            // record's total come out one off instead of 0 mod 256.
            sb.append(String.format("%02X\n", (-sum + (line == corruptLine ? 1 : 0)) & 0xFF));
        }
        // Appends the end-of-file record.
        return sb.append(":00000001FF\n").toString();
    }

    /**
     * Returns a file: URI, which is the form the success test passes as hexUrl.
     */
    private static String file(String text) throws Exception {
        File f = File.createTempFile("sketch", ".hex");
        f.deleteOnExit();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return f.toURI().toString();
    }

    private String upload(String options) {
        // The 20 s timeout bounds the whole download and flash. Success maps to "ok " plus the
        // resolved data, so the assertions compare one string.
        JSONObject r = host.call("ArduinoUpload", "upload", options, 20000);
        return r.optBoolean("success") ? "ok " + r.opt("data") : r.optJSONObject("error").optString("message");
    }

    private static byte[] program(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes a given size produce the same bytes on every run.
        new Random(size).nextBytes(data);
        return data;
    }

    @Test
    public void uploadWritesTheHexIntoTheFlash() throws Exception {
        ArduinoUno uno = ArduinoUno.attach(true, true);
        byte[] data = program(300);
        assertEquals("ok {\"success\":true}", upload("{\"hexUrl\":\"" + file(hex(data, 0)) + "\"}"));
        assertArrayEquals(data, Arrays.copyOf(uno.flash, 300));
        // The 84 bytes from the end of the 300-byte program up to 384 must read as 0xFF, which
        // shows nothing past the program was written.
        byte[] rest = new byte[84];
        Arrays.fill(rest, (byte) 0xFF);
        assertArrayEquals(rest, Arrays.copyOfRange(uno.flash, 300, 384));
        List<String> lines = host.takeLines();
        assertTrue(lines.toString(), lines.contains("event ArduinoUpload.uploadProgress {\"message\":\"Bootloader in sync\"}"));
        assertTrue(lines.toString(), lines.contains("event ArduinoUpload.uploadProgress {\"message\":\"Writing 100%\"}"));
    }

    @Test
    public void missingHexUrlIsRejected() {
        assertEquals("hexUrl is required", upload("{}"));
    }

    @Test
    public void badUrlOrFailedDownloadIsReported() throws Exception {
        ArduinoUno.attach(true, true);
        // A bare relative name is refused as a URL before any download is tried.
        assertEquals("Bad hex URL: sketch.hex", upload("{\"hexUrl\":\"sketch.hex\"}"));
        // Port 0 lets the OS pick a free port. The handler answers 404 with length -1, meaning no
        // body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.sendResponseHeaders(404, -1);
            x.close();
        });
        server.start();
        try {
            assertEquals("Download failed: HTTP 404", upload("{\"hexUrl\":\"http://127.0.0.1:"
                + server.getAddress().getPort() + "/sketch.hex\"}"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void hexWithBadChecksumIsReported() throws Exception {
        ArduinoUno uno = ArduinoUno.attach(true, true);
        assertEquals("Bad hex: checksum on line 3", upload("{\"hexUrl\":\"" + file(hex(program(64), 3)) + "\"}"));
        assertEquals((byte) 0xFF, uno.flash[0]);
    }

    @Test
    public void missingBoardRefusedPermissionOrOtherBoardIsReported() throws Exception {
        String url = file(hex(program(32), 0));
        // With no board attached the upload fails before touching the hex. Then a boardId other
        // than the Uno is refused by name.
        assertEquals("No Arduino Uno found", upload("{\"hexUrl\":\"" + url + "\"}"));
        assertEquals("Unsupported board: arduino/arduinoMega",
            upload("{\"hexUrl\":\"" + url + "\",\"boardId\":\"arduinoMega\"}"));
        ArduinoUno.attach(false, true);
        assertEquals("USB permission refused", upload("{\"hexUrl\":\"" + url + "\"}"));
    }

    @Test
    public void boardThatNeverSyncsIsReported() throws Exception {
        ArduinoUno.attach(true, false);
        assertEquals("No sync from the bootloader", upload("{\"hexUrl\":\"" + file(hex(program(32), 0)) + "\"}"));
    }
}
