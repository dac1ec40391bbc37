package org.zalneren.vpn;

import android.app.job.JobParameters;
import android.app.job.JobService;

import unnamed.BackgroundTask2;

/** The periodic background job that asks about a release, the subscription and support. */
public final class UpdateWatchJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        // The check runs on its own thread and ends the job itself (jobFinished).
        new Thread(new BackgroundTask2(5, this, params)).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
