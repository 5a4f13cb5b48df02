// Placeholder for issue 5: filled there.
package unnamed;

public class BondTimeoutTask implements Runnable {
    private final MicrobitFlasher flasher;
    private final boolean[] bonding;
    private final BondStateReceiver receiver;
    private final FlashErrorConsumer errorConsumer;
    private final int kind;

    public BondTimeoutTask(MicrobitFlasher flasher, boolean[] bonding, BondStateReceiver receiver,
                           FlashErrorConsumer errorConsumer, int kind) {
        this.flasher = flasher;
        this.bonding = bonding;
        this.receiver = receiver;
        this.errorConsumer = errorConsumer;
        this.kind = kind;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("issue 5");
    }
}
