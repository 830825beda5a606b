/*
 * A Button whose three constructors each apply the Roboto regular font from the app's assets.
 */
package com.brirolor.fierygo.fieryui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class Button_Roboto extends Button {

    public Button_Roboto(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createFont();
    }

    public Button_Roboto(Context context, AttributeSet attrs) {
        super(context, attrs);
        createFont();
    }

    public Button_Roboto(Context context) {
        super(context);
        createFont();
    }

    public void createFont()
    {
        // Each call loads the asset afresh, so every button builds its own Typeface; the file must
        // exist under this exact asset name.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(),"Roboto-Regular.ttf");
        setTypeface(tf);
    }
}
