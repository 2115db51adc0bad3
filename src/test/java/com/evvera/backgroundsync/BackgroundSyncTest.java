/*
 * Runs BackgroundSyncAndroidPlugin against a local SyncServer stub. The stub records request
 * bodies, uploads, recordings and completed transfers, and can refuse named actions or answer with
 * a set status. WorkManager runs on a synchronous executor, so enqueued work runs within the
 * enqueuing call. Most tests use ok, which awaits an action and returns its message as a string,
 * array or object. queuePendingRequest leaves one request unsent by answering 503, a status config
 * lists as retriable. The worker, the intent service, the job service and the alarm receiver are
 * then driven directly with the configuration as a string map.
 */
package com.evvera.backgroundsync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.evvera.trialmaxapp.AppHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.SyncServer;

/**
 * Background sync: requests queued, sent, signed and read back through BackgroundSyncAndroidPlugin,
 * and sent later by the periodic worker, the alarm's job service and the intent service.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {
    /**
     * The same key is given to the server under patient id pat-1 and used by pageRequest to sign
     * bodies as the page would.
     */
    private static final String PATIENT_KEY = Base64.encodeToString(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
            17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32}, Base64.URL_SAFE | Base64.NO_WRAP);
    private static final String SECRET = Base64.encodeToString(new byte[32], Base64.NO_WRAP);

    private Application app;
    private SyncServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // With the synchronous executor, enqueued work has run by the time enqueue's result future
        // completes, so tests can assert right after it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // The stub server knows the key of pat-1, the patient id every request here carries.
        server = new SyncServer(Map.of("pat-1", PATIENT_KEY));
        host = new AppHost();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private JSONObject config() throws Exception {
        // Every key the plugin requires, as the missing-keys test lists them. retriableStatuses is
        // a JSON array inside a string, and the upload URL holds __TRIAL_ID__ and
        // __RECORDING_FILE_NAME__ placeholders.
        return new JSONObject().put("secret", SECRET).put("patientKey", PATIENT_KEY).put("trialId", "T1")
                .put("activated", "true").put("terminalId", "term-1").put("patientId", "pat-1").put("appVersion", "5.0")
                .put("deviceType", "phone").put("operatingSystemVersion", "15").put("fgTimeoutSeconds", 30)
                .put("bgTimeoutSeconds", 20).put("urlPath", server.url("/sync")).put("syncIntervalSeconds", 900)
                .put("retriableStatuses", "[503]").put("recordingFilesDir", "recordings/")
                .put("recordingUploadUrl", server.url("/upload/__TRIAL_ID__/__RECORDING_FILE_NAME__"));
    }

    /**
     * The background services and worker take the configuration as strings, so every value is
     * converted with getString, numbers included; 900 becomes "900".
     */
    private HashMap<String, String> configMap() throws Exception {
        HashMap<String, String> map = new HashMap<>();
        JSONObject config = config();
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, config.getString(key));
        }
        return map;
    }

    /** A body as the page builds it, with the header it signs it with. */
    private Object[] pageRequest(String entry) throws Exception {
        // One saveDiary request whose entry text marks it, so tests can find it among the bodies
        // the server received.
        String body = "{\"m\":{\"v\":\"1.1\",\"pat\":\"pat-1\"},\"req\":[{\"r\":\"saveDiary\",\"entry\":\"" + entry + "\"}]}";
        String auth = RequestBuilder.calculateAuthHeader(body, PATIENT_KEY, "pat-1", new HashMap<>());
        // The sendRequest arguments in order: configuration, body, URL and auth header.
        return new Object[]{config(), body, server.url("/sync"), auth};
    }

    private JSONObject send(Object... args) {
        return (JSONObject) ok("sendRequest", args);
    }

    private Object ok(String action, Object... args) {
        PluginResult result = host.execute("BackgroundSyncAndroidPlugin", action, args).await();
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        try {
            String message = result.getMessage();
            // A string result comes as JSON-quoted text, so getStrMessage gives it unquoted;
            // arrays and objects are parsed, and anything else is returned as the raw message.
            if (message.startsWith("\"")) {
                return result.getStrMessage();
            }
            return message.startsWith("[") ? new JSONArray(message) : message.startsWith("{") ? new JSONObject(message) : message;
        } catch (Exception e) {
            // Parse failures become test failures instead of checked exceptions every caller would
            // have to declare.
            throw new AssertionError(e);
        }
    }

    private JSONObject status() {
        return (JSONObject) ok("checkStatus");
    }

    private void queuePendingRequest() throws Exception {
        // 503 is in retriableStatuses, so the send fails but the request stays queued;
        // answerStatus is reset afterwards so later sends are not answered with 503.
        server.answerStatus = 503;
        assertEquals("fail", send(pageRequest("late")).getString("status"));
        server.answerStatus = 0;
        assertEquals(1, status().getInt("unsentRequests"));
    }

    @Test
    public void plainRequestIsSentSignedAndItsResponseReadBack() throws Exception {
        Object[] request = pageRequest("first");
        JSONObject result = send(request);

        assertEquals("ok", result.getString("status"));
        // The body reached the server exactly as the page built it, and it is the only one sent.
        assertEquals(List.of(request[1]), server.bodies);
        JSONArray responses = (JSONArray) ok("getResponses", config());
        assertEquals(1, responses.length());
        assertEquals(result.getString("requestId"), responses.getJSONObject(0).getString("responseId"));
        assertEquals("200", responses.getJSONObject(0).getString("statusCode"));
        assertEquals(1, responses.getJSONObject(0).getJSONObject("data").getJSONArray("resp").length());
        JSONArray requests = (JSONArray) ok("getRequests", config());
        assertEquals(request[1], requests.getJSONObject(0).getJSONObject("data").getString("body"));
        assertEquals(request[3], requests.getJSONObject(0).getJSONObject("data").getString("authHeader"));
        assertEquals(0, ((JSONArray) ok("getPendingRequests", config())).length());
        // The stored request is kept under its request id in the backgroundSync-request
        // preferences. It is not empty, yet it lacks the entry text, so it is not stored as plain
        // text.
        String stored = app.getSharedPreferences("backgroundSync-request", Context.MODE_PRIVATE).getString(result.getString("requestId"), "");
        assertFalse(stored.isEmpty() || stored.contains("first"));
    }

    @Test
    public void recordingIsUploadedAndItsTransferCompleted() throws Exception {
        byte[] audio = "RIFF....WAVEfmt recorded audio".getBytes(StandardCharsets.UTF_8);
        File file = new File(app.getFilesDir(), "recordings/visit-1.wav");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), audio);
        JSONObject recording = new JSONObject().put("dataType", "recording").put("data", new JSONObject()
                .put("form", new JSONObject().put("id", "F7")).put("rec", new JSONObject().put("name", "visit-1.wav")));
        Object[] request = pageRequest("with recording");

        // The fifth argument is a JSON array of attached items. A recording item names its form
        // and its file, which sits under recordingFilesDir in the app's files.
        JSONObject result = send(request[0], request[1], request[2], request[3], new JSONArray().put(recording).toString());

        assertEquals("ok", result.getString("status"));
        // The upload carries the file's exact bytes under its file name.
        assertArrayEquals(audio, server.uploads.get("visit-1.wav"));
        assertEquals(1, server.recordings.size());
        assertEquals(List.copyOf(server.recordings.keySet()), server.completed);
        JSONObject status = status();
        // The page request and the requests that upload and complete the recording make three
        // saved requests, each with a saved response and none left unsent.
        assertEquals(3, status.getInt("savedRequests"));
        assertEquals(0, status.getInt("unsentRequests"));
        assertEquals(3, status.getInt("savedResponses"));
    }

    /** A page request with a recording to save, whose file is in place. */
    private Object[] recordingRequest(String entry) throws Exception {
        File file = new File(app.getFilesDir(), "recordings/visit-2.wav");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "RIFF....WAVE".getBytes(StandardCharsets.UTF_8));
        JSONObject recording = new JSONObject().put("dataType", "recording").put("data", new JSONObject()
                .put("form", new JSONObject().put("id", "F7")).put("rec", new JSONObject().put("name", "visit-2.wav")));
        Object[] request = pageRequest(entry);
        return new Object[]{request[0], request[1], request[2], request[3], new JSONArray().put(recording).toString()};
    }

    @Test
    public void aRefusedCompletionStaysQueuedWhenItIsSentAgain() throws Exception {
        // The server refuses the completeFileTransfer action, so the request that completes the
        // transfer is left unsent.
        server.refused.add("completeFileTransfer");
        assertEquals("fail", send(recordingRequest("with recording")).getString("status"));
        assertEquals(1, status().getInt("unsentRequests"));

        send(pageRequest("next"));
        // The next send also sends the queued completion again; refused a second time, it is still
        // the one unsent request.
        assertEquals(2, server.bodies.stream().filter(body -> body.contains("completeFileTransfer")).count());
        assertEquals(1, status().getInt("unsentRequests"));
    }

    @Test
    public void aRefusedRecordingStaysQueuedAndLaterRequestsAreStillSent() throws Exception {
        // A refused saveRecording leaves its request queued, yet the later page request still
        // reaches the server.
        server.refused.add("saveRecording");
        send(recordingRequest("with recording"));
        send(pageRequest("after"));

        assertTrue(server.bodies.stream().anyMatch(body -> body.contains("\"entry\":\"after\"")));
        assertEquals(1, status().getInt("unsentRequests"));
    }

    @Test
    public void withoutASecretTheBackgroundRunsSkip() throws Exception {
        queuePendingRequest();
        HashMap<String, String> config = configMap();
        config.remove("secret");
        Data.Builder input = new Data.Builder();
        config.forEach(input::putString);
        // With no secret, the worker, the intent service and the job service each return without
        // sending. The work still ends as succeeded, and the queued request stays unsent.
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(BackgroundSyncWorker.class).setInputData(input.build()).build();
        WorkManager.getInstance(app).enqueue(work).getResult().get();
        Intent intent = new Intent().putExtra("config", config);
        // onHandleIntent and onHandleWork are called directly, so each runs synchronously on the
        // test thread.
        Robolectric.buildService(BackgroundSyncService.class).create().get().onHandleIntent(intent);
        Robolectric.buildService(BackgroundSyncJobService.class).create().get().onHandleWork(intent);

        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(work.getId()).get().getState());
        assertTrue(server.bodies.isEmpty());
        assertEquals(1, status().getInt("unsentRequests"));
    }

    @Test
    public void withoutATimeoutTheServicesUseTheDefault() throws Exception {
        HashMap<String, String> config = configMap();
        // Without bgTimeoutSeconds both services still send, using a default timeout.
        config.remove("bgTimeoutSeconds");
        queuePendingRequest();
        Robolectric.buildService(BackgroundSyncService.class).create().get().onHandleIntent(new Intent().putExtra("config", config));
        assertEquals(1, server.bodies.size());

        // Queued again, since the first service run sent the earlier request.
        queuePendingRequest();
        Robolectric.buildService(BackgroundSyncJobService.class).create().get().onHandleWork(new Intent().putExtra("config", config));
        assertEquals(2, server.bodies.size());
    }

    @Test
    public void retriableStatusLeavesTheRequestPendingAndThePeriodicWorkerSendsIt() throws Exception {
        queuePendingRequest();
        JSONArray pending = (JSONArray) ok("getPendingRequests", config());
        assertTrue(pending.getJSONObject(0).getJSONObject("data").getString("body").contains("\"entry\":\"late\""));
        assertTrue(server.bodies.isEmpty());

        // Queuing a pending request has scheduled exactly one unique work named
        // BackgroundSyncWork.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("BackgroundSyncWork").get();
        assertEquals(1, work.size());
        // Meeting the work's constraints through the test driver runs it at once on the
        // synchronous executor, which sends the pending request.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.get(0).getId());

        assertEquals(1, server.bodies.size());
        assertEquals(0, status().getInt("unsentRequests"));
        assertEquals(1, status().getInt("savedResponses"));
    }

    @Test
    public void inTheBackgroundTheRequestIsSentThroughItsWorker() throws Exception {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
                android.os.Process.myPid(), null);
        // A cached process makes isInForeground report false, so sendRequest takes its background
        // path, which sends through the worker.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        assertFalse(BackgroundSyncAndroidPlugin.isInForeground());

        assertEquals("ok", send(pageRequest("background")).getString("status"));
        assertEquals(1, server.bodies.size());
        assertEquals(0, status().getInt("unsentRequests"));
    }

    @Test
    public void alarmReceiverHandsThePendingRequestsToItsJobService() throws Exception {
        queuePendingRequest();
        Intent alarm = new Intent(app, BackgroundSyncAlarmReceiver.class).putExtra("config", configMap());
        app.sendBroadcast(alarm);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The broadcast is delivered after sendBroadcast returns, so the test waits until the
        // receiver has enqueued work for the job service under job id 1111.
        AppHost.waitFor(() -> jobs.getPendingJob(1111) != null, 5000);
        assertEquals(new ComponentName(app, BackgroundSyncJobService.class), jobs.getPendingJob(1111).getService());

        // The system runs the enqueued work in the job service.
        Robolectric.buildService(BackgroundSyncJobService.class).create().get().onHandleWork(alarm);

        assertEquals(1, server.bodies.size());
        assertEquals(0, status().getInt("unsentRequests"));
    }

    @Test
    public void intentServiceSendsThePendingRequests() throws Exception {
        queuePendingRequest();
        Intent intent = new Intent(app, BackgroundSyncService.class).putExtra("config", configMap());
        // startCommand hands the intent to the service, which handles it off the test thread;
        // hence the waits for the body and for the unsent count to reach zero.
        Robolectric.buildService(BackgroundSyncService.class, intent).create().startCommand(0, 1);

        AppHost.waitFor(() -> server.bodies.size() == 1, 10000);
        AppHost.waitFor(() -> status().optInt("unsentRequests") == 0, 5000);
    }

    @Test
    public void configurationMissingKeysIsRefusedWithEveryMissingKey() throws Exception {
        // fgTimeoutSeconds is present but not a number, so it is reported as not valid along with
        // the absent keys, while the given trialId must not appear.
        JSONObject partial = new JSONObject().put("secret", SECRET).put("patientKey", PATIENT_KEY).put("trialId", "T1")
                .put("fgTimeoutSeconds", "soon");
        PluginResult result = host.execute("BackgroundSyncAndroidPlugin", "getResponses", partial).await();

        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        String message = result.getMessage();
        for (String key : new String[]{"terminalId", "patientId", "appVersion", "urlPath", "deviceType", "operatingSystemVersion",
                "recordingUploadUrl", "recordingFilesDir", "fgTimeoutSeconds", "bgTimeoutSeconds", "syncIntervalSeconds", "retriableStatuses"}) {
            assertTrue(key, message.contains("Required configuration '" + key + "' not given or not valid."));
        }
        assertFalse(message.contains("'trialId'"));
    }

    @Test
    public void deleteAndReset() throws Exception {
        String first = send(pageRequest("one")).getString("requestId");
        send(pageRequest("two"));

        // The delete actions take an empty first argument and the id, and return the id they
        // deleted; afterwards one request and one response remain.
        assertEquals(first, ok("deleteResponse", "", first));
        assertEquals(first, ok("deleteRequest", "", first));
        JSONObject status = status();
        assertEquals(1, status.getInt("savedRequests"));
        assertEquals(1, status.getInt("savedResponses"));

        status = (JSONObject) ok("resetState");
        // resetState returns the status afterwards, with every count at zero.
        assertEquals(0, status.getInt("savedRequests") + status.getInt("unsentRequests") + status.getInt("savedResponses"));
    }

    /** The log lines CustomLog has kept: the files its buffer went to, then the buffer. */
    private String loggedLines() {
        StringBuilder lines = new StringBuilder();
        // The buffer may already have been flushed to files under files/releases/logs, so lines
        // can be in either place; a missing folder counts as no files.
        File[] flushed = new File(app.getFilesDir(), "files/releases/logs").listFiles();
        for (File file : flushed == null ? new File[0] : flushed) {
            try {
                lines.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
        // CustomLog is a process-wide singleton that keeps the preferences it opened first.
        SharedPreferences prefs = ReflectionHelpers.getField(CustomLog.getInstance(), "sharedPreferences");
        return lines.append(prefs.getString("logBuffer", "")).toString();
    }

    @Test
    public void cleanOldLogsMovesTheOldLogIntoTheBuffer() throws Exception {
        // A background_sync_plugin.log in the app's files folder is moved into the buffer, each
        // line becoming an INFO CustomLog line, and the file is then deleted.
        File oldLog = new File(app.getFilesDir(), "background_sync_plugin.log");
        Files.write(oldLog.toPath(), "old line one\nold line two\n".getBytes(StandardCharsets.UTF_8));

        host.execute("BackgroundSyncAndroidPlugin", "cleanOldLogs");
        // cleanOldLogs is not awaited; the test waits until the deletion has been logged.
        AppHost.waitFor(() -> loggedLines().contains("INFO CustomLog: Log file deleted"), 5000);

        assertFalse(oldLog.exists());
        String lines = loggedLines();
        // The old lines keep their order in the buffer.
        assertTrue(lines.indexOf("INFO CustomLog: old line one\n") < lines.indexOf("INFO CustomLog: old line two\n"));
        assertTrue(lines.contains("INFO CustomLog: old line one\n"));
    }
}
