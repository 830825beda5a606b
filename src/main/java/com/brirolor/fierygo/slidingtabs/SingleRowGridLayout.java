/*
 * A horizontally scrolling single row of item views with one selected item, a dot page control and
 * an arrow under the selected item. addItem attaches click handlers and a matching dot to each
 * item, so a child index in mLinearLayout is also its dot index. selectItem is the common path for
 * clicks, long clicks, dot taps and removals: it redraws borders, scrolls the cell to the window
 * centre, moves the arrow and syncs the dots. The listener learns whether the selection changed.
 * mHandleOnScroll lets user scrolls move the arrow while the scroll started by selectItem does
 * not.
 */
package com.brirolor.fierygo.slidingtabs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.fieryui.CustomHorizontalScrollView;
import com.brirolor.fierygo.fieryui.FierysViewData;

public class SingleRowGridLayout extends LinearLayout implements View.OnClickListener, View.OnLongClickListener, PageControlLayout.PageClickListener, CustomHorizontalScrollView.onScrollListner{

    /**
     * -1 means nothing is selected.
     */
    private int mSelectedIndex = -1;
    
    /* Index of the cell that was last long clicked. */
    private int mCheckedndex = -1;

    private LinearLayout mLinearLayout;
    private ImageView mArrowIndicator;
    private PageControlLayout mPageControlLayout;
    private CustomHorizontalScrollView mScrollView;
    
    private GridLayoutItemClickListener mOnGridLayoutItemListener = null;
    /**
     * False only around scrollToCell's own scrollTo, so that scroll does not move the arrow
     * through onScrolled.
     */
    private boolean mHandleOnScroll = true;
    /**
     * The border is padding around the item's root layout, through which the item's background
     * colour shows: 2 dp for the selected cell and 1 dp for the others.
     */
    private int mSelectedBorderPadding;
    private int mborderPadding;
    
    public interface GridLayoutItemClickListener {
        public abstract void onGridItemClicked(int itemPosition, boolean selectionChanged);
        public abstract void onGridItemLongClicked(int itemPosition, boolean selectionChanged);
      }

    public SingleRowGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Inflated with no parent and then added as this layout's only child.
        View v = inflate(context, R.layout.single_row_gridlayout, null);
        
