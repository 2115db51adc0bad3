package com.evvera.trialmaxapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as its host runs it: MainActivity from the manifest, its Cordova web view and the
 * plugins the PluginManager hands out; actions are called as the JavaScript bridge calls them,
 * from a thread of their own.
 */
public class AppHost {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CordovaWebView webView;

    public AppHost() {
        this(null);
    }

    public AppHost(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        try {
            Field appView = CordovaActivity.class.getDeclaredField("appView");
            appView.setAccessible(true);
            webView = (CordovaWebView) appView.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends CordovaPlugin> T plugin(String name) {
        return (T) webView.getPluginManager().getPlugin(name);
    }

    /** Calls the action on a bridge thread and returns its callback, which records the results. */
    public Callback execute(String plugin, String action, Object... args) {
        Callback callback = new Callback(webView);
        JSONArray array = new JSONArray();
        for (Object arg : args) {
            array.put(arg);
        }
        CordovaPlugin target = plugin(plugin);
        Thread bridge = new Thread(() -> {
            try {
                target.execute(action, array, callback);
            } catch (Exception e) {
                callback.error(e.toString());
            }
        });
        bridge.start();
        waitFor(() -> !bridge.isAlive(), 30000);
        return callback;
    }

    /** Answers the activity's permission request as the system does. */
    public static void answerPermissions(Activity activity, int requestCode, String[] permissions, int[] results) {
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    /**
     * Runs the main looper, its clock going on 10 ms a turn, until the condition holds; fails after
     * timeoutMs of real time.
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static class Callback extends CallbackContext {
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();

        Callback(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        /** Waits for the next result and returns it. */
        public PluginResult await(int index) {
            waitFor(() -> results.size() > index, 30000);
            return results.get(index);
        }

        public PluginResult await() {
            return await(0);
        }
    }
}
