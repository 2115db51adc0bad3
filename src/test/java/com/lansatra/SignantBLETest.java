/*
 * Drives SignantBLE's actions through AppHost the way the JavaScript bridge calls them, against an
 * Oximeter object that advertises, keeps stored sessions and records every command frame it
 * receives. Each test checks up to three outputs: the PluginResult sent to the action's callback,
 * the scripts the page received (parsed back from navigator.SignantBLE.<name>('...') calls), and
 * the command bytes the Oximeter logged. setUp enables Bluetooth, grants scan and connect, and
 * builds the Oximeter before the host, so every action starts from that state unless a test
 * changes it.
 */
package com.lansatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.evvera.trialmaxapp.AppHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.Oximeter;
import stubs.WebPage;

/**
 * The pulse oximeter over BLE: SignantBLE's actions through the host, with the oximeter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignantBLETest {
    /**
     * Used both as the Oximeter's address and as the filter address; runs that pass it in the
     * config reach the device without it advertising.
     */
    private static final String ADDRESS = "00:1C:05:12:34:56";
    private static final byte[] MANUFACTURER_DATA = {1, 2, 3, 0x39, 0x30, 0, 0}; // serial 12345

    private Application app;
    private AppHost host;
    private Oximeter oximeter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // WebPage.scripts is static, so it is cleared to keep earlier tests' scripts out of
        // pageCalls.
        WebPage.scripts.clear();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // With both granted, actions skip the permission request;
        // missingPermissionsAreRequestedAndAnswered denies them again.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        oximeter = new Oximeter(app, "MightySat Rx", ADDRESS, MANUFACTURER_DATA);
        // Session 99 already on the device is why a measurement comes back as session 100 with
        // previousSession 99.
        oximeter.storeSession(99, new int[]{95, 60, 10, 14});
        // Created last, so MainActivity and its plugins start with the adapter, permissions and
        // Oximeter already in place.
        host = new AppHost();
    }

    /**
     * An empty address leaves the plugin to scan for a name matching ^MightySat; with no
     * advertisement that scan ends in NO_DEVICE, as noDeviceInTime shows.
     */
    private static JSONObject config(String address) throws Exception {
        return new JSONObject().put("searchTimeout", 2).put("measurementTimeout", 30)
                .put("filter", new JSONObject().put("deviceNameRegex", "^MightySat").put("deviceHardwareAddress", address));
    }

    /**
     * Takes only the first result, fails with the message as text if its status differs, and
     * expects the message itself to be JSON.
     */
    private JSONObject run(String action, JSONObject config, PluginResult.Status status) throws Exception {
        PluginResult result = host.execute("SignantBLE", action, config).await();
        assertEquals(result.getStrMessage(), status.ordinal(), result.getStatus());
        return new JSONObject(result.getStrMessage());
    }

    /**
     * Error results carry their code under error.code; only that string is returned.
     */
    private String errorOf(String action, JSONObject config) throws Exception {
        return run(action, config, PluginResult.Status.ERROR).getJSONObject("error").getString("code");
    }

    /** The JSON of each navigator.SignantBLE.<name>('...') call the page got. */
    private static List<JSONObject> pageCalls(String name) throws Exception {
        List<JSONObject> calls = new ArrayList<>();
        String prefix = "navigator.SignantBLE." + name + "('";
        for (String script : WebPage.scripts) {
            if (script.startsWith(prefix)) {
                // The three characters dropped from the end are the closing quote, parenthesis and
                // the one after them, leaving just the literal's body.
                calls.add(new JSONObject(jsLiteral(script.substring(prefix.length(), script.length() - 3))));
            }
        }
        return calls;
    }

    /** The text of a single-quoted JS string literal's body, as the page's JS engine reads it. */
    private static String jsLiteral(String body) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '\\') {
                c = body.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(body.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if (c == 'n') {
                    c = '\n';
                }
            }
            text.append(c);
        }
        return text.toString();
    }

    private List<Integer> commandSequence() {
        List<Integer> sequence = new ArrayList<>();
        for (byte[] frame : oximeter.commands) {
            // Byte 2 of each frame is the command; masking with 0xFF reads it unsigned, so a byte
            // of -1 counts as 255. Order is the order the Oximeter received them.
            sequence.add(frame[2] & 0xFF);
        }
        return sequence;
    }

    private int commandsOf(int command) {
        int count = 0;
        for (byte[] frame : oximeter.commands) {
            if ((frame[2] & 0xFF) == command) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void latestMeasurementAfterAScan() throws Exception {
        // The scan path: the device is found by advertisement, so serialNumber comes from its
        // manufacturer data.
        oximeter.advertise();
        JSONObject result = run("getLatestMeasurement", config(""), PluginResult.Status.OK);

        JSONObject device = result.getJSONObject("device");
        assertEquals(ADDRESS, device.getString("hardwareAddress"));
        assertEquals(12345, device.getLong("serialNumber"));
        assertEquals(2, device.getInt("productType"));
        JSONObject measurement = result.getJSONObject("measurement");
        assertEquals(100, measurement.getLong("sessionId"));
        assertEquals(3, measurement.getLong("duration"));
        assertEquals(new JSONObject("{\"min\":96,\"max\":98,\"avg\":97,\"last\":98}").toString(),
                measurement.getJSONObject("spO2").toString());
        assertEquals(72, measurement.getJSONObject("pr").getInt("last"));
        // The device clock is set during the measurement; it must lie within 60 seconds of now, in
        // seconds.
        assertTrue(Math.abs(oximeter.deviceTime - System.currentTimeMillis() / 1000) < 60);

        // Index 1 carries the session info, index 2 the first live reading, and the last one
        // reports the sensor off.
        List<JSONObject> updates = pageCalls("updateCallBack");
        JSONObject info = updates.get(1);
        assertEquals(100, info.getLong("currentSession"));
        assertEquals(99, info.getLong("previousSession"));
        assertEquals(1, info.getInt("measurementCount"));
        assertTrue(updates.get(2).getDouble("pi") == 2.5 && !updates.get(2).getBoolean("sensorOff"));
        assertTrue(updates.get(updates.size() - 1).getBoolean("sensorOff"));
        assertEquals(List.of(1, 2, 3, 3, 6), commandSequence());
        // The plugin must have disconnected its GATT once the measurement was done.
        assertFalse(shadowOf(shadowOf(oximeter.device).getBluetoothGatts().get(0)).isConnected());
    }

    @Test
    public void latestMeasurementFromTheStoredAddress() throws Exception {
        JSONObject result = run("getLatestMeasurement", config(ADDRESS), PluginResult.Status.OK);

        assertEquals(ADDRESS, result.getJSONObject("device").getString("hardwareAddress"));
        // Without an advertisement the plugin has no manufacturer data, so no serial number is
        // reported.
        assertFalse(result.getJSONObject("device").has("serialNumber"));
        assertEquals(100, result.getJSONObject("measurement").getLong("sessionId"));
        assertEquals(List.of(3, 3, 1, 2, 6), commandSequence());
        // The stored session 99 plus the new one taken by this measurement.
        assertEquals(2, oximeter.sessions.size());
    }

    @Test
    public void clearMeasurements() throws Exception {
        oximeter.advertise();
        JSONObject result = run("clearMeasurements", config(""), PluginResult.Status.OK);

        assertEquals("ok", result.getString("result"));
        assertTrue(oximeter.sessions.isEmpty());
    }

    @Test
    public void setTimeOnTheStoredAddressAndScanAndSetTime() throws Exception {
        JSONObject result = run("setTime", config(ADDRESS), PluginResult.Status.OK);
        assertEquals(ADDRESS, result.getJSONObject("device").getString("hardwareAddress"));
        assertTrue(Math.abs(oximeter.deviceTime - System.currentTimeMillis() / 1000) < 60);

        // Reset so the second assertion proves scanAndSetTime set the clock, not setTime.
        oximeter.deviceTime = 0;
        oximeter.advertise();
        result = run("scanAndSetTime", config(""), PluginResult.Status.OK);
        assertEquals(12345, result.getJSONObject("device").getLong("serialNumber"));
        assertTrue(oximeter.deviceTime > 0);
    }

    /** Scanning and streaming use the configuration of an earlier call. */
    private void configureWithAnEarlierCall() throws Exception {
        oximeter.advertise();
        // This call leaves its configuration in the plugin; the scripts and command log are then
        // cleared so assertions see only the next action.
        run("scanAndSetTime", config(""), PluginResult.Status.OK);
        WebPage.scripts.clear();
        oximeter.commands.clear();
        oximeter.advertise();
    }

    private void awaitPageCalls(String name, int count) {
        // BooleanSupplier cannot throw, so a parse failure is wrapped in an AssertionError; gives
        // up after 10 seconds of real time.
        AppHost.waitFor(() -> {
            try {
                return pageCalls(name).size() >= count;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10000);
    }

    @Test
    public void scanForDevicesReportsTheDeviceToThePage() throws Exception {
        configureWithAnEarlierCall();
        AppHost.Callback callback = host.execute("SignantBLE", "scanForDevices", config(""));
        awaitPageCalls("updateCallBack", 2);

        List<JSONObject> calls = pageCalls("updateCallBack");
        assertEquals(12345, calls.get(0).getLong("serialNumber"));
        assertEquals(100, calls.get(1).getLong("currentSession"));
        // Scan results go to the page only; the callback stays empty.
        assertTrue(callback.results.isEmpty());
    }

    @Test
    public void scanAndStreamThenStopStreaming() throws Exception {
        configureWithAnEarlierCall();
        oximeter.fingerOnSamples = -1;
        AppHost.Callback callback = host.execute("SignantBLE", "scanAndStream", config(""));
        awaitPageCalls("updateCallBack", 4);
        host.execute("SignantBLE", "stopStreaming", config(""));
        // Waits for the stop command, recorded as a second 3 after the start, before counting the
        // updates.
        AppHost.waitFor(() -> commandsOf(3) == 2, 5000);
        int updates = pageCalls("updateCallBack").size();
        // A further second of looper time must add no updates, proving streaming stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        List<JSONObject> calls = pageCalls("updateCallBack");
        assertEquals(12345, calls.get(0).getLong("serialNumber"));
        assertEquals(97, calls.get(2).getInt("spO2"));
        assertFalse(calls.get(3).getBoolean("sensorOff"));
        assertEquals(updates, calls.size());
        assertEquals(List.of(3, 3), commandSequence()); // the start acknowledgement is not taken for a stop
        assertTrue(callback.results.isEmpty());
    }

    @Test
    public void screenSleepAndDisclosureTexts() throws Exception {
        host.execute("SignantBLE", "blockScreenSleep");
        // Polled with waitFor because the flag is set on the main looper, which waitFor runs.
        AppHost.waitFor(() -> host.webView.getView().getKeepScreenOn(), 2000);
        host.execute("SignantBLE", "unblockScreenSleep");
        AppHost.waitFor(() -> !host.webView.getView().getKeepScreenOn(), 2000);

        AppHost.Callback callback = host.execute("SignantBLE", "initProminentDisclosureTexts",
                new JSONObject().put("bodyTxt", "Location is needed").put("positiveBtnTxt", "Yes"));
        SignantBLE plugin = host.plugin("SignantBLE");
        assertEquals("Location is needed", org.robolectric.util.ReflectionHelpers.getField(plugin, "prominentDisclosureBodyMsg"));
        // No negative-button text was given, so the plugin keeps "Deny"; the action sends no
        // result.
        assertEquals("Deny", org.robolectric.util.ReflectionHelpers.getField(plugin, "prominentDisclosureNBtnTxt"));
        assertTrue(callback.results.isEmpty());
    }

    @Test
    public void everyLogLineReachesThePageWithItsLevel() throws Exception {
        // Fails with NO_DEVICE as nothing advertises; only the log lines it sent to the page are
        // checked.
        errorOf("getLatestMeasurement", config(""));
        List<JSONObject> logs = pageCalls("logCallBack");
        assertEquals(0, logs.get(0).getInt("logLevel"));
        assertTrue(logs.get(0).getString("message").startsWith("SignantBLE "));
        boolean info = false;
        boolean args = false;
        for (JSONObject log : logs) {
            // The first line is level 0 and prefixed "SignantBLE "; at least one later line must
            // be level 1.
            info |= log.getInt("logLevel") == 1;
            // a line whose text holds double quotes
            args |= log.getString("message").endsWith("Args for execute(): " + new JSONArray().put(config("")));
        }
        assertTrue(info);
        assertTrue(args);
    }

    @Test
    public void aCallThatAnswersNothingLeavesTheMeasurementsResultToItsCaller() throws Exception {
        // execute returns once the bridge thread ends, so blockScreenSleep runs while the
        // measurement is still waiting for its scan.
        AppHost.Callback measurement = host.execute("SignantBLE", "getLatestMeasurement", config(""));
        AppHost.Callback screen = host.execute("SignantBLE", "blockScreenSleep");

        assertEquals("NO_DEVICE", new JSONObject(measurement.await().getStrMessage()).getJSONObject("error").getString("code"));
        // The later call must not take over the measurement's callback: the error lands on the
        // first, nothing on the second.
        assertTrue(screen.results.isEmpty());
    }

    @Test
    public void bluetoothSwitchedOffDuringAMeasurementFailsItOnce() throws Exception {
        oximeter.fingerOnSamples = -1;
        AppHost.Callback callback = host.execute("SignantBLE", "getLatestMeasurement", config(ADDRESS));
        // One 3 command means the connection to the device is under way when Bluetooth goes off.
        AppHost.waitFor(() -> commandsOf(3) == 1, 5000);
        for (int state : new int[]{BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF}) {
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        // Sixty seconds of looper time runs past every timeout, so a second error or timeout
        // result would show up here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        assertEquals(1, callback.results.size());
        assertEquals("BLUETOOTH_DISABLED", new JSONObject(callback.results.get(0).getStrMessage()).getJSONObject("error").getString("code"));
    }

    @Test
    public void noDeviceInTime() throws Exception {
        assertEquals("NO_DEVICE", errorOf("getLatestMeasurement", config("")));
    }

    @Test
    public void nackFailsTheRequest() throws Exception {
        oximeter.nackCommand = 1;
        oximeter.advertise();
        JSONObject error = run("getLatestMeasurement", config(""), PluginResult.Status.ERROR).getJSONObject("error");
        assertEquals("NACK", error.getString("code"));
        // The NACK message is the value the Oximeter returned with its rejection of command 1.
        assertEquals("7", error.getString("message"));
    }

    @Test
    public void badTrendCrc() throws Exception {
        oximeter.corruptTrendCrc = true;
        oximeter.advertise();
        assertEquals("CRC", errorOf("getLatestMeasurement", config("")));
    }

    @Test
    public void noMeasurementsInTheDevice() throws Exception {
        oximeter.sessions.clear();
        oximeter.advertise();
        assertEquals("NO_MEASUREMENTS", errorOf("getLatestMeasurement", config("")));
        // Command 2 is never sent when the device holds no sessions.
        assertEquals(0, commandsOf(2));
    }

    @Test
    public void bluetoothOff() throws Exception {
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        // Fails before any connection even with a stored address.
        assertEquals("BLUETOOTH_DISABLED", errorOf("getLatestMeasurement", config(ADDRESS)));
    }

    /** getLatestMeasurement without the permissions; the request is answered with results. */
    private String answeredRequest(int scan, int connect) throws Exception {
        String[] wanted = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        // The action is still waiting on the permission request when execute returns, so it can be
        // answered below.
        AppHost.Callback callback = host.execute("SignantBLE", "getLatestMeasurement", config(""));
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        // Both permissions must be asked for together, in this order.
        assertEquals(List.of(wanted), List.of(request.requestedPermissions));
        AppHost.answerPermissions(host.activity, request.requestCode, wanted, new int[]{scan, connect});
        // The answer reaches the plugin through the activity's permission result, which then
        // completes the callback.
        return new JSONObject(callback.await().getStrMessage()).getJSONObject("error").getString("code");
    }

    @Test
    public void missingPermissionsAreRequestedAndAnswered() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        int denied = PackageManager.PERMISSION_DENIED;
        int granted = PackageManager.PERMISSION_GRANTED;

        // A denied scan permission fails with its own code even though connect was granted.
        assertEquals("BLUETOOTH_SCAN_PERMISSION_NOT_GRANTED", answeredRequest(denied, granted));

        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        // Granted permissions with the adapter off report BLUETOOTH_DISABLED instead.
        assertEquals("BLUETOOTH_DISABLED", answeredRequest(granted, granted));

        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // Granted with the adapter on, the plugin answers RETRY rather than going on to measure.
        assertEquals("RETRY", answeredRequest(granted, granted));
    }
}
