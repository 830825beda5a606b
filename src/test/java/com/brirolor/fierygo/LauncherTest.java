package com.brirolor.fierygo;

import android.view.View;

import com.brirolor.fierygo.fieryui.FierysActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsTheIntroScreen() {
        FierysActivity activity = Robolectric.buildActivity(FierysActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.introductionLayout).getVisibility());
    }
}
