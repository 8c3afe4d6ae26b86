/*
 * Runs a periodic background reading pass through JobScheduler. schedule() installs, keeps or
 * cancels the job depending on the cutoff, and each run starts LocalHub.readTick on its own thread
 * and reports to the scheduler when it ends.
 */
package com.talmetec.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

/**
 * Periodic reading job. Scheduled with cutoff "charging" (charging and
 * unmetered network required) or "any" (any network); any other cutoff
 * cancels it. Each run hands off to LocalHub.readTick for up to SECONDS
 * seconds.
 */
public class ReadJob extends JobService {
    private static final int JOB_ID = 7046;
    private static final long PERIOD_MS = 15 * 60_000L;
    private static final int SECONDS = 300;

    static void schedule(Context ctx, String cutoff) {
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        if (js == null) return;
        if (!"charging".equals(cutoff) && !"any".equals(cutoff)) {
            js.cancel(JOB_ID);
            return;
        }
        boolean needCharging = "charging".equals(cutoff);
        // Without this check, every call would replace the pending job and restart its period.
        JobInfo pending = js.getPendingJob(JOB_ID);
        // Already scheduled with the same charging requirement: keep it.
        if (pending != null && pending.isRequireCharging() == needCharging) return;
        // Scheduling under the same JOB_ID replaces any pending job, which is how a change of
        // cutoff takes effect.
        js.schedule(new JobInfo.Builder(JOB_ID,
                new ComponentName(ctx, ReadJob.class))
                .setPeriodic(PERIOD_MS, 5 * 60_000L)
                .setRequiresCharging(needCharging)
                .setRequiredNetworkType(needCharging
                        ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // onStartJob runs on the main thread, so the pass runs on a worker thread, and returning
        // true tells the scheduler the job is still in progress.
        new Thread(() -> {
            String result;
            try { result = LocalHub.readTick(this, SECONDS); }
            catch (Throwable e) { result = e.getClass().getSimpleName(); }
            Log.i("TalmeTec", "reading job: " + result);
            // Called on every path, failures included, and false asks for no retry of this run.
            jobFinished(params, false);
        }, "sean-read").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) { return true; }
}