         mScrollView = (CustomHorizontalScrollView) v.findViewById(R.id.scrollGridLayout);
         mScrollView.setOnScrollListner(this);
         mLinearLayout = (LinearLayout) v.findViewById(R.id.gridItemLayout);
         mArrowIndicator = (ImageView) v.findViewById(R.id.arrowImage);
         mPageControlLayout = (PageControlLayout) v.findViewById(R.id.fierysPageControlLayout);
         mPageControlLayout.SetOnPageClickListener(this);
         // Both stay hidden until a second item is added.
         mPageControlLayout.setVisibility(View.GONE);
         mArrowIndicator.setVisibility(View.INVISIBLE);
         mSelectedBorderPadding = FierysViewData.getFierysViewData().convertDpToPixel(2);
         mborderPadding = FierysViewData.getFierysViewData().convertDpToPixel(1);
         addView(v);

        
    }
    
    public void addItem(View view) {
        
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        mLinearLayout.addView(view);
        
        // One dot per item keeps dot indexes equal to item indexes.
        mPageControlLayout.AddPage();
        
        /* show the page control and arrow indicator only if there are more than one item in the grid. */
        if (size() == 2) {
            mPageControlLayout.setVisibility(View.VISIBLE);
            mArrowIndicator.setVisibility(View.VISIBLE);
        }
        
    }
    

    
    /**
     * Example: with four items and 2 selected, removing 1 selects 1, the same item. Removing 3
     * while 3 is selected leaves size 3, so 3 >= 3 and 2 is selected. Removing 2 while 2 is
     * selected keeps index 2, now the next item. Out-of-range indexes do nothing.
     */
    public void removeItem(int index) {
        if (index >= 0 && size() > index) {
            mLinearLayout.removeViewAt(index);
            // removePage adjusts the dots' own selection, and the selectItem call below then sets
            // it again.
            mPageControlLayout.removePage(index);
            // With nothing selected, nothing is selected afterwards either.
            if (size() > 0 && mSelectedIndex >= 0) {
                /* update the selected item in the grid as user is deleting the item from grid.
                 * if the deleted item is at the left side of the selected item or if the selected
                 * index is now past the last index of the grid then decrement the selected index. */
                int selectionIndex = mSelectedIndex;
                if ((index < mSelectedIndex) || (mSelectedIndex >= (size())))  {    
                    selectionIndex--;
                }
                
                selectItem(selectionIndex);
            } else {
                mSelectedIndex = -1;
            }
            
            // Any removal clears the checked cell.
            mCheckedndex = -1;
            
            /* Hide the page control and arrow indicator when there is only one item in the grid. */
            if (size() == 1) {
                mPageControlLayout.setVisibility(View.GONE);
                mArrowIndicator.setVisibility(View.INVISIBLE);
            }
        }
        
    }
    

    

    
    public void setOnGridLayoutItemListener(GridLayoutItemClickListener OnGridLayoutItemListener) {        
        mOnGridLayoutItemListener = OnGridLayoutItemListener;
    }
    
    /**
     * Scrolls so the cell's centre sits at the window centre, then puts the arrow under it.
     * Example: cell left 600, width 200, window 1080 gives 600 - 540 + 100 = 160. The context is
     * cast to Activity to read the window size. The arrow sits at the cell's screen x plus half
     * its width minus 30, so x 380 and width 200 give 450, and it moves only when that lies
     * strictly inside the window.
     */
    private void scrollToCell(int selectedItem) {
        
        Rect windowRect = new Rect();
        Activity activity = (Activity) this.getContext();
        activity.getWindowManager().getDefaultDisplay().getRectSize(windowRect);
        int windowWidth = windowRect.width();
        
        int scrollItemPos = mLinearLayout.getChildAt(selectedItem).getLeft() - (windowWidth/2) + (mLinearLayout.getChildAt(selectedItem).getWidth() /2) ;
        // Cleared so that an onScrolled call made by this scrollTo is skipped.
        mHandleOnScroll = false;
        mScrollView.scrollTo(scrollItemPos, 0);
        // Set again for a scrollTo that did not move and so made no onScrolled call.
        mHandleOnScroll = true;
        
        int[] location =new int[2];
        mLinearLayout.getChildAt(selectedItem).getLocationOnScreen(location);
        
        /*get the x position , place the arrow in middle of the element*/
        int arrowPos = location[0] + ((mLinearLayout.getChildAt(selectedItem).getWidth() / 2) - 30);
        
        if (arrowPos > 0 && arrowPos < windowWidth) {
            mArrowIndicator.animate().translationX(arrowPos);
        }
    }
    
    /**
     * Only the new cell and the previously selected cell get new borders; other cells keep theirs.
     * With no items it does nothing.
     */
    public void selectItem(final int itemIndex) {
        
        if (mLinearLayout.getChildCount() == 0) {
            return;
        }
        
        for (int i = 0; i < mLinearLayout.getChildCount(); i++) {
            View view = mLinearLayout.getChildAt(i);
            // Every item view must contain a RelativeLayout with id rootlayout, whose padding
            // forms the border.
            RelativeLayout rootLayout = (RelativeLayout) view.findViewById(R.id.rootlayout);
            if (i == itemIndex) {
                /* for selected element draw the wider border */
                view.setBackgroundColor(Color.WHITE);
                rootLayout.setPadding(mSelectedBorderPadding, mSelectedBorderPadding,  mSelectedBorderPadding, mSelectedBorderPadding);                        
            } else if(i == mSelectedIndex) {
                /* for previous selected element restore the normal border */
                view.setBackgroundColor(getResources().getColor(R.color.border));
                rootLayout.setPadding(mborderPadding, mborderPadding, mborderPadding, mborderPadding);                   
            }
            
        }
        
        // Set only after the loop, which needs the old value to restore the previous cell's
        // border.
        mSelectedIndex = itemIndex;
        
        scrollToCell(mSelectedIndex);
        mPageControlLayout.SelectPage(mSelectedIndex);
    }
    
    
    
    public int getSelectedIndex() {
        return mSelectedIndex;
    }
    
    public int getCheckedIndex() {
        return mCheckedndex;
    }
    
    /**
     * getChildAt returns null for an out-of-range index, so with nothing selected (-1)
     * getSelectedGridItem returns null.
     */
    public View getItem(int index) {
       return mLinearLayout.getChildAt(index);
    }
    
    public View getSelectedGridItem() {
        return getItem(mSelectedIndex);
    }
    
    public int size() {
        return mLinearLayout.getChildCount(); 
    }
    
    /**
     * Re-centres the selected cell and arrow, for example after the row has been laid out again.
     */
    public void layout() {
        if (mSelectedIndex >= 0) {
            scrollToCell(mSelectedIndex);
        }
    }
 
    @Override
    public void onClick(View v) {
        
        for (int i = 0; i < size(); i++) {
           
            View view =  mLinearLayout.getChildAt(i);
            
            if (view.equals(v)) {
                
                // Captured before selectItem overwrites mSelectedIndex; clicking the already
                // selected item still notifies, with selectionChanged false.
                int previousIndex = mSelectedIndex;
                selectItem(i);
                if (mOnGridLayoutItemListener != null) {
                    mOnGridLayoutItemListener.onGridItemClicked(mSelectedIndex, previousIndex != mSelectedIndex);
                }
                
                break;
            }
        }
        
    }
    
    @Override
    public boolean onLongClick(View v) {
        
        for (int i = 0; i < size(); i++) {
           
            View view =  mLinearLayout.getChildAt(i);
            
            if (view.equals(v)) {
                
                int previousIndex = mSelectedIndex;
                // The checked index is set before selection, and only a long click sets it.
                mCheckedndex = i;
                selectItem(i);
                if (mOnGridLayoutItemListener != null) {
                    mOnGridLayoutItemListener.onGridItemLongClicked(i, previousIndex != mSelectedIndex);
                }
                
                break;
            }
        }
        
        // Returning true consumes the long click, so no click follows it.
        return true;
    }

    @Override
    public void onPageClicked(int pageNum) {
        
        // Unlike onClick, a dot tap notifies the listener only when the selection actually
        // changes.
        boolean selectionChanged = (mSelectedIndex != pageNum);
        selectItem(pageNum);
        
        if (selectionChanged && mOnGridLayoutItemListener != null) {
            mOnGridLayoutItemListener.onGridItemClicked(mSelectedIndex, selectionChanged);
        }
        
    }

    @Override
    public void onScrolled(int l, int t, int oldl, int oldt) {
        
        // Skips the one call from scrollToCell's scrollTo and re-arms for user scrolls.
        if (!mHandleOnScroll) {
            mHandleOnScroll = true;
            return;
        }
        
        // Vertical-only scrolls do not move the arrow, nor does any scroll while nothing is
        // selected.
        if ((l - oldl) == 0 || mSelectedIndex < 0){
            return;
        }
        
        int[] location =new int[2];
        mLinearLayout.getChildAt(mSelectedIndex).getLocationOnScreen(location);
        
        //note: locations can be accessed only after the entire window is displayed.
        
        int arrowPos = location[0] + ((mLinearLayout.getChildAt(mSelectedIndex).getWidth() / 2) - 30);
        // Set at once rather than animated, so the arrow follows the scroll; the formula matches
        // scrollToCell, but with no window bounds check.
        mArrowIndicator.setTranslationX(arrowPos);
        
    }
   
}
