/*
 * Callbacks for a server's job list and job page previews.
 */
package com.brirolor.fierygo.fiery;

public interface FieryJobsUIInterface {
    public boolean didReceiveJobs(String ip);
    public boolean didReceiveJobPreview(String ip, int jobIndex, int pageIndex, String filePath);
}
