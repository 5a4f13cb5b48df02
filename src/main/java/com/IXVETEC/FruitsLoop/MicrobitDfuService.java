/*
 * Runs the Nordic DFU library's BLE service for micro:bit firmware upload; notification taps open
 * MainActivity, and debug logging is off.
 */
package com.IXVETEC.FruitsLoop;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * micro:bit BLE DFU Service
 */
public class MicrobitDfuService extends DfuBaseService {

    @Override
    public final Class<? extends android.app.Activity> getNotificationTarget() {
        return MainActivity.class;
    }

    @Override
    public final boolean isDebug() {
        return false;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Creates the low-importance "dfu" channel each time the service starts; if
        // getSystemService returns null, no channel is made.
        NotificationChannel channel = new NotificationChannel(
            "dfu",
            "micro:bit DFU",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("micro:bit firmware upload");
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(channel);
    }
}
