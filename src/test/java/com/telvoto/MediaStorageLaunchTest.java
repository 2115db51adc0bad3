package com.telvoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvera.trialmaxapp.AppHost;
import com.wellavex.SignantLocalStorage;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.MediaServer;

/**
 * The media downloader (TelvoToManager), local storage (SignantLocalStorage) and the external app
 * launch (SignantExternalAppLaunch), each through the host.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaStorageLaunchTest {
    private static final String JWT = "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiJwYXRpZW50In0.c2ln";

    private final Application app = RuntimeEnvironment.getApplication();

    private static JSONObject media(String url, String id) throws Exception {
        return new JSONObject().put("JWT", JWT).put("URL", url).put("mediaID", id);
    }

    private static JSONObject result(PluginResult result) throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // A plugin that answers JSON text has it sent as a string.
        return new JSONObject(result.getMessage().startsWith("\"") ? result.getStrMessage() : result.getMessage());
    }

    @Test
    public void mediaIsDownloadedFromTheServer() throws Exception {
        File served = Files.createTempDirectory("media").toFile();
        byte[] video = new byte[150_000];
        new Random(7).nextBytes(video);
        Files.write(new File(served, "intro-video.mp4").toPath(), video);
        try (MediaServer server = new MediaServer(served)) {
            AppHost host = new AppHost();
            JSONObject complete = result(host.execute("TelvoToManager", "getMediaWithID",
                    media(server.url("/media/"), "intro-video.mp4")).await());

            assertEquals("complete", complete.getString("status"));
            assertEquals("intro-video.mp4", complete.getString("filename"));
            assertEquals(app.getFilesDir().getAbsolutePath(), complete.getString("localStoragePath"));
            assertEquals(video.length, complete.getLong("fileSize"));
            assertArrayEquals(video, Files.readAllBytes(new File(app.getFilesDir(), "intro-video.mp4").toPath()));
            assertEquals("Bearer " + JWT, server.authorizations.get(0));

            AppHost.waitFor(() -> downloadedFlag("intro-video.mp4") == 1, 5000);
        }
    }

    private int downloadedFlag(String filename) {
        File path = app.getDatabasePath("recipe_database");
        if (!path.exists()) {
            return -1;
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT downloaded FROM video_files WHERE filename = ?", new String[]{filename})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    @Test
    public void anExistingFileIsAnsweredAtOnceAndAnIdOutsideTheFilesIsRefused() throws Exception {
        Files.write(new File(app.getFilesDir(), "welcome.mp4").toPath(), new byte[1234]);
        try (MediaServer server = new MediaServer(Files.createTempDirectory("media").toFile())) {
            AppHost host = new AppHost();
            JSONObject complete = result(host.execute("TelvoToManager", "getMediaWithID", media(server.url("/media/"), "welcome.mp4")).await());
            assertEquals(1234, complete.getLong("fileSize"));
            assertTrue(server.requests.isEmpty());

            PluginResult refused = host.execute("TelvoToManager", "getMediaWithID", media(server.url("/media/"), "../shared_prefs/x.xml")).await();
            assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
            assertEquals("Invalid mediaID", refused.getStrMessage());
            assertTrue(server.requests.isEmpty());
        }
    }

    @Test
    public void localStorageSurvivesANewStart() throws Exception {
        AppHost host = new AppHost();
        host.execute("SignantLocalStorage", "setItem", new JSONObject().put("key", "lang").put("value", "de"));
        host.execute("SignantLocalStorage", "setItem", new JSONObject().put("key", "theme").put("value", "dark"));
        host.execute("SignantLocalStorage", "setItem", new JSONObject().put("key", "it's").put("value", "quoted \"text\""));
        AppHost.Callback none = host.execute("SignantLocalStorage", "removeItem", new JSONObject().put("key", "theme"));
        assertTrue(none.results.isEmpty());

        // A new process: the cache in memory is gone, a new MainActivity reads the preferences.
        ReflectionHelpers.setStaticField(SignantLocalStorage.class, "localStorageCache", new JSONObject());
        AppHost restarted = new AppHost();
        JSONObject cache = new JSONObject(result(restarted.execute("SignantLocalStorage", "initializeCache").await()).getString("result"));
        assertEquals(2, cache.length());
        assertEquals("de", cache.getString("lang"));
        assertEquals("quoted \"text\"", cache.getString("it's"));

        restarted.execute("SignantLocalStorage", "clear");
        AppHost.waitFor(() -> restarted.activity.getPreferences(0).getAll().isEmpty(), 5000);
        assertEquals("{}", result(restarted.execute("SignantLocalStorage", "initializeCache").await()).getString("result"));
    }

    @Test
    public void externalAppIsLaunchedOnlyWhenInstalled() throws Exception {
        AppHost host = new AppHost();
        host.execute("SignantExternalAppLaunch", "launchExternalApplication");
        assertNull(shadowOf(app).getNextStartedActivity());

        ComponentName main = new ComponentName("com.zalnofen.swt", "com.zalnofen.swt.MainActivity");
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);

        host.execute("SignantExternalAppLaunch", "launchExternalApplication");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(main, started.getComponent());
    }
}
