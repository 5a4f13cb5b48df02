/* Toast for MakeCodeActivity's Downloads fallback: 0 saved, 1 failed. */
package unnamed;

import android.widget.Toast;

import com.IXVETEC.FruitsLoop.MakeCodeActivity;

/**
 * Runs once to toast the outcome of the Downloads save; it keeps the activity, which supplies both
 * the toast context and the file name.
 */
public final class SaveResultTask implements Runnable {

    private final MakeCodeActivity activity;
    private final int result;

    public SaveResultTask(MakeCodeActivity activity, int result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        // Any result other than 0 counts as a failure, not only 1. hexFileName is read when the
        // task runs, not when it is built.
        String msg = result == 0
            ? "다운로드 폴더에 저장됨: " + activity.hexFileName
            : "저장 실패";
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }
}
