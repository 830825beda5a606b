package com.brirolor.fierygo.fiery;

public class TimeSortJob implements Comparable<TimeSortJob> {

    private String mJobId;
    private String mJobTime;
    private String mJobTimeTitle;

    public TimeSortJob(String jobid, String jobTime, String jobTitle) {
        mJobId = jobid;
        mJobTime = jobTime;
        mJobTimeTitle = jobTitle;
    }

    public String jobId() {
        return mJobId;
    }

    public void setTime(String jobTime) {
        mJobTime = jobTime;
    }

    public void setTitle(String jobTitle) {
        mJobTimeTitle = jobTitle;
    }

    public String getTitle() {
        return mJobTimeTitle;
    }

    //DESC sorting is implemented by negating (-) the result of comparing this object with the supplied object.
    @Override
    public int compareTo(TimeSortJob job) {
        try {
            //secondary sort by title
            if (job.mJobTime.compareTo(mJobTime) == 0)
                return mJobTimeTitle.compareToIgnoreCase(job.mJobTimeTitle);
            else
                return job.mJobTime.compareTo(mJobTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int hashCode() {
        return mJobId.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        return (((TimeSortJob) object).mJobId.equals(mJobId));
    }
}
