/*
 * Runs a periodic routine tick through JobScheduler: schedule() installs the job once, and each
 * run calls LocalHub.tick on a worker thread and logs the result.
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
 * Periodic routine tick, about every 30 minutes on any network; each run
 * hands off to LocalHub.tick.
 */
public class TickJob extends JobService {
    private static final int JOB_ID = 7045;

    static void schedule(Context ctx) {
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        // A job that is already pending is left alone, so repeated calls do not restart its
        // period.
        if (js == null || js.getPendingJob(JOB_ID) != null) return;
        try {
            js.schedule(new JobInfo.Builder(JOB_ID,
                    new ComponentName(ctx, TickJob.class))
                    .setPeriodic(30 * 60_000L, 10 * 60_000L) // 30 min period, 10 min flex
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .build());
        } catch (Throwable e) {
            // A rejected schedule is logged, never thrown to the caller.
            Log.w("TalmeTec", "routine tick not scheduled: "
                    + e.getClass().getSimpleName() + " " + e.getMessage());
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Runs off the main thread; returning true keeps the job open until jobFinished is called.
        new Thread(() -> {
            String result;
            try { result = LocalHub.tick(this); }
            catch (Throwable e) { result = e.getClass().getSimpleName(); }
            Log.i("TalmeTec", "routine tick: " + result);
            // Reached on success and on failure alike, and false means this run is not retried.
            jobFinished(params, false);
        }, "sean-tick").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) { return true; }
}
