/*
 * Shows the preview bitmaps of one job: one page in portrait, or two side by side in landscape,
 * read from files whose paths come from FierysViewData. onCreate reads the device ip from the
 * activity intent. onCreateView reads jobId and pageIndex from the arguments, and in landscape
 * hides the right-hand slot when it would fall past the last page. setjobImage does nothing unless
 * the fragment is between onResume and onStop; onResume loads the pages whose files already exist,
 * and onPause clears both images.
 */
package com.brirolor.fierygo.fieryui;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.fiery.AppContext;
import com.brirolor.fierygo.fiery.Fiery;

import java.io.File;

/**
 * Shows one job preview page, or two side by side in landscape. mPageIndex is always the
 * left-hand page and mPageIndex+1 the right-hand one.
 */
public class PreviewFragment extends Fragment 
{
	private String mIp=null;
	/**
	 * Stays -1 until onCreateView reads the pageIndex argument.
	 */
	private int    mPageIndex=-1;
	public String  mJobId=null;
	/**
	 * Set in onResume and cleared in onStop. While it is false, setjobImage drops updates, so a
	 * file that arrives earlier is only shown by the load that onResume makes.
	 */
	private boolean mResumed=false;
	public PreviewFragment() 
	{
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The ip selects which Fiery FierysViewData returns in onCreateView.
		mIp = getActivity().getIntent().getStringExtra("ip");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.preview_fragment, container, false);
		
		// The slot shows white until its bitmap arrives.
		ImageView leftPageView=(ImageView)rootView.findViewById(R.id.jobPreview); 
		if(leftPageView!=null)
            leftPageView.setBackgroundColor(Color.WHITE);
				
        ImageView rightPageView=(ImageView)rootView.findViewById(R.id.jobPreview1);
        if(rightPageView!=null)
            rightPageView.setBackgroundColor(Color.WHITE);
        
        Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);
	    mJobId= getArguments().getString("jobId");
	    mPageIndex=getArguments().getInt("pageIndex");
	
	    int totalPages = fiery.getJobPages(mJobId);
	
	    if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
	    {
	    	
	    }
	    else if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE)
	    {
	    	// The last page has no right-hand neighbour in the two-page landscape layout
	    	if(mPageIndex+1==totalPages)
	    	{
	    		// With 5 pages, the landscape adapter gives the third screen pageIndex 4, and 4+1
	    		// equals 5, so the right-hand layout is removed.
	    		RelativeLayout layout=(RelativeLayout)rootView.findViewById(R.id.landscapeJobPreviewLayout2);
	    		layout.setVisibility(View.GONE);
	    	}
	    }
	    
		return rootView;
	}
	
	/**
	 * Acts only if index is this fragment's left slot (mPageIndex) or right slot (mPageIndex+1)
	 * and its preview file exists. Any other index, or a missing file, leaves the views as they
	 * are. It hides the matching spinner before decoding, and getView is safe here because
	 * mResumed is only true after the view exists.
	 */
	public void setjobImage(int index)
	{
		if(mResumed==false)
			return;
		
		File f=new File(FierysViewData.getFierysViewData().getJobPreviewFilePath(mJobId, index));
		if(f.exists())
		{
			if(index==mPageIndex)
			{
				ProgressBar spinner = (ProgressBar)getView().findViewById(R.id.progressBar);
				spinner.setVisibility(View.INVISIBLE);	
				setScaledImageBitMap((ImageView)getView().findViewById(R.id.jobPreview),f.getAbsolutePath());
			}
			else if((mPageIndex+1)==index)
			{
				ProgressBar spinner = (ProgressBar)getView().findViewById(R.id.progressBar1);
				spinner.setVisibility(View.INVISIBLE);	
				setScaledImageBitMap((ImageView)getView().findViewById(R.id.jobPreview1),f.getAbsolutePath());
				
			}
		}
	}
	
	/**
	 * Both slots are set to no image, so the views drop their bitmaps while the fragment is
	 * paused. The null checks allow a layout that lacks either view.
	 */
	private void releaseImage()
	{
        ImageView leftPageView=(ImageView)getView().findViewById(R.id.jobPreview);
        if(leftPageView!=null)
        	leftPageView.setImageURI(null);
			
        ImageView rightPageView=(ImageView)getView().findViewById(R.id.jobPreview1);
        if(rightPageView!=null)
        	rightPageView.setImageURI(null);
	}
	
	/**
	 * Decodes the whole file, then divides both sides by the factor from
	 * FierysViewData.getImageScaleFactor against a target box. The box is the full screen in
	 * portrait and half its width in landscape. If the screen rect is taller than wide while in
	 * landscape, its sides are swapped, so 1080x1920 gives a 960x1080 box. A null decode leaves
	 * the view unchanged, and an OutOfMemoryError clears it.
	 */
	private void setScaledImageBitMap(ImageView imageView,String imagePath)
	{
		try
		{
			Bitmap bitmap=BitmapFactory.decodeFile(imagePath);
			if(bitmap!=null)
			{
				Rect screenRect= AppContext.getScreenSize();
				int height=screenRect.height();
				int width=screenRect.width();
				
				if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE)
				{
					width=screenRect.width()/2;
					height=screenRect.height();
					
					if(screenRect.height()>screenRect.width())
					{
						width=screenRect.height()/2;
						height=screenRect.width();
					}
				}
				
				float scaleFactor = FierysViewData.getImageScaleFactor(bitmap.getWidth(), bitmap.getHeight(), width, height);
				// A 2000x3000 bitmap with factor 2.5 becomes 800x1200. The int casts truncate any
				// fraction.
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,(int)(bitmap.getWidth() / scaleFactor), (int) (bitmap.getHeight()/ scaleFactor), false);
				imageView.setImageBitmap(scaledBitmap);
			}
		}
		catch(OutOfMemoryError e)
		{
			imageView.setImageURI(null);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		mResumed=true;
		// Loads the pages whose files are already present, because setjobImage dropped any update
		// that came while the fragment was not resumed.
		setjobImage(mPageIndex);
		if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE)
	    {
			setjobImage(mPageIndex+1);
	    }
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		mResumed=false;		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		releaseImage();		
	}
}
