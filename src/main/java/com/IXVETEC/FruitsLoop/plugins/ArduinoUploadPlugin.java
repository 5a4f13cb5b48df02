/*
 * Exposes an "ArduinoUpload" Capacitor plugin whose upload method runs an ArduinoUploadTask on a
 * new thread and answers the web side through a callback. Progress messages become
 * "uploadProgress" listener events, success resolves the call with success true, and errors reject
 * it with the message.
 */
package com.IXVETEC.FruitsLoop.plugins;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import unnamed.ArduinoUploadCallback;
import unnamed.ArduinoUploadTask;
import unnamed.ArduinoUploader;

/**
 * ArduinoUploadPlugin - MainActivity.java에 등록
 */
@CapacitorPlugin(name = "ArduinoUpload")
public class ArduinoUploadPlugin extends Plugin {

    private static final String TAG = "ArduinoUpload";

    @PluginMethod
    public void upload(PluginCall call) {
        String hexUrl     = call.getString("hexUrl");
        // deviceType defaults to "arduino" and boardId to "arduinoUno". Only hexUrl is required,
        // and a null or empty one is rejected before any thread starts.
        String deviceType = call.getString("deviceType", "arduino");
        String boardId    = call.getString("boardId",    "arduinoUno");

        Log.d(TAG, "upload: hexUrl=" + hexUrl + " deviceType=" + deviceType + " boardId=" + boardId);

        if (hexUrl == null || hexUrl.isEmpty()) {
            call.reject("hexUrl is required");
            return;
        }

        ArduinoUploader uploader = new ArduinoUploader(getContext());

        // The callback captures call, which stays pending after upload returns. onSuccess or
        // onError settles it later, on whichever thread the uploader calls back from.
        ArduinoUploadCallback callback = new ArduinoUploadCallback() {
            @Override
            public void onProgress(String message) {
                Log.d(TAG, "Progress: " + message);
                JSObject data = new JSObject();
                data.put("message", message);
                notifyListeners("uploadProgress", data);
            }

            @Override
            public void onSuccess() {
                Log.d(TAG, "Upload success!");
                JSObject result = new JSObject();
                result.put("success", true);
                call.resolve(result);
            }

            @Override
            public void onError(String message) {
                Log.e(TAG, "Upload error: " + message);
                call.reject(message);
            }
        };

        // 백그라운드 스레드에서 업로드 실행
        new Thread(new ArduinoUploadTask(uploader, callback, hexUrl, deviceType, boardId)).start();
    }
}
