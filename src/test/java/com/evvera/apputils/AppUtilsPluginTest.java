/*
 * Drives AppUtilsPlugin through AppHost, whose execute runs a plugin action and returns a callback
 * a test can await for its PluginResult. The tests check the effects on Robolectric shadows of
 * system services, the activity, the WebView and external storage. The first tests cover single
 * actions: time and time-zone reporting, region, user-data clearing, orientation, screenshots,
 * closing and window insets. The screenshot-mode tests start MainActivity with screenshot extras.
 * They check that protocol files are copied from a document tree into app storage and that configs
 * appear as WebView JavaScript interfaces. They also check that the page is reloaded.
 */
package com.evvera.apputils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.evvera.trialmaxapp.AppHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.ExternalStorageDocuments;
import stubs.MediaProvider;

/**
 * App utilities through AppUtilsPlugin, and the screenshot mode that its initialize sets up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsPluginTest {
    /**
     * Its first segment is the same name the tests pass to ExternalStorageDocuments.treeUri, so
     * the protocol folder lies inside the tree those tests save or pick.
     */
    private static final String PROTOCOL = "com.evvera.trialmaxapp/files/screenshotgeneration/protocol";

    private Application app;
    private TimeZone timeZone;
    private Locale locale;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Saved here because several tests change the default time zone and locale process-wide;
        // tearDown puts them back so later tests see the originals.
        timeZone = TimeZone.getDefault();
        locale = Locale.getDefault();
        // The provider stubs are installed before any AppHost is built, as the screenshot and
        // protocol tests go through them.
        MediaProvider.install();
        ExternalStorageDocuments.install();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(timeZone);
        Locale.setDefault(locale);
    }

    /**
     * Runs one plugin action with the given arguments and blocks in await until its result
     * arrives.
     */
    private static PluginResult run(AppHost host, String action, Object... args) {
        return host.execute("AppUtilsPlugin", action, args).await();
    }

    private static JSONObject ok(AppHost host, String action, Object... args) throws Exception {
        PluginResult result = run(host, action, args);
        // The result's message is the assertion text, so a failing action shows its error. Only
        // messages that are JSON objects are parsed and returned; any other OK message gives null.
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return result.getMessage().startsWith("{") ? new JSONObject(result.getMessage()) : null;
    }

    private static String error(AppHost host, String action, Object... args) {
        PluginResult result = run(host, action, args);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // getStrMessage gives the error text without the JSON string quoting that getMessage
        // keeps.
        return result.getStrMessage();
    }

    @Test
    public void getTime() throws Exception {
        // Asia/Kolkata has no daylight saving time, on any date.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // Taken before the call so the reported epoch time can be checked as not earlier than it.
        long before = System.currentTimeMillis();
        JSONObject time = ok(new AppHost(), "getTime");

        assertTrue(time.getLong("msSinceEpochUtc") >= before);
        assertTrue(time.has("msSinceBoot"));
        assertTrue(time.getString("localDateTime").matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
        // The offset is in seconds with the opposite sign to Java's: Kolkata is +5:30, so
        // getOffset gives 19800000 ms and the expected value is -19800000 / 1000 = -19800.
        assertEquals(-TimeZone.getDefault().getOffset(time.getLong("msSinceEpochUtc")) / 1000, time.getInt("timezoneOffsetFromUtc"));
        assertEquals("Asia/Kolkata", time.getString("timezoneId"));
        assertEquals("IST", time.getString("timezoneShortName"));
        assertTrue(time.getBoolean("timezoneCheckSupported"));
    }

    @Test
    public void timeZoneChangesReachTheKeptCallbackUntilUnregistered() throws Exception {
        AppHost host = new AppHost();
        // Not awaited: the returned callback gathers every result in its results list, and none
        // arrive until a time-zone broadcast.
        AppHost.Callback changes = host.execute("AppUtilsPlugin", "registerTimeZoneChanged");
        assertTrue(changes.results.isEmpty());
        // The receiver is registered on the plugin's thread pool.
        AppHost.waitFor(() -> !shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_TIMEZONE_CHANGED)).isEmpty(), 5000);

        // The new default zone is set before the broadcast, since the timezoneId in the pushed
        // result must already be Tokyo.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        PluginResult change = changes.await(0);
        assertEquals("Asia/Tokyo", new JSONObject(change.getMessage()).getString("timezoneId"));
        // Keep-callback marks the result as one of a series, so the page's callback stays
        // registered for later changes.
        assertTrue(change.getKeepCallback());

        assertEquals(PluginResult.Status.OK.ordinal(), host.execute("AppUtilsPlugin", "unregisterTimeZoneChanged").await().getStatus());
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // Idling the main looper delivers the second broadcast; the results list staying at one
        // shows the receiver was removed by unregisterTimeZoneChanged.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes.results.size());
    }

    @Test
    public void deviceRegionAndClearingUserData() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        AppHost host = new AppHost();
        // The region is the country of the default locale, so Locale.GERMANY gives DE.
        assertEquals("DE", run(host, "getDeviceRegion").getStrMessage());

        ok(host, "clearApplicationUserData");
        assertTrue(shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
    }

    @Test
    public void screenOrientationModes() throws Exception {
        AppHost host = new AppHost();
        // Each row is the argument passed and the orientation the activity must then request. 7
        // lies outside 0, 1 and -1 and is expected to give portrait. Landscape is requested twice,
        // with unspecified and portrait between.
        int[][] modes = {{1, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE}, {-1, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED},
                {0, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT}, {1, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
                {7, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT}};
        for (int[] mode : modes) {
            ok(host, "enforceScreenOrientationMode", mode[0]);
            assertEquals(mode[1], host.activity.getRequestedOrientation());
        }
        // Without an argument the action fails, and the error text carries the plugin's generic
        // prefix.
        assertTrue(error(host, "enforceScreenOrientationMode").startsWith("Error in Android plugin: "));
    }

    @Test
    public void screenshotAndItsMetadataAreSavedInDownloads() throws Exception {
        AppHost host = new AppHost();
        // Screenshots land under Downloads/screenshots, in a subfolder named after the language
        // code.
        File screenshots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "screenshots");

        ok(host, "takeScreenshot", "F1_page2", "de");
        byte[] png = Files.readAllBytes(new File(screenshots, "de/F1_page2.png").toPath());
        // Only the PNG signature is compared, since the remaining bytes depend on what was
        // rendered.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));
        // A second screenshot with the same name and language is refused instead of overwriting
        // the file.
        assertEquals("FileAlreadyExists", error(host, "takeScreenshot", "F1_page2", "de"));

        ok(host, "saveScreenshotMetadata", "F1_page2", "de", "{\"form\":\"F1\",\"page\":2}");
        // The language "null" puts the metadata file at the top of the screenshots folder rather
        // than in a language subfolder, as the summary.json check below shows.
        ok(host, "saveScreenshotMetadata", "summary", "null", "{\"count\":1}");
        assertEquals("{\"form\":\"F1\",\"page\":2}", new String(Files.readAllBytes(new File(screenshots, "de/F1_page2.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("{\"count\":1}", new String(Files.readAllBytes(new File(screenshots, "summary.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("FileAlreadyExists", error(host, "saveScreenshotMetadata", "summary", "null", "{}"));
    }

    @Test
    public void aScreenshotOfAPageWithNoSizeIsReportedInADialog() throws Exception {
        AppHost host = new AppHost();
        // A zero-size layout makes the screenshot fail with the bitmap's width-and-height error,
        // which the plugin both returns and shows in a dialog.
        host.webView.getView().layout(0, 0, 0, 0);

        assertEquals("width and height must be > 0", error(host, "takeScreenshot", "F1_page3", "de"));
        // The dialog appears only after the error result, hence the wait before reading its
        // message.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        assertEquals("Screenshot error: width and height must be > 0",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void closeApp() throws Exception {
        AppHost host = new AppHost();
        // Keep-screen-on is set first so the test can see closeApp clear it as well as finish the
        // activity.
        host.webView.getView().setKeepScreenOn(true);
        ok(host, "closeApp");
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(host.webView.getView().getKeepScreenOn());
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void webViewIsKeptClearOfTheSystemBarsAndTheKeyboard() {
        AppHost host = new AppHost();
        View decor = host.activity.getWindow().getDecorView();
        // System bars give 60 at the top and 20 at the bottom, the navigation bar 40 and the
        // keyboard 700 at the bottom. The expected margins are 60 at the top and the keyboard's
        // 700 at the bottom, not the bars' 20 or 40.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 60, 0, 20))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 40))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 700))
                .build();
        ViewCompat.dispatchApplyWindowInsets(decor, insets);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) host.webView.getView().getLayoutParams();
        assertEquals(60, params.topMargin);
        assertEquals(700, params.bottomMargin);
    }

    /**
     * In a filter such as "en:F1[p1:Fp2]/de:F2[]", "/" separates languages, each language is
     * followed by ":" and its forms, and a form's selected pages sit in brackets, separated by
     * ":".
     */
    private static Intent screenshotMode(String filter) {
        return new Intent(RuntimeEnvironment.getApplication(), com.evvera.trialmaxapp.MainActivity.class)
                .putExtra("screenshotgeneration", true).putExtra("screenshotgenerationFilter", filter);
    }

    /**
     * Creates the protocol folder if needed on each call and returns it, so tests can write files
     * straight into it.
     */
    private static File protocolSource() {
        File source = new File(Environment.getExternalStorageDirectory(), PROTOCOL);
        source.mkdirs();
        return source;
    }

    private static File protocolCopy(String name) {
        // Where the plugin copies the protocol into the app's own files, under the release id
        // screenshot_protocol.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "files/releases/screenshot_protocol/" + name);
    }

    /** The tree the user picked on an earlier start, with its persisted read grant. */
    private void treePickedEarlier() {
        android.net.Uri tree = ExternalStorageDocuments.treeUri("com.evvera.trialmaxapp");
        // Saving the tree URI and taking its persisted read grant puts in place what an earlier
        // pick leaves behind, so the plugin can use that tree without asking again.
        app.getSharedPreferences("com.evvera.trialmaxapp.srg", Context.MODE_PRIVATE).edit()
                .putString("SRG_protocol_storage", tree.toString()).commit();
        app.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void screenshotModeCopiesTheProtocolFromTheSavedTree() throws Exception {
        // A form with a language suffix, the same form without one, and a file whose name ends in
        // _lang.
        Files.write(new File(protocolSource(), "form_1234_de.xml").toPath(), "<form>\n  <page/>\n</form>\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(protocolSource(), "form_1234.xml").toPath(), "<form/>\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(protocolSource(), "study_lang.xml").toPath(), "<lang/>\n".getBytes(StandardCharsets.UTF_8));
        treePickedEarlier();

        AppHost host = new AppHost(screenshotMode("en:F1[p1:Fp2]/de:F2[]"));
        // The injectedObject interface appears only once the copy has finished, so its presence
        // marks the end of the setup.
        AppHost.waitFor(() -> getInterface(host, "injectedObject") != null, 10000);

        assertTrue(host.webView.getView().getKeepScreenOn());
        JSONObject configs = new JSONObject(getInterface(host, "screenshotConfigs").toString());
        assertEquals("Fp2", configs.getJSONArray("en").getJSONObject(0).getJSONArray("selectedPages").getString(1));
        assertEquals("F2", configs.getJSONArray("de").getJSONObject(0).getString("formId"));
        // A single screenshotgenerationFilter extra gives one-by-one mode. The archive test, which
        // passes languageFilter and formFilter instead, expects "false".
        assertEquals("true", getInterface(host, "screenshotOneByOneMode").toString());

        assertEquals("<form>\n  <page/>\n</form>\n", new String(Files.readAllBytes(protocolCopy("form_1234_de.xml").toPath()), StandardCharsets.UTF_8));
        JSONArray releases = new JSONArray(getInterface(host, "injectedObject").toString());
        JSONObject release = releases.getJSONObject(0);
        assertEquals("screenshot_protocol", release.getString("id"));
        JSONArray comps = release.getJSONArray("comps");
        // Components are listed with the bare form first, the language file second and
        // study_lang.xml last. Only form_1234_de.xml gets a lang, so study_lang.xml does not,
        // despite its _lang suffix.
        assertEquals(3, comps.length());
        assertEquals("form_1234.xml", comps.getJSONObject(0).getString("filename"));
        assertFalse(comps.getJSONObject(0).has("lang"));
        assertEquals("de", comps.getJSONObject(1).getString("lang"));
        // The size is the byte length of the copied file: "<form>\n" 7 + "  <page/>\n" 10 +
        // "</form>\n" 8 = 25.
        assertEquals(25, comps.getJSONObject(1).getLong("size"));
        assertFalse(comps.getJSONObject(2).has("lang"));
        // Exactly one reload brings the page up with the injected interfaces.
        assertEquals(1, shadowOf((WebView) host.webView.getView()).getReloadInvocations());
    }

    @Test
    public void screenshotModeUnzipsTheProtocolArchive() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Builds the archive in memory: a release folder holding a release.json and one form file,
        // each with a recognisable text body.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : new String[]{"release/release.json", "release/form_9_en.xml"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(("content of " + name).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        Files.write(new File(protocolSource(), "protocol.zip").toPath(), zip.toByteArray());
        treePickedEarlier();

        AppHost host = new AppHost(new Intent(app, com.evvera.trialmaxapp.MainActivity.class)
                .putExtra("screenshotgeneration", true).putExtra("languageFilter", "en,fr").putExtra("formFilter", "F9[]"));
        AppHost.waitFor(() -> shadowOf((WebView) host.webView.getView()).getReloadInvocations() == 1, 10000);

        // Entries are extracted without their release/ folder prefix, straight into the protocol
        // copy folder.
        assertEquals("content of release/form_9_en.xml", new String(Files.readAllBytes(protocolCopy("form_9_en.xml").toPath()), StandardCharsets.UTF_8));
        assertTrue(protocolCopy("release.json").exists());
        // With an archive no injectedObject interface is set, which is why this test waits for the
        // reload instead.
        assertNull(getInterface(host, "injectedObject"));
        assertEquals("false", getInterface(host, "screenshotOneByOneMode").toString());
        // With languageFilter "en,fr" and formFilter "F9[]", the form list is configured for each
        // listed language, fr included.
        assertEquals("F9", new JSONObject(getInterface(host, "screenshotConfigs").toString()).getJSONArray("fr").getJSONObject(0).getString("formId"));
    }

    @Test
    public void aSavedTreeWithoutTheProtocolFolderIsReportedInADialog() throws Exception {
        treePickedEarlier();
        new AppHost(screenshotMode("en:F1[]"));

        // The copy runs on the plugin's thread pool, which shows the dialog through the main thread.
        AppHost.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof AlertDialog
                && shadowOf((AlertDialog) dialog).getMessage().toString().startsWith("Cannot finding protocol directory.")), 10000);
        // A saved tree without the protocol folder is removed from the preferences after the error
        // is shown.
        assertNull(app.getSharedPreferences("com.evvera.trialmaxapp.srg", Context.MODE_PRIVATE).getString("SRG_protocol_storage", null));
    }

    @Test
    public void withoutASavedTreeTheUserPicksOneAndItIsCopied() throws Exception {
        Files.write(new File(protocolSource(), "form_5_it.xml").toPath(), "<form>\n</form>\n".getBytes(StandardCharsets.UTF_8));
        AppHost host = new AppHost(screenshotMode("it:F5[]"));

        // With no saved tree, screenshot mode opens the system folder picker and waits for its
        // result.
        ShadowActivity.IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(192706, picker.requestCode);

        android.net.Uri tree = ExternalStorageDocuments.treeUri("com.evvera.trialmaxapp");
        // Returns the picked tree as the picker's result. After the main looper idles, the file
        // has been copied, the tree saved and its read grant persisted.
        shadowOf(host.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("<form>\n</form>\n", new String(Files.readAllBytes(protocolCopy("form_5_it.xml").toPath()), StandardCharsets.UTF_8));
        assertEquals(tree.toString(), app.getSharedPreferences("com.evvera.trialmaxapp.srg", Context.MODE_PRIVATE).getString("SRG_protocol_storage", null));
        assertEquals(1, app.getContentResolver().getPersistedUriPermissions().size());
        assertNotNull(getInterface(host, "injectedObject"));
    }

    private static Object getInterface(AppHost host, String name) {
        // Reads a JavaScript interface added to the WebView, or null while none is set under that
        // name.
        return shadowOf((WebView) host.webView.getView()).getJavascriptInterface(name);
    }
}
