package com.fentevex.wawa.accelerator;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import app.tauri.plugin.Invoke;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginCommandsTest {
    @Test
    public void getVpnStatusReadsNotConnected() {
        AndroidVpnPlugin plugin = new AndroidVpnPlugin(Robolectric.buildActivity(Activity.class).setup().get());
        Invoke invoke = new Invoke("{}");
        plugin.getVpnStatus(invoke);
        assertEquals("{\"connected\":false}", invoke.getResult());
    }
}
