/*
 * Hosts the Capacitor bridge with the micro:bit and Arduino plugins, and takes hex text handed to
 * handleHexData. The target folder's tree URI is kept under "tree_uri" in the
 * "microbit_uploader_pref" preferences, the same store MakeCodeActivity reads, so the folder
 * picker opens only while no URI is saved. With a saved URI, an ActivityTask is started on a new
 * thread with that URI. Otherwise onActivityResult stores the picked URI and starts the task, or
 * on cancel writes the hex into Downloads. Toasts and events go through mainHandler to the main
 * thread.
 */
package com.IXVETEC.FruitsLoop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.IXVETEC.FruitsLoop.plugins.ArduinoUploadPlugin;
import com.IXVETEC.FruitsLoop.plugins.MicrobitBlePlugin;
import com.IXVETEC.FruitsLoop.plugins.MicrobitDapUsbPlugin;
import com.IXVETEC.FruitsLoop.plugins.MicrobitUploadPlugin;
import com.IXVETEC.FruitsLoop.plugins.MicrobitUsbPlugin;
import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import unnamed.ActivityTask;
import unnamed.EventTask;
import unnamed.WebViewSetupTask;

public class MainActivity extends BridgeActivity {

    public static final int DEFAULT_FLAGS = 0;
    private static final int REQUEST_CODE_FOLDER_PICK = 7011;

    /**
     * Pending hex text and its file name stay set after handleHexData returns, so onActivityResult
     * can still use them when the picker comes back.
     */
    public String hexData      = null;
    public String hexFileName  = null;

    /**
     * Bound to the main looper, so sendEvent and showToast can be called from any thread and their
     * tasks still run on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ─────────────────────────────────────────────
    // 콜백
    // ─────────────────────────────────────────────

    public final void sendEvent(String event, String data) {
        mainHandler.post(new EventTask(this, data, event, 13));
    }

    public final void handleHexData(String hexDataStr, String fileName) {
        Log.d("MakeApp", "handleHexData: " + hexDataStr.length() + " chars");
        this.hexData     = hexDataStr;
        // A null or empty name falls back to "microbit.hex".
        this.hexFileName = (fileName != null && !fileName.isEmpty()) ? fileName : "microbit.hex";

        SharedPreferences prefs = getSharedPreferences("microbit_uploader_pref", Context.MODE_PRIVATE);
        String savedUri = prefs.getString("tree_uri", null);

        if (savedUri != null) {
            Uri treeUri = Uri.parse(savedUri);
            new Thread(new ActivityTask(3, this, treeUri)).start();
        } else {
            showToast("micro:bit 폴더를 선택해주세요");
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CODE_FOLDER_PICK);
        }
    }

    public final void saveToDownloads(String hexDataStr, String fileName) {
        try {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            );
            File hexFile = new File(downloadsDir, fileName);
            // Both paths are made canonical, and the file must lie inside Downloads. "../x.hex"
            // resolves to the parent folder and is rejected. The added separator also rejects a
            // sibling folder whose name starts with the same text.
            if (!hexFile.getCanonicalPath().startsWith(downloadsDir.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            try (FileOutputStream fos = new FileOutputStream(hexFile)) {
                fos.write(hexDataStr.getBytes(StandardCharsets.UTF_8));
                fos.flush();
            }
            showToast("다운로드 폴더에 저장됨: " + fileName);
        } catch (Exception e) {
            // Any failure, including the name check above, ends as a toast with the exception
            // message, and nothing is thrown to the caller.
            showToast("저장 실패: " + e.getMessage());
        }
    }

    public final void showToast(String msg) {
        mainHandler.post(new ActivityTask(4, this, msg));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_FOLDER_PICK) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                Uri treeUri = data.getData();
                // Persisting the grant keeps the stored URI usable after restarts, which the
                // "tree_uri" lookup in handleHexData relies on.
                getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                );
                getSharedPreferences("microbit_uploader_pref", Context.MODE_PRIVATE)
                    .edit().putString("tree_uri", treeUri.toString()).apply();
                Log.d("MakeApp", "Folder selected: " + treeUri);

                if (hexData != null) {
                    new Thread(new ActivityTask(3, this, treeUri)).start();
                }
            } else {
                showToast("폴더 선택 취소됨");
                sendEvent("error", "folder_selection_cancelled");
                // On cancel the pending hex goes to Downloads instead and is then cleared, so it
                // is not written a second time.
                if (hexData != null) {
                    saveToDownloads(hexData, hexFileName);
                    hexData = null;
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge; getBridge() is
        // only used after it.
        registerPlugin(MicrobitUploadPlugin.class);
        registerPlugin(MicrobitUsbPlugin.class);
        registerPlugin(MicrobitDapUsbPlugin.class);
        registerPlugin(MicrobitBlePlugin.class);
        registerPlugin(ArduinoUploadPlugin.class);
        super.onCreate(savedInstanceState);

        // Posting to the WebView delays the setup task until the current UI work has finished.
        getBridge().getWebView().post(new WebViewSetupTask(this, 0));
    }
}
