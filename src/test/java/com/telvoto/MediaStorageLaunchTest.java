/*
 * Tests three Cordova plugins, each called by name through a fresh AppHost: media download through
 * TelvoToManager.getMediaWithID against a local MediaServer, SignantLocalStorage persistence
 * across a simulated restart, and SignantExternalAppLaunch. Two tests call the download layer's
 * FileRepository and DownloadNetworkService directly. Each call returns a Callback whose await
 * gives the PluginResult, and result() checks it and parses it. The tests share the application's
 * files dir, a database named "recipe_database" read directly by downloadedFlag, and the static
 * localStorageCache, which the tests reset by reflection to imitate a new process.
 */
package com.telvoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.zalnofen.filemanager.persistence.FileRepository;
import com.zalnofen.filemanager.persistence.VideoFileEntity;
import com.zalnofen.filemanager.service.DownloadNetworkService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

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
    /**
     * Fixed token sent under the key "JWT" in every media request; the download test expects it
     * back as "Bearer " plus this value in the first authorization the server recorded.
     */
    private static final String JWT = "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiJwYXRpZW50In0.c2ln";

    /**
     * Robolectric's application; its files dir is where downloads are expected to land and where
     * tests plant existing files.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the getMediaWithID argument with the keys JWT, URL and mediaID; the tests pass a base
     * URL ending in "/media/" and the filename separately.
     */
    private static JSONObject media(String url, String id) throws Exception {
        return new JSONObject().put("JWT", JWT).put("URL", url).put("mediaID", id);
    }

    /**
     * Fails unless the status is OK, then parses the message as a JSON object. A string result's
     * getMessage is the quoted JSON string literal, so text starting with a quote is read through
     * getStrMessage, which gives the raw text inside the quotes.
     */
    private static JSONObject result(PluginResult result) throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // A plugin that answers JSON text has it sent as a string.
        return new JSONObject(result.getMessage().startsWith("\"") ? result.getStrMessage() : result.getMessage());
    }

    @Test
    public void mediaIsDownloadedFromTheServer() throws Exception {
        File served = Files.createTempDirectory("media").toFile();
        // 150,000 bytes filled from a Random seeded with 7, so the served file is the same on
        // every run and a byte-for-byte comparison is meaningful.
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

            // The database row is written after the answer is sent, so the test polls for up to
            // 5000 ms; downloadedFlag stays -1 until both the database and the row exist.
            AppHost.waitFor(() -> downloadedFlag("intro-video.mp4") == 1, 5000);
        }
    }

    @Test
    public void aMediaIdTheServerCannotServeFailsWithoutACrash() throws Exception {
        // What reaches the main thread's handler would end the app.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Catches anything that reaches this thread's uncaught-exception handler, which under
        // Robolectric is the main thread that settle() runs tasks on, so a crash is recorded
        // instead of ending the run.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try (MediaServer server = new MediaServer(Files.createTempDirectory("media").toFile())) {
            AppHost host = new AppHost();
            // The server serves an empty temp dir, so this mediaID names a file it does not have.
            AppHost.Callback unknown = host.execute("TelvoToManager", "getMediaWithID", media(server.url("/media/"), "missing.mp4"));
            // Waits until the request has actually reached the server before settling, so the
            // failure path has started.
            AppHost.waitFor(() -> server.requests.size() == 1, 5000);
            settle();
            assertEquals(List.of(), crashes);

            // The URL is taken before close so the second request goes to a port that no longer
            // listens.
            String unreachable = server.url("/media/");
            server.close();
            AppHost.Callback down = host.execute("TelvoToManager", "getMediaWithID", media(unreachable, "intro.mp4"));
            settle();
            assertEquals(List.of(), crashes);
            // A failed download sends no result at all, so both callbacks are expected to have
            // received nothing rather than an error.
            assertTrue(unknown.results.isEmpty() && down.results.isEmpty());
            // The failed download must leave no file under the requested name.
            assertFalse(new File(app.getFilesDir(), "missing.mp4").exists());
        } finally {
            // Puts back the default handler so later tests run without this collector.
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
    }

    /** Lets the download threads finish, then runs what they handed to the main thread. */
    private static void settle() throws InterruptedException {
        // No signal marks the end of the background work, so a fixed 500 ms sleep is used; idleFor
        // then advances the main looper clock by one second and runs every task due in that time.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void storedFilesComeBackSortedByFilename() throws Exception {
        FileRepository repository = new FileRepository(app, "/videos");
        // runBlocking runs the suspend function from Java: the lambda receives the continuation
        // and hands it on. The names go in as c, a, b so that sorting has to come from getFiles,
        // not from insertion order.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> repository.addFiles(List.of("c.mp4", "a.mp4", "b.mp4"), continuation));
        List<VideoFileEntity> files = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> repository.getFiles(continuation));

        List<String> names = new ArrayList<>();
        files.forEach(file -> names.add(file.getFilename()));
        assertEquals(List.of("a.mp4", "b.mp4", "c.mp4"), names);
    }

    @Test
    public void aDownloadCanBeContinuedWithARangeHeader() throws Exception {
        try (MediaServer server = new MediaServer(Files.createTempDirectory("media").toFile())) {
            // Calls continueDownload synchronously with execute(); the server has no such file, so
            // only the error body exists, and it is closed to release the connection. Only the
            // request path is checked afterwards.
            new DownloadNetworkService(server.url("/"), JWT).getFileDownloadService()
                    .continueDownload(server.url("/media/intro.mp4"), Map.of("Range", "bytes=100-")).execute().errorBody().close();
            assertEquals(List.of("/media/intro.mp4"), server.requests);
        }
    }

    private int downloadedFlag(String filename) {
        // Reads the app's database file directly, read-only, bypassing the repository. It returns
        // -1 when the file is missing or no row matches the filename, and otherwise the downloaded
        // column of the first matching row.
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
        // A 1234-byte file already in the files dir under the requested name.
        Files.write(new File(app.getFilesDir(), "welcome.mp4").toPath(), new byte[1234]);
        try (MediaServer server = new MediaServer(Files.createTempDirectory("media").toFile())) {
            AppHost host = new AppHost();
            JSONObject complete = result(host.execute("TelvoToManager", "getMediaWithID", media(server.url("/media/"), "welcome.mp4")).await());
            assertEquals(1234, complete.getLong("fileSize"));
            // The answer came from the file on disk: the server received no request.
            assertTrue(server.requests.isEmpty());

            // A mediaID containing ".." that would resolve outside the files dir; the plugin
            // answers with an error and requests nothing.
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
        // The apostrophe in the key and the double quotes in the value check that escaping
        // survives the round trip through the preferences.
        host.execute("SignantLocalStorage", "setItem", new JSONObject().put("key", "it's").put("value", "quoted \"text\""));
        AppHost.Callback none = host.execute("SignantLocalStorage", "removeItem", new JSONObject().put("key", "theme"));
        // removeItem sends no result, so its callback stays empty.
        assertTrue(none.results.isEmpty());

        // A new process: the cache in memory is gone, a new MainActivity reads the preferences.
        ReflectionHelpers.setStaticField(SignantLocalStorage.class, "localStorageCache", new JSONObject());
        AppHost restarted = new AppHost();
        // The plugin result holds a "result" field whose value is JSON text, so it is parsed a
        // second time.
        JSONObject cache = new JSONObject(result(restarted.execute("SignantLocalStorage", "initializeCache").await()).getString("result"));
        // Two keys remain, lang and it's, because theme was removed.
        assertEquals(2, cache.length());
        assertEquals("de", cache.getString("lang"));
        assertEquals("quoted \"text\"", cache.getString("it's"));

        restarted.execute("SignantLocalStorage", "clear");
        // clear reaches the preferences asynchronously, so the test polls for up to 5000 ms until
        // the activity's private preferences are empty before asking for the cache again.
        AppHost.waitFor(() -> restarted.activity.getPreferences(0).getAll().isEmpty(), 5000);
        assertEquals("{}", result(restarted.execute("SignantLocalStorage", "initializeCache").await()).getString("result"));
    }

    @Test
    public void anItemSetRightAfterClearSurvivesANewStart() throws Exception {
        AppHost host = new AppHost();
        host.execute("SignantLocalStorage", "setItem", new JSONObject().put("key", "lang").put("value", "de"));
        // Work handed to the thread pool runs only after the next call, as a busy pool may run it.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        CountDownLatch busy = new CountDownLatch(1);
        pool.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // Swaps the threadPool field of the activity's cordovaInterface for this pool, so clear
        // and the second setItem queue behind the blocked task in call order.
        ReflectionHelpers.setField(ReflectionHelpers.getField(host.activity, "cordovaInterface"), "threadPool", pool);

        host.execute("SignantLocalStorage", "clear");
        host.execute("SignantLocalStorage", "setItem", new JSONObject().put("key", "lang").put("value", "fr"));
        busy.countDown();
        pool.shutdown();
        // Waits up to 5 s for the queued clear and setItem to finish before the restart.
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));

        ReflectionHelpers.setStaticField(SignantLocalStorage.class, "localStorageCache", new JSONObject());
        AppHost restarted = new AppHost();
        JSONObject cache = new JSONObject(result(restarted.execute("SignantLocalStorage", "initializeCache").await()).getString("result"));
        // An exact string match proves that lang=fr is the only key left after the restart.
        assertEquals("{\"lang\":\"fr\"}", cache.toString());
    }

    @Test
    public void externalAppIsLaunchedOnlyWhenInstalled() throws Exception {
        AppHost host = new AppHost();
        host.execute("SignantExternalAppLaunch", "launchExternalApplication");
        // No activity of com.zalnofen.swt is known to the package manager yet, so nothing is
        // started.
        assertNull(shadowOf(app).getNextStartedActivity());

        ComponentName main = new ComponentName("com.zalnofen.swt", "com.zalnofen.swt.MainActivity");
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers the activity with a MAIN/LAUNCHER filter so that the package manager can
        // resolve a launch intent for the package.
        shadowOf(pm).addIntentFilterForActivity(main, launcher);

        host.execute("SignantExternalAppLaunch", "launchExternalApplication");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(main, started.getComponent());
    }
}
