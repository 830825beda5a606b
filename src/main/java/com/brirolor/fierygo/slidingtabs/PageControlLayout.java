/*
 * A row of dot buttons, one per page, with one dot drawn as selected. AddPage appends a dot and
 * removePage deletes one, and removePage keeps mSelectedPage on the same dot or its neighbour.
 * SelectPage redraws every dot. onClick finds the tapped dot's child index, records it and passes
 * it to the listener, but it does not change the dot images, which change only through SelectPage.
 */
package com.brirolor.fierygo.slidingtabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.fieryui.FierysViewData;

public class PageControlLayout extends LinearLayout implements View.OnClickListener{
    
    
    /**
     * -1 until a page is selected or clicked.
     */
    private int mSelectedPage = -1;
    private PageClickListener mOnPageCLickListener = null;
    
    
    public interface PageClickListener {
        public abstract void onPageClicked(int pageNum);
      }
    
    public void SetOnPageClickListener(PageClickListener OnPageCLickListener) {
        mOnPageCLickListener = OnPageCLickListener;
    }
      
    
    public PageControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    
    public void AddPage() {
        ImageButton buttonItem = new ImageButton(getContext());
        // Each dot is 20 dp wide and 30 dp tall, converted to pixels.
        LayoutParams layoutParams = new LayoutParams(FierysViewData.getFierysViewData().convertDpToPixel(20), FierysViewData.getFierysViewData().convertDpToPixel(30));
        buttonItem.setLayoutParams(layoutParams);
        buttonItem.setBackgroundResource(android.R.color.transparent);
        buttonItem.setImageResource(R.drawable.dot);
        buttonItem.setOnClickListener(this);
        
        addView(buttonItem);
    }
    
    
   public void removePage(int index) {
       removeViewAt(index);
       
       // Removing the selected dot moves the selection to the previous dot. Removing index 0
       // leaves mSelectedPage unchanged. Removing a dot before it moves the index down with it.
       if(index != 0 && index == mSelectedPage) {
          SelectPage(mSelectedPage - 1);
       } else if(index < mSelectedPage) {
          mSelectedPage--;
       }
   }
    
    /**
     * Redraws every dot; an index outside the children leaves all dots plain and mSelectedPage
     * unchanged.
     */
    public void SelectPage(int pageNum) {
        
        for (int i = 0; i < getChildCount(); i++) {
            ImageButton buttonItem =  (ImageButton) getChildAt(i);
            if (pageNum == i) {
                buttonItem.setImageResource(R.drawable.dot_selected);
                mSelectedPage = pageNum;
            } else {
                buttonItem.setImageResource(R.drawable.dot);
            }
        }
    }
    
    
    public int GetSelectedPage() {
        return mSelectedPage;
    }
    
    
    @Override
    public void onClick(View v) {
        
        for (int i = 0; i < this.getChildCount(); i++) {
           
            View buttonItem = getChildAt(i);
            
            // A dot's page number is its child index, found by comparing each child with the
            // clicked view.
            if (buttonItem.equals(v)) {
                
                mSelectedPage = i;
                if (mOnPageCLickListener != null) {
                    mOnPageCLickListener.onPageClicked(mSelectedPage);
                }
                break;
            }
        }
        
    }
        
}
