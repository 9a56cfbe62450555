package com.foxit.gsdk.pdf;

/**
 * Stand-in for the Foxit PDF SDK's Progress (com.foxit.gsdk.pdf), which no registry serves: a
 * parse or render job, done whole in the first step.
 */
public class Progress {
    /** A step's answer when the job is finished; only 1 asks the caller for another step. */
    public static final int FINISHED = 2;

    private Runnable job;

    Progress(Runnable job) {
        this.job = job;
    }

    public int continueProgress(int pauseMs) {
        if (job != null) {
            job.run();
            job = null;
        }
        return FINISHED;
    }

    public void release() {
        job = null;
    }
}
