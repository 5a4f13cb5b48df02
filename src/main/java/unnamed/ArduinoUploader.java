// Placeholder for issue 6: filled there.
package unnamed;

import android.content.Context;

public class ArduinoUploader {
    private final Context context;

    public ArduinoUploader(Context context) {
        this.context = context;
    }
}
