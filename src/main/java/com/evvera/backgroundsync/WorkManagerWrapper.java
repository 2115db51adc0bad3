/*
 * Enqueues a one-time WorkManager job with the given input and blocks the calling thread until it
 * finishes, reporting whether it succeeded.
 */
package com.evvera.backgroundsync;

import android.content.Context;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class WorkManagerWrapper {

    private final WorkManager workManager;
    private static final String TAG = "WorkManagerWrapper";
    public WorkManagerWrapper(Context context) {
        this.workManager = WorkManager.getInstance(context);
    }

    /**
     * Polls the job's WorkInfo up to 100 times, each lookup waiting at most 10 seconds and each
     * unfinished state adding a 100 ms sleep, so without lookup delays the wait ends after about
     * 10 seconds. Returns true only if SUCCEEDED was seen; FAILED, CANCELLED, a lookup error, an
     * interrupt or running out of polls all give false.
     */
    public boolean executeWork(Data inputData, Class<? extends Worker> worker) {
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(worker)
                .setInputData(inputData)
                .build();
        workManager.enqueue(workRequest);

        int counter = 0;
        boolean workFinishedSuccessful = false;
        boolean workFinished = false;
        do {
            counter++;
            try {
                WorkInfo workInfo = workManager.getWorkInfoById(workRequest.getId()).get(10, TimeUnit.SECONDS);
                if (!workInfo.getState().isFinished()) {
                    Thread.sleep(100);
                    // In a do-while, continue jumps straight to the loop condition, so the counter
                    // still limits how many polls are made.
                    continue;
                } else if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                    workFinishedSuccessful = true;
                }

            } catch (ExecutionException | InterruptedException |TimeoutException e) {
                // any failure while polling ends the wait as unsuccessful
            }
            // Reached after a finished state or a caught exception, so the loop ends either way.
            workFinished = true;
        } while (!workFinished  && counter < 100);

        return workFinishedSuccessful;
    }
}
