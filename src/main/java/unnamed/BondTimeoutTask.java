/*
 * Gives up on a pairing still in progress when its time is up: unregisters the bond receiver and
 * reports the timeout. Does nothing if the receiver has already settled the pairing. The kind only
 * names the caller.
 */
package unnamed;

public class BondTimeoutTask implements Runnable {
    private final MicrobitFlasher flasher;
    private final boolean[] bonding;
    private final BondStateReceiver receiver;
    private final FlashErrorConsumer errorConsumer;

    public BondTimeoutTask(MicrobitFlasher flasher, boolean[] bonding, BondStateReceiver receiver,
                           FlashErrorConsumer errorConsumer, int kind) {
        this.flasher = flasher;
        this.bonding = bonding;
        this.receiver = receiver;
        this.errorConsumer = errorConsumer;
    }

    @Override
    public void run() {
        if (!bonding[0]) {
            return;
        }
        bonding[0] = false;
        try {
            flasher.activity.unregisterReceiver(receiver);
        } catch (Exception ignored) {}
        errorConsumer.accept("ble_pairing_timeout");
    }
}
