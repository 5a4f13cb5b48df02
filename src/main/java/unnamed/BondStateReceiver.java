// Placeholder for issue 5: filled there.
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BondStateReceiver extends BroadcastReceiver {
    private final MicrobitFlasher flasher;
    private final boolean[] bonding;
    private final String address;
    private final PairedFlashTask flashTask;
    private final FlashErrorConsumer errorConsumer;

    public BondStateReceiver(MicrobitFlasher flasher, boolean[] bonding, String address,
                             PairedFlashTask flashTask, FlashErrorConsumer errorConsumer) {
        this.flasher = flasher;
        this.bonding = bonding;
        this.address = address;
        this.flashTask = flashTask;
        this.errorConsumer = errorConsumer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        throw new UnsupportedOperationException("issue 5");
    }
}
