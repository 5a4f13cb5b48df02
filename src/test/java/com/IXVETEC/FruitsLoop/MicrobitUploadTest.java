package com.IXVETEC.FruitsLoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MicrobitUploadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppHost host;

    @Before
    public void start() {
        host = AppHost.start();
    }

    private JSONObject call(String method, String options) {
        return host.call("MicrobitUpload", method, options, 5000);
    }

    @Test
    public void microbitVolumeIsFoundListedAndWritten() throws Exception {
        File drive = tmp.newFolder("MICROBIT");
        assertFalse(call("checkMicrobit", "{}").getJSONObject("data").getBoolean("connected"));
        host.attachVolume("USB stick", tmp.newFolder());
        host.attachVolume("MICROBIT", drive);

        JSONObject check = call("checkMicrobit", "{}").getJSONObject("data");
        assertEquals(drive.getPath(), check.getString("path"));
        JSONObject list = call("listDevices", "{}").getJSONObject("data");
        assertEquals(2, list.getJSONArray("devices").length());
        assertFalse(list.getJSONArray("devices").getJSONObject(0).getBoolean("isMicrobit"));
        assertTrue(list.getJSONArray("devices").getJSONObject(1).getBoolean("isMicrobit"));

        JSONObject up = call("upload", "{\"hexData\":\"abc\"}").getJSONObject("data");
        assertEquals(3, up.getInt("size"));
        assertEquals("abc", HostScreensTest.read(new File(drive, "microbit-program.hex")));
    }

    @Test
    public void deviceDownloadsAndRejections() throws Exception {
        File dir = tmp.newFolder();
        call("uploadToDevice", "{\"hexData\":\"d\",\"devicePath\":\"" + dir + "\",\"filename\":\"p.hex\"}");
        assertEquals("d", HostScreensTest.read(new File(dir, "p.hex")));
        assertTrue(call("uploadToDevice", "{\"hexData\":\"d\",\"devicePath\":\"" + dir + "\",\"filename\":\"../p.hex\"}")
            .getJSONObject("error").getString("message").contains("Invalid filename"));

        call("saveToDownloads", "{\"hexData\":\"s\"}");
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals("s", HostScreensTest.read(new File(downloads, "microbit-program.hex")));

        for (String m : new String[] {"upload", "uploadToDevice", "saveToDownloads"}) {
            assertEquals("hex 데이터가 없습니다.", call(m, "{\"hexData\":\"\"}").getJSONObject("error").getString("message"));
        }
        assertEquals("micro:bit가 연결되지 않았습니다. USB 케이블을 확인해주세요.",
            call("upload", "{\"hexData\":\"x\"}").getJSONObject("error").getString("message"));
    }

    @Test
    public void uploadViaExplorerWritesDriveOrHandsOffToFolderFlow() throws Exception {
        File drive = tmp.newFolder();
        host.attachVolume("BBC micro:bit", drive);
        assertTrue(call("uploadViaExplorer", "{\"hexData\":\"v\",\"filename\":\"e.hex\"}").getJSONObject("data").getBoolean("success"));
        assertEquals("v", HostScreensTest.read(new File(drive, "e.hex")));
        assertTrue(host.takeLines().contains("page message {type:'usb-upload-result',status:'done'},'*'"));

        JSONObject handOff = call("uploadViaExplorer", "{\"hexData\":\"w\",\"filename\":\"../e.hex\"}").getJSONObject("data");
        assertEquals("saf", handOff.getString("fallback"));
        host.idle();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, host.pending.get(0).getAction());
        assertEquals("w", host.main.hexData);
    }
}
