package com.IXVETEC.FruitsLoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import stubs.AppHost;
import stubs.MicrobitDrive;

/** MicrobitUsb through the bridge, on FAT disk images made by mkfs.fat/mcopy behind the micro:bit drive stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MicrobitUsbTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final AppHost host = AppHost.start();

    /** Runs a tool, fails on a non-zero exit, returns its output. */
    private static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(String.join(" ", cmd) + "\n" + out, 0, p.waitFor());
        return out;
    }

    /** A FAT12 (2 MB) or FAT16 (16 MB) image holding name/content pairs. */
    private String image(int fat, String... files) throws Exception {
        String img = tmp.getRoot() + "/fat" + fat + ".img";
        run("mkfs.fat", "-C", "-F", "" + fat, "-n", "MICROBIT", img, fat == 12 ? "2048" : "16384");
        for (int i = 0; i < files.length; i += 2) {
            File f = tmp.newFile();
            Files.write(f.toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
            run("mcopy", "-i", img, f.getPath(), "::" + files[i]);
        }
        MicrobitDrive.attach(new File(img), true);
        return img;
    }

    /** Intel hex text of n 16-byte data records. */
    private static String hex(int n) {
        StringBuilder sb = new StringBuilder(":020000040000FA\n");
        Random r = new Random(n);
        for (int a = 0; a < n * 16; a += 16) {
            int sum = 16 + (a >> 8 & 255) + (a & 255);
            sb.append(String.format(":10%04X00", a & 0xFFFF));
            for (int i = 0; i < 16; i++) {
                int b = r.nextInt(256);
                sum += b;
                sb.append(String.format("%02X", b));
            }
            sb.append(String.format("%02X\n", -sum & 255));
        }
        return sb.append(":00000001FF\n").toString();
    }

    private JSONObject call(String method, String options) {
        return host.call("MicrobitUsb", method, options, 60000);
    }

    private String detect() {
        JSONObject d = call("detect", "{}").optJSONObject("data");
        return d.optBoolean("found") + " " + d.optString("boardId", d.optString("reason")) + " " + d.optString("version");
    }

    private String flash(String hex, String filename) throws Exception {
        JSONObject options = new JSONObject().put("hexData", hex);
        if (filename != null) options.put("filename", filename);
        JSONObject r = call("flashHex", options.toString());
        return r.has("data") ? r.getJSONObject("data").getString("filename") : r.getJSONObject("error").getString("code");
    }

    @Test
    public void detectsBoardThenFlashHexWritesFileThatReadsBackClean() throws Exception {
        String img = image(16, "DETAILS.TXT", "# DAPLink Firmware\r\nUnique ID: 9904360258994e45002410\r\nHIC ID: 97969901\r\n");
        assertEquals("true 9904 v2", detect());
        String hex = hex(4000);
        assertEquals("prog.hex", flash(hex, "prog.hex"));
        assertEquals(hex, run("mtype", "-i", img, "::prog.hex"));
        run("fsck.fat", "-n", img);
        String lines = host.takeLines().toString();
        assertTrue(lines, lines.contains("usbFlashProgress {\"percent\":99}") && lines.contains("{\"percent\":100}"));
    }

    @Test
    public void detectsV1BoardAndDriveWithoutDetails() throws Exception {
        String img = image(12, "DETAILS.TXT", "Board ID: 9900\nVersion: 0249\n");
        assertEquals("true 9900 v1", detect());
        run("mdel", "-i", img, "::DETAILS.TXT");
        assertEquals("true  unknown", detect());
    }

    @Test
    public void flashHexReplacesFileOfSameNameAndFreesItsClusters() throws Exception {
        String img = image(12, "MICROBIT.HEX", hex(3000), "NOTES.TXT", "keep");
        String first = hex(40);
        assertEquals("microbit.hex", flash(first, null));
        assertEquals(first, run("mtype", "-i", img, "::microbit.hex"));
        String second = hex(1500);
        assertEquals("microbit.hex", flash(second, " microbit "));
        assertEquals(second, run("mtype", "-i", img, "::microbit.hex"));
        assertEquals("keep", run("mtype", "-i", img, "::NOTES.TXT"));
        String dir = run("mdir", "-i", img, "::");
        assertEquals(dir, 1, dir.split("microbit\\.hex", -1).length - 1);
        run("fsck.fat", "-n", img);
    }

    @Test
    public void flashHexPicksUnusedShortNameOnCollision() throws Exception {
        String img = image(16, "MI0000~0.HEX", "old");
        String hex = hex(10);
        assertEquals("Microbit Program.hex", flash(hex, "Microbit Program"));
        String dir = run("mdir", "-i", img, "::");
        assertTrue(dir, dir.matches("(?s).*MI0001~0 HEX +" + hex.length() + " .* Microbit Program\\.hex\n.*"));
        assertEquals(hex, run("mtype", "-i", img, "::Microbit Program.hex"));
        assertEquals("old", run("mtype", "-i", img, "::MI0000~0.HEX"));
        run("fsck.fat", "-n", img);
    }

    @Test
    public void reportsNoDevicePermissionDeniedAndEmptyHex() throws Exception {
        assertEquals("false no_device ", detect());
        assertEquals("no_device", flash(":00000001FF", null));
        assertEquals("invalid_hex", flash("", null));
        MicrobitDrive.attach(tmp.newFile(), false);
        assertEquals("false permission_denied ", detect());
        assertEquals("permission_denied", flash(":00000001FF", null));
    }
}
