// Plain stand-in for the partial-flashing library's base service, which no registry here serves.
package unnamed;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class PartialFlashBaseService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
