package com.brirolor.fierygo.fieryui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * CustomHorizontalScrollView is a HorizontalScrollView with onScrolled events support.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView{

    /**
     * Stays null until a listener is set, and scroll changes are dropped while it is null.
     */
    private onScrollListner mOnScrollListner = null;

    /**
     * Constructor of the CustomHorizontalScrollView that calls super's constructor with same parameter.
     *
     * @param context Context- Activity Context
     */
    public CustomHorizontalScrollView(Context context) {
        super(context);
    }

    /**
     * Constructor of the CustomHorizontalScrollView that calls super's constructor with same parameter.
     *
     * @param context Context- Activity Context
     * @param attrs AttributeSet- Attributes of the HorizontalScrollView defined in xml.
     */
    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This method sets the onScrolListener for the scroll view.
     *
     * @param onScrolListner onScrollListner- onScrollListner instance
     */
    public void setOnScrollListner(onScrollListner onScrolListner){
        // Replaces any earlier listener; passing null stops further callbacks.
        this.mOnScrollListner = onScrolListner;
    }

    /**
     * This method is overridden method of HorizontalScrollView which gives out the onScrolled scrollView event.
     *
     * @param l int - current horizontal scroll origin
     * @param t int - current vertical scroll origin
     * @param oldl int - previous horizontal scroll origin
     * @param oldt int - previous vertical scroll origin
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Forwards the new and previous scroll origins unchanged, in the same order
        // onScrollChanged receives them.
        if(this.mOnScrollListner != null){
            this.mOnScrollListner.onScrolled(l, t, oldl, oldt);
        }
    }

    /**
     * onScrolledListener interface definition for callbacks, to be invoked on onScrolled event.
     */
    public interface onScrollListner{
        /**
         * l and oldl are horizontal origins, t and oldt vertical, in pixels.
         */
        public void onScrolled(int l, int t, int oldl, int oldt);
    }
}
