/*
 * Holds a job's id, title and time so a list of jobs can be sorted by title A to Z ignoring case,
 * with jobs lacking a title placed last and ties ordered newest time first. Equality and hashing
 * use the id only. The constructor takes the title before the time.
 */
package com.brirolor.fierygo.fiery;

public class TitleSortJob implements Comparable<TitleSortJob> {

    private String mJobId;
    private String mJobTime;
    private String mJobTitle;

    public TitleSortJob(String jobid, String jobTitle, String jobTime) {
        mJobId = jobid;
        // A null title is stored as "", so compareTo treats both the same way from the start.
        if (jobTitle == null || jobTitle.isEmpty())
            mJobTitle = "";
        else
            mJobTitle = jobTitle;

        mJobTime = jobTime;
    }

    public String jobId() {
        return mJobId;
    }

    /**
     * A null set here is still handled: compareTo treats null the same as an empty title.
     */
    public void setTitle(String jobTitle) {
        mJobTitle = jobTitle;
    }

    public String getTitle() {
        return mJobTitle;
    }

    @Override
    public int compareTo(TitleSortJob job) {
        //null or empty job titles will be last in the ASC order
        if (null == job.mJobTitle || job.mJobTitle.isEmpty()) {
            //two empty titles are secondary sorted by time, like equal titles
            return (null == mJobTitle || mJobTitle.isEmpty()) ? job.mJobTime.compareTo(mJobTime) : -1;
        } else if (null == mJobTitle || mJobTitle.isEmpty()) {
            // This job has no title but the other does, so this one sorts after it.
            return 1;
        } else {
            // A case-insensitive tie such as "Report" and "report" falls through to the descending
            // time comparison.
            if (job.mJobTitle.compareToIgnoreCase(mJobTitle) == 0) {
                //secondary sort by time
                return job.mJobTime.compareTo(mJobTime);
            } else {
                return mJobTitle.compareToIgnoreCase(job.mJobTitle);
            }
        }
    }

    @Override
    public int hashCode() {
        return mJobId.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        // Matches on id only, consistent with hashCode.
        return (((TitleSortJob) object).mJobId.equals(mJobId));
    }
}
