/*
 * Checks that launching the app shows the introduction screen.
 */
package com.brirolor.fierygo;

import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LauncherTest extends AppTestCase {

    @Test
    public void launcherShowsTheIntroScreen() {
        assertEquals(View.VISIBLE, launch().findViewById(R.id.introductionLayout).getVisibility());
    }
}
