package com.evvera.trialmaxapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The start: MainActivity comes up as the Cordova host and hands out every plugin of config.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startsAndLoadsEveryPlugin() {
        AppHost host = new AppHost();
        for (PluginEntry entry : host.webView.getPluginManager().getPluginEntries()) {
            CordovaPlugin plugin = host.plugin(entry.service);
            assertNotNull(entry.service, plugin);
            System.out.println("Plugin loaded: " + entry.service + " -> " + plugin.getClass().getName());
        }
        String[] expected = {"AppUtilsPlugin", "BackgroundSyncAndroidPlugin", "SignantBLE", "SignantExternalAppLaunch",
                "SignantLocalStorage", "SignantTeleHealth", "TelvoToManager"};
        for (String name : expected) {
            assertEquals(name, host.plugin(name).getClass().getSimpleName());
        }

        // Android creates the app's providers as its process starts; the startup provider
        // initialises WorkManager, which the sync workers run on.
        Context app = RuntimeEnvironment.getApplication();
        WorkManagerImpl.setDelegate(null);
        app.getContentResolver().acquireContentProviderClient("com.evvera.trialmaxapp.androidx-startup").close();
        assertNotNull(WorkManager.getInstance(app));
    }
}
