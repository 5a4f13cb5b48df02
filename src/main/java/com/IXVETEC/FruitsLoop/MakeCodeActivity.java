/*
 * Shows the MakeCode micro:bit editor in a full-screen WebView and takes hex output from the page
 * through a JavaScript bridge named HexReceiver. handleHexData is static and works on the activity
 * it is given. It stores the hex and file name on that activity, then either starts an
 * ActivityTask on a new thread with the saved tree URI or opens the folder picker. The URI is kept
 * in the "microbit_uploader_pref" preferences shared with MainActivity. onActivityResult keeps a
 * newly picked folder, or on cancel writes the pending hex into Downloads and reports the outcome
 * through SaveResultTask.
 */
package com.IXVETEC.FruitsLoop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import unnamed.ActivityTask;
import unnamed.HexReceiverInterface;
import unnamed.MakeCodeDownloadListener;
import unnamed.MakeCodeWebViewClient;
import unnamed.SaveResultTask;

/**
 * MakeCodeActivity - WebViewClient 방식
 */
public class MakeCodeActivity extends Activity {

    public static final int DEFAULT_FLAGS          = 0;
    private static final int REQUEST_CODE_FOLDER_PICK = 7011;

    public WebView webView;
    public String  hexData      = null;
    public String  hexFileName  = null;
    /**
     * Copied from the "autoSimulator" intent extra, false when the extra is absent, before the
     * editor URL is loaded.
     */
    public boolean autoSimulator = false;

    public static void handleHexData(MakeCodeActivity activity, String hex, String fileName) {
        activity.hexData     = hex;
        // A null or empty name falls back to "microbit.hex".
        activity.hexFileName = (fileName != null && !fileName.isEmpty()) ? fileName : "microbit.hex";

        SharedPreferences prefs = activity.getSharedPreferences(
            "microbit_uploader_pref", Context.MODE_PRIVATE);
        String savedUri = prefs.getString("tree_uri", null);

        if (savedUri != null) {
            Uri treeUri = Uri.parse(savedUri);
            new Thread(new ActivityTask(5, activity, treeUri)).start();
        } else {
            // Toast.makeText is called directly here, so this branch needs a thread with a Looper,
            // such as the UI thread.
            Toast.makeText(activity, "micro:bit 폴더를 선택해주세요",
                Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            activity.startActivityForResult(intent, REQUEST_CODE_FOLDER_PICK);
        }
    }

    public final void saveToDownloads(String hexDataStr, String fileName) {
        try {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            );
            File hexFile = new File(downloadsDir, fileName);
            // The canonical-path check rejects names that resolve outside Downloads, such as
            // "../x.hex". The trailing separator stops a sibling folder with the same leading name
            // from passing.
            if (!hexFile.getCanonicalPath().startsWith(downloadsDir.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            try (FileOutputStream fos = new FileOutputStream(hexFile)) {
                fos.write(hexDataStr.getBytes(StandardCharsets.UTF_8));
                fos.flush();
            }
            // Both outcomes go to SaveResultTask on the UI thread: 0 after a completed write, and
            // 1 for any exception, including the name check.
            runOnUiThread(new SaveResultTask(this, 0));
        } catch (Exception e) {
            runOnUiThread(new SaveResultTask(this, 1));
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_FOLDER_PICK) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                Uri treeUri = data.getData();
                // The persisted grant keeps "tree_uri" usable on later launches, so the next
                // handleHexData call skips the picker.
                getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                );
                getSharedPreferences("microbit_uploader_pref", Context.MODE_PRIVATE)
                    .edit().putString("tree_uri", treeUri.toString()).apply();

                if (hexData != null) {
                    new Thread(new ActivityTask(5, this, treeUri)).start();
                }
            } else {
                Toast.makeText(this, "취소됨", Toast.LENGTH_SHORT).show();
                // Cancelling falls back to Downloads once and clears hexData, so the same hex is
                // not saved twice.
                if (hexData != null) {
                    saveToDownloads(hexData, hexFileName);
                    hexData = null;
                }
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // WebView 히스토리가 있으면 뒤로
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // With no history left, RESULT_OK is returned to the launching activity before
            // closing.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // WebView 생성
        webView = new WebView(this);
        setContentView(webView);

        // WebView 설정
        WebSettings ws = webView.getSettings();
        // Turns on JavaScript and DOM storage for the editor page, and lets media start without a
        // user gesture.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setMediaPlaybackRequiresUserGesture(false);

        // JS 브릿지
        webView.addJavascriptInterface(new HexReceiverInterface(this), "HexReceiver");

        webView.setWebViewClient(new MakeCodeWebViewClient(this));

        // 파일 다운로드 처리
        webView.setDownloadListener(new MakeCodeDownloadListener());

        // Intent 파라미터 처리 후 에디터 로드
        autoSimulator = getIntent().getBooleanExtra("autoSimulator", false);
        String editorUrl = getIntent().getStringExtra("editorUrl");
        // A missing or empty "editorUrl" extra falls back to the default MakeCode editor address.
        if (editorUrl == null || editorUrl.isEmpty()) {
            editorUrl = "https://makecode.microbit.org/?controller=1";
        }
        Log.d("MakeCodeActivity", "Loading: " + editorUrl);
        webView.loadUrl(editorUrl);
    }

    @Override
    public final void onDestroy() {
        // The null check covers the case where onCreate ended before the WebView existed; the
        // WebView is destroyed before super.onDestroy runs.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
