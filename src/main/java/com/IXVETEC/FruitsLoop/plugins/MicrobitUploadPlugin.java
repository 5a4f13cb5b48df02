/*
 * Writes hex program text to a micro:bit's USB drive, or to another folder, at the request of the
 * WebView through Capacitor. findMicrobitPath looks for the drive in two ways: it first checks
 * removable storage volumes whose description names the board, resolving their folder with
 * findMountPath, and then it tries fixed mount paths. Every write goes through writeHexToDir,
 * which resolves the target and refuses filenames that would land outside the chosen folder.
 * uploadViaExplorer also reports its outcome to the page through a runnable posted to the UI
 * thread. When a direct write is not possible, it hands the data to MainActivity.
 */
package com.IXVETEC.FruitsLoop.plugins;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import com.IXVETEC.FruitsLoop.MainActivity;
import com.IXVETEC.FruitsLoop.MakeCodeActivity;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;

import unnamed.UploadResultRunnable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * micro:bit USB 업로드 Capacitor 플러그인.
 *
 * <p>사용 가능한 메서드:</p>
 * <ul>
 *   <li>{@code checkMicrobit()} — 연결된 micro:bit 존재 여부 확인</li>
 *   <li>{@code listDevices()} — 제거 가능한 저장 볼륨 목록 반환</li>
 *   <li>{@code upload(hexData)} — hex 데이터를 micro:bit에 기록</li>
 *   <li>{@code uploadToDevice(devicePath)} — 특정 장치 경로에 hex 데이터 기록</li>
 *   <li>{@code openEditor(url)} — MakeCode 에디터 열기</li>
 *   <li>{@code saveToDownloads(hexData, filename)} — hex 파일을 Downloads에 저장</li>
 *   <li>{@code uploadViaExplorer(hexData, filename)} — micro:bit에 직접 기록, 실패 시 SAF 폴더 선택기 사용</li>
 * </ul>
 */
@CapacitorPlugin(name = "MicrobitUpload")
public class MicrobitUploadPlugin extends Plugin {

    /**
     * Tag shared by every Log call in this plugin, so the whole upload flow can be filtered in
     * logcat.
     */
    private static final String TAG = "MicrobitUpload";

    /** WebView로 업로드 결과를 전달하는 브릿지 메서드. */
    public static void postUploadResult(MicrobitUploadPlugin plugin, String error, String status) {
        // Lets code outside the class that holds a plugin reference reach the private
        // postResultToWebView; note the order here is error first, then status.
        plugin.postResultToWebView(error, status);
    }

    /** JavaScript 문자열 리터럴에 삽입 가능하도록 이스케이프 처리합니다. */
    private String escapeJs(String str) {
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again; for example a"b becomes a\"b. The result is meant for a double-quoted
        // literal, as in postResultToWebView.
        return str.replace("\\", "\\\\")
                  .replace("\"", "\\\"")
                  .replace("\n", "\\n")
                  .replace("\r", "\\r");
    }

    /**
     * 연결된 micro:bit 볼륨을 감지합니다.
     * StorageVolume 설명으로 먼저 탐지하고, 실패 시 알려진 경로를 직접 확인합니다.
     *
     * @return micro:bit 마운트 경로, 없으면 null
     */
    private String findMicrobitPath() {
        StorageManager sm = (StorageManager) getContext().getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> volumes = sm.getStorageVolumes();

        // 1단계: StorageVolume 설명으로 MICROBIT / MICRO:BIT 볼륨 탐지
        for (StorageVolume volume : volumes) {
            // A volume must be removable and have a matching description; if a match has no
            // resolvable folder, the loop moves on to the next volume instead of giving up.
            if (volume.isRemovable() && isMicrobitVolume(volume)) {
                String path = findMountPath(volume);
                if (path != null) {
                    Log.d(TAG, "Found MICROBIT at: " + path);
                    return path;
                }
            }
        }

        // 2단계: 일반적인 경로 직접 확인
        String[] knownPaths = {
            "/storage/MICROBIT",
            "/mnt/media_rw/MICROBIT",
            "/mnt/usb/MICROBIT",
        };
        for (String p : knownPaths) {
            File f = new File(p);

            // A fixed path is accepted only if it exists, is a directory and is writable, so a
            // stale, read-only mount point is passed over.
            if (f.exists() && f.isDirectory() && f.canWrite()) {
                Log.d(TAG, "Found MICROBIT at known path: " + p);
                return p;
            }
        }

        // Null means neither stage found the drive, and callers treat that as "not connected".
        return null;
    }

