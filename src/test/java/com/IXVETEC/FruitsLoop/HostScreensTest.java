/*
 * Robolectric tests of the app's screens, driven through AppHost. They cover MainActivity start-up
 * (plugins, start page, WebView settings), the DFU service's notification channel, saving hex text
 * through a folder picker with a Downloads fallback, and the MakeCode editor activity. Tests move
 * the main looper with host.idle and host.run and answer the folder picker with host.answerPicker.
 * They read toasts, injected scripts and window events as text lines from host.takeLines.
 */
package com.IXVETEC.FruitsLoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class HostScreensTest {

    /**
     * Gives each test a fresh folder to hand back as the picked save folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppHost host;

    @Before
    public void start() {
        // A new host for each test, so the remembered folder, pending intents and logged lines
        // never carry over between tests.
        host = AppHost.start();
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void startRegistersPluginsLoadsPageAndSetsUpWebView() throws Exception {
        for (String p : new String[] {"MicrobitUpload", "MicrobitUsb", "MicrobitDapUsb", "MicrobitBle", "ArduinoUpload"}) {
            // Passing the plugin name as the message shows which of the five plugins is missing if
            // one is not registered.
            assertNotNull(p, host.main.getBridge().getPlugin(p));
        }
        assertEquals("https://localhost", shadowOf(host.main.getBridge().getWebView()).getLastLoadedUrl());
        assertNotNull(host.main.getAssets().open("public/index.html"));
        WebSettings ws = host.main.getBridge().getWebView().getSettings();
        // Both settings are checked directly on the bridge WebView after start-up.
        assertTrue(ws.getAllowFileAccess());
        assertFalse(ws.getMediaPlaybackRequiresUserGesture());
    }

    @Test
    public void dfuServiceMakesItsChannelAndOpensMainActivity() {
        MicrobitDfuService dfu = Robolectric.buildService(MicrobitDfuService.class).create().get();
        // The channel must exist as soon as the service is created, before any notification is
        // posted.
        assertNotNull(dfu.getSystemService(NotificationManager.class).getNotificationChannel("dfu"));
        assertEquals(MainActivity.class, dfu.getNotificationTarget());
    }

    @Test
    public void folderFlowPicksWritesThenReusesFolder() throws Exception {
        File dir = tmp.newFolder();
        // No folder has been chosen yet, so the first save has to open the document-tree picker.
        // host.idle lets that intent be started.
        host.main.handleHexData(":00000001FF\n", "a.hex");
        host.idle();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, host.pending.get(0).getAction());
        host.answerPicker(dir);
        // Runs the host for a while after the folder is chosen, so the file exists before it is
        // read back.
        host.run(300);
        assertEquals(":00000001FF\n", read(new File(dir, "a.hex")));
        List<String> lines = host.takeLines();
        assertTrue(lines.toString(), lines.contains("toast micro:bit에 저장됨: a.hex"));
        assertTrue(lines.toString(), lines.contains("window event \"saved\", \"window\", {\"data\":\"a.hex\"}"));

        // The second save must reuse the remembered folder: no picker intent is queued, and the
        // file is overwritten with the new text.
        host.main.handleHexData("second", "a.hex");
        host.run(300);
        assertTrue(host.pending.isEmpty());
        assertEquals("second", read(new File(dir, "a.hex")));
    }

    @Test
    public void cancelledPickerSavesToDownloadsAndRefusesEscapingName() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        host.main.handleHexData("hex", "c.hex");
        host.idle();
        // A null answer stands for a cancelled picker. The page gets a folder_selection_cancelled
        // error event, and the text still lands in Downloads with the success toast.
        host.answerPicker(null);
        assertEquals("hex", read(new File(downloads, "c.hex")));
        List<String> lines = host.takeLines();
        assertTrue(lines.toString(), lines.contains("window event \"error\", \"window\", {\"data\":\"folder_selection_cancelled\"}"));
        assertTrue(lines.toString(), lines.contains("toast 다운로드 폴더에 저장됨: c.hex"));

        // "../d.hex" would resolve outside Downloads. The test expects no file in the parent
        // directory and a failure toast naming the invalid file name.
        host.main.handleHexData("hex", "../d.hex");
        host.idle();
        host.answerPicker(null);
        assertFalse(new File(downloads.getParentFile(), "d.hex").exists());
        assertTrue(host.takeLines().stream().anyMatch(l -> l.startsWith("toast 저장 실패: Invalid file name")));
    }

    @Test
    public void editorLoadsUrlAndHandsHexToFolderThenBackFinishes() throws Exception {
        // Built with no extras, the editor falls back to the default MakeCode URL with
        // controller=1.
        MakeCodeActivity plain = Robolectric.buildActivity(MakeCodeActivity.class).setup().get();
        assertEquals("https://makecode.microbit.org/?controller=1", shadowOf(plain.webView).getLastLoadedUrl());

        File dir = tmp.newFolder();
        String options = "{\"url\":\"https://editor.test/\",\"autoSimulator\":true}";
        // openEditor starts the editor with the given URL, and it becomes the top of host.stack.
        assertTrue(host.call("MicrobitUpload", "openEditor", options, 5000).optBoolean("success"));
        MakeCodeActivity editor = (MakeCodeActivity) host.stack.peek();
        assertEquals("https://editor.test/", shadowOf(editor.webView).getLastLoadedUrl());
        // Page-finished events are fired by hand here. After idling, the injected scripts must
        // include the HexReceiver hook and, because autoSimulator is true, the 'startsimulator'
        // message.
        shadowOf(editor.webView).getWebViewClient().onPageFinished(editor.webView, "https://editor.test/");
        host.idle();
        String scripts = host.takeLines().toString();
        assertTrue(scripts.contains("HexReceiver.receiveHex") && scripts.contains("'startsimulator'"));
        // Hex sent from the page goes through the same folder flow as handleHexData.
        host.hexReceiver(":00000001FF\n", "prog.hex");
        host.answerPicker(dir);
        host.run(300);
        assertEquals(":00000001FF\n", read(new File(dir, "prog.hex")));

        // Back closes the editor with RESULT_OK rather than navigating inside the WebView.
        host.back();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }
}
