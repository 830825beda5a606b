/*
 * Supplies the screens of a pager that previews one job: each position becomes a PreviewFragment
 * given the job id and the first page it shows. In landscape each screen covers two job pages, so
 * the count is halved and the page index doubled. Orientation and the page total are fixed when
 * the adapter is built, so a change needs a new adapter.
 */
package com.brirolor.fierygo.fieryui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;

import com.brirolor.fierygo.fiery.Fiery;
import com.brirolor.fierygo.fiery.FieryUIInterface;

class SectionsPagerAdapter extends FragmentPagerAdapter 
{
	String  mIp=null;
    int     mJobIndex=-1;
   	int     mOrientation=0;
   	private int mTotalPages;
   	FieryUIInterface.JobState mJobState;
	public SectionsPagerAdapter(FragmentManager fm, String ip,int jobIndex,FieryUIInterface.JobState jobState,int orientation,int totalPages) 
	{
		super(fm);
		mIp=ip;
		mJobIndex=jobIndex;
		mJobState=jobState;
		mOrientation=orientation;
		mTotalPages=totalPages;
	}

	@Override
	public Fragment getItem(int position) 
	{
		Fragment prevFragment=new PreviewFragment();
		Fiery fiery           =FierysViewData.getFierysViewData().getFiery(mIp);
		
		Bundle args=new Bundle();
		// Every item resolves the same job, by its index among the jobs in the given state sorted by time.
		String jobId=fiery.getJobIdAtIndex(mJobIndex,mJobState,FieryUIInterface.JobSort.JOB_SORT_TIME);
		args.putString("jobId", jobId);
		// Position 3 maps to page 6 in landscape (the screen shows pages 6 and 7) and to page 3 in
		// portrait.
		if(mOrientation== Configuration.ORIENTATION_LANDSCAPE)
			 args.putInt("pageIndex",position*2);
		else
			args.putInt("pageIndex",position);
		
		prevFragment.setArguments(args);
		return prevFragment;
	}

	@Override
	public int getCount() 
	{
		int count=mTotalPages;
		// two pages per screen in landscape
		if(mOrientation==Configuration.ORIENTATION_LANDSCAPE)
		{
			// Adding one before halving rounds up. 5 pages give (5+1)/2 = 3 screens, and the last
			// shows page 4 alone; 4 pages give 2.
			count=count+1;
			count=count/2;
		}
		return count;
	}

	@Override
	public CharSequence getPageTitle(int position) 
	{
		// Every position gets the same title, the device name.
		Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);
		return fiery.getName();
	}
}
