/*
 * Follows the pairing of one device: once it is bonded the flash task runs on the flasher's
 * handler; if the bond fails the error is reported. Either way the receiver unregisters itself and
 * clears the shared bonding flag, so the timeout task does nothing later (and the other way round).
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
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
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
        if (device == null || !address.equals(device.getAddress()) || !bonding[0]
                || state == BluetoothDevice.BOND_BONDING) {
            return;
        }
        bonding[0] = false;
        try {
            flasher.activity.unregisterReceiver(this);
        } catch (Exception ignored) {}
        if (state == BluetoothDevice.BOND_BONDED) {
            flasher.handler.post(flashTask);
        } else {
            errorConsumer.accept("ble_pairing_failed");
        }
    }
}
