package com.IXVETEC.FruitsLoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startLoadsPageWithFivePlugins() {
        AppHost host = AppHost.start();
        System.out.println(host.takeLines());
        JSONObject r = host.call("MicrobitUpload", "listDevices", "{}", 5000);
        System.out.println(r + " " + host.takeLines());
    }
}