    /**
     * Tries three sources in order and returns the first path that exists on disk, or null if none
     * does.
     */
    private String findMountPath(StorageVolume volume) {
        // Android 11+ (API 30): getDirectory() 사용
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A null or missing directory, as with an unmounted volume, falls through to the next
            // tier instead of returning.
            File dir = volume.getDirectory();
            if (dir != null && dir.exists()) return dir.getAbsolutePath();
        }
        // reflection으로 getPath() 호출 시도
        try {
            // Any reflection failure here, whether a missing method, a failed invocation or a bad
            // cast, is caught, logged and falls through to the UUID guess.
            Method getPath = volume.getClass().getMethod("getPath");
            String path = (String) getPath.invoke(volume);
            if (path != null && new File(path).exists()) return path;
        } catch (Exception e) {
            Log.d(TAG, "Reflection getPath failed: " + e.getMessage());
        }
        // fallback: UUID 기반 일반 경로 추측
        String uuid = volume.getUuid();
        // A volume without a UUID skips guessing entirely and ends in null.
        if (uuid != null) {
            String[] paths = {
                "/storage/" + uuid,
                "/mnt/media_rw/" + uuid,
                "/mnt/usb/" + uuid,
            };
            for (String p : paths) {
                File f = new File(p);
                // Unlike the fixed paths in findMicrobitPath, these guesses check only that the
                // path exists and is a directory, not that it is writable.
                if (f.exists() && f.isDirectory()) return p;
            }
        }
        return null;
    }

    private boolean isMicrobitVolume(StorageVolume volume) {
        String desc = volume.getDescription(getContext());
        if (desc != null) {
            // Upper-casing makes the match case-insensitive; for example "BBC micro:bit" becomes
            // "BBC MICRO:BIT" and matches the second pattern.
            String upper = desc.toUpperCase();
            if (upper.contains("MICROBIT") || upper.contains("MICRO:BIT")) return true;
        }
        return false;
    }

    /** 업로드 결과를 postMessage로 WebView에 전달합니다. */
    private void postResultToWebView(String error, String status) {
        // The error key is left out when error is null, so a success posts
        // {type:'usb-upload-result',status:'done'}, while a failure adds "error":"<escaped text>".
        String errorPart = error != null ? ",\"error\":\"" + escapeJs(error) + "\"" : "";
        String script = "window.postMessage({type:'usb-upload-result',status:'" + status + "'" + errorPart + "},'*')";
        // WebView calls must run on the UI thread; no callback is needed because the script's
        // result is ignored.
        getBridge().getWebView().evaluateJavascript(script, null);
    }

    /** 업로드 결과를 WebView에 알리기 위해 UI 스레드에서 실행될 Runnable에 위임합니다. */
    private void notifyUsbUploadResult(String status, String error) {
        // The runnable takes error before status, the reverse of this method's parameters, so keep
        // that order when changing the call.
        getActivity().runOnUiThread(new UploadResultRunnable(this, error, status, 17));
    }

    private void writeHexToDir(String hexData, String dirPath, String filename) throws IOException {
        // Both paths are made canonical, which resolves ".." and symlinks before they are
        // compared; for example, base /storage/MICROBIT with filename ../x.hex resolves to
        // /storage/x.hex and is rejected.
        File base = new File(dirPath).getCanonicalFile();
        File out = new File(base, filename).getCanonicalFile();
        // The prefix always ends with a separator, so a sibling such as /storage/MICROBIT2 cannot
        // pass for /storage/MICROBIT, and a root base that already ends in a separator does not
        // get a second one.
        if (!out.getPath().startsWith(base.getPath().endsWith(File.separator)
                ? base.getPath() : base.getPath() + File.separator)) {
            throw new IOException("Invalid filename: " + filename);
        }
        Log.d(TAG, "Writing hex to: " + out.getAbsolutePath() + " (" + hexData.length() + " chars)");
        // FileOutputStream opened this way truncates any existing file of the same name, so a
        // repeat upload replaces the previous program.
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(hexData.getBytes(StandardCharsets.UTF_8));
            fos.flush();
        }
        Log.d(TAG, "Write complete: " + out.getAbsolutePath());
    }

    /**
     * Resolves whether or not the drive is found; when it is absent, path is an empty string
     * rather than null, so the JS side always gets a string.
     */
    @PluginMethod
    public void checkMicrobit(PluginCall call) {
        try {
            String microBitPath = findMicrobitPath();
            JSObject result = new JSObject();
            result.put("connected", microBitPath != null);
            result.put("path", microBitPath != null ? microBitPath : "");
            call.resolve(result);
        } catch (Exception e) {
            call.reject("micro:bit 확인 실패: " + e.getMessage());
        }
    }

    /**
     * Reports every removable volume, even unmounted ones, which appear with path "" and mounted
     * false; a non-empty path can be passed to uploadToDevice.
     */
    @PluginMethod
    public void listDevices(PluginCall call) {
        try {
            StorageManager sm = (StorageManager) getContext().getSystemService(Context.STORAGE_SERVICE);
            List<StorageVolume> volumes = sm.getStorageVolumes();
            JSObject result = new JSObject();
            JSONArray devices = new JSArray();
            for (StorageVolume volume : volumes) {
                if (volume.isRemovable()) {
                    JSObject d = new JSObject();
                    String name = volume.getDescription(getContext());
                    String uuid = volume.getUuid();
                    d.put("name", name != null ? name : "Unknown");
                    d.put("uuid", uuid != null ? uuid : "");
                    d.put("isMicrobit", isMicrobitVolume(volume));
                    String path = findMountPath(volume);
                    d.put("path", path != null ? path : "");
                    d.put("mounted", path != null);
                    devices.put(d);
                    Log.d(TAG, "Found removable volume: " + name + " uuid=" + uuid + " path=" + path);
                }
            }
            result.put("devices", devices);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error listing devices", e);
            call.reject("장치 목록을 가져올 수 없습니다: " + e.getMessage());
        }
    }

    /**
     * Resolves as soon as MakeCodeActivity is launched, not when the editor has loaded; the URL
     * and autoSimulator flag reach it as intent extras.
     */
    @PluginMethod
    public void openEditor(PluginCall call) {
        String editorUrl = call.getString("url", "https://makecode.microbit.org/?controller=1");
        Boolean autoSimulator = call.getBoolean("autoSimulator", false);
        Intent intent = new Intent(getContext(), MakeCodeActivity.class);
        intent.putExtra("editorUrl", editorUrl);
        intent.putExtra("autoSimulator", autoSimulator);
        getActivity().startActivity(intent);
        JSObject result = new JSObject();
        result.put("opened", true);
        call.resolve(result);
    }

    @PluginMethod
    public void saveToDownloads(PluginCall call) {
        String hexData = call.getString("hexData");
        String filename = call.getString("filename", "microbit-program.hex");
        // Empty or missing data is rejected before anything touches storage; the filename defaults
        // to microbit-program.hex.
        if (hexData == null || hexData.isEmpty()) {
            call.reject("hex 데이터가 없습니다.");
            return;
        }
        try {
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            String path = downloadDir.getAbsolutePath();
            writeHexToDir(hexData, path, filename);
            JSObject result = new JSObject();
            result.put("success", true);
            // The reported path joins the Downloads folder with the filename as given, not the
            // canonical path that writeHexToDir actually wrote.
            result.put("path", new File(downloadDir, filename).getAbsolutePath());
            call.resolve(result);
        } catch (Exception e) {
            call.reject("파일 저장 실패: " + e.getMessage());
        }
    }

    @PluginMethod
    public void upload(PluginCall call) {
        String hexData = call.getString("hexData");
        String filename = call.getString("filename", "microbit-program.hex");

        if (hexData == null || hexData.isEmpty()) {
            call.reject("hex 데이터가 없습니다.");
            return;
        }

        try {
            // The drive is detected on each call, so unplugging it between checkMicrobit and
            // upload ends in the "not connected" rejection.
            String microBitPath = findMicrobitPath();
            if (microBitPath == null) {
                call.reject("micro:bit가 연결되지 않았습니다. USB 케이블을 확인해주세요.");
                return;
            }

            writeHexToDir(hexData, microBitPath, filename);

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("path", new File(microBitPath, filename).getAbsolutePath());
            // size is hexData.length(), a count of chars, not of the UTF-8 bytes written to the
            // drive.
            result.put("size", hexData.length());
            call.resolve(result);

        } catch (IOException e) {
            Log.e(TAG, "Upload failed", e);
            call.reject("파일 쓰기 실패: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Upload error", e);
            call.reject("업로드 실패: " + e.getMessage());
        }
    }

    @PluginMethod
    public void uploadToDevice(PluginCall call) {
        String hexData = call.getString("hexData");
        String devicePath = call.getString("devicePath");
        String filename = call.getString("filename", "microbit-program.hex");

        if (hexData == null || hexData.isEmpty()) {
            call.reject("hex 데이터가 없습니다.");
            return;
        }
        if (devicePath == null || devicePath.isEmpty()) {
            call.reject("장치 경로가 없습니다.");
            return;
        }

        try {
            File dir = new File(devicePath);
            // Only that the path exists and is a directory is checked here; a write failure
            // surfaces later as the caught exception.
            if (!dir.exists() || !dir.isDirectory()) {
                call.reject("장치 경로가 존재하지 않습니다: " + devicePath);
                return;
            }

            writeHexToDir(hexData, devicePath, filename);

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("path", new File(devicePath, filename).getAbsolutePath());
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "uploadToDevice failed", e);
            call.reject("업로드 실패: " + e.getMessage());
        }
    }

    /**
     * 2단계 업로드 전략을 실행합니다.
     * 1) MICROBIT 볼륨을 자동 탐지하여 직접 기록 시도
     * 2) 실패 시 SAF 폴더 선택기로 폴백
     */
    @PluginMethod
    public void uploadViaExplorer(PluginCall call) {
        String hexData = call.getString("hexData");
        String filename = call.getString("filename", "microbit.hex");

        // Only null data is rejected, so an empty string continues; this method's default filename
        // is microbit.hex, unlike the other upload methods.
        if (hexData == null) {
            call.reject("hexData is required");
            return;
        }

        // 1단계: MICROBIT 볼륨 자동 감지 → 직접 기록
        try {
            String microbitPath = findMicrobitPath();
            if (microbitPath != null) {
                try {
                    writeHexToDir(hexData, microbitPath, filename);
                    JSObject result = new JSObject();
                    result.put("success", true);
                    result.put("path", new File(microbitPath, filename).getAbsolutePath());
                    // Success is reported twice: as a "done" postMessage to the page and by
                    // resolving the call.
                    notifyUsbUploadResult("done", null);
                    call.resolve(result);
                    return;
                } catch (Exception e) {
                    Log.w(TAG, "Direct MICROBIT write failed, falling back to SAF picker", e);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "MICROBIT auto-detect failed, falling back to SAF picker", e);
        }

        // 2단계: 감지 실패 시 SAF 폴더 선택기로 폴백
        AppCompatActivity activity = getActivity();
        // The fallback needs the host activity to be MainActivity; resolving with started and
        // fallback "saf" means only that the hand-off happened, not that any file was written.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).handleHexData(hexData, filename);
            JSObject result = new JSObject();
            result.put("started", true);
            result.put("fallback", "saf");
            call.resolve(result);
        } else {
            // Failure is also reported twice, as a postMessage error and as a rejection, matching
            // how success is reported above.
            notifyUsbUploadResult("error", "MainActivity not available");
            call.reject("MainActivity not available");
        }
    }
}
