/*
 * Holds a job's id, time and title so a list of jobs can be sorted newest-first by time string,
 * with title as the tie-breaker, while set and map lookups match jobs by id alone. The setters let
 * a held entry take a new time or title; equality and hash stay tied to the id.
 */
package com.brirolor.fierygo.fiery;

public class TimeSortJob implements Comparable<TimeSortJob> {

    /**
     * Identity of the job: it is the only field that equals and hashCode read.
     */
    private String mJobId;
    /**
     * Compared as a plain string in compareTo, so the sort follows the string order of whatever
     * text the caller supplies.
     */
    private String mJobTime;
    private String mJobTitle;

    public TimeSortJob(String jobid, String jobTime, String jobTitle) {
        mJobId = jobid;
        mJobTime = jobTime;
        mJobTitle = jobTitle;
    }

    public String jobId() {
        return mJobId;
    }

    public void setTime(String jobTime) {
        mJobTime = jobTime;
    }

    public void setTitle(String jobTitle) {
        mJobTitle = jobTitle;
    }

    public String getTitle() {
        return mJobTitle;
    }

    //DESC sorting is implemented by negating (-) the result of comparing this object with the supplied object.
    @Override
    public int compareTo(TimeSortJob job) {
        // Example: times "B" and "A" sort "B" before "A"; equal times fall to titles, so "alpha"
        // comes before "Beta" whatever the case.
        try {
            //secondary sort by title
            if (job.mJobTime.compareTo(mJobTime) == 0)
                return mJobTitle.compareToIgnoreCase(job.mJobTitle);
            else
                return job.mJobTime.compareTo(mJobTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when the comparison throws, for instance on a null time or title, and then
        // the pair counts as equal.
        return 0;
    }

    @Override
    public int hashCode() {
        return mJobId.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        // Equality ignores time and title, matching hashCode, so two entries with the same id are
        // equal even when compareTo ranks them apart.
        return (((TimeSortJob) object).mJobId.equals(mJobId));
    }
}
