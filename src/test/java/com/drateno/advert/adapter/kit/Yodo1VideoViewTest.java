/*
 * Checks that Yodo1VideoView, given EXACTLY specs of 300 by 900, measures to exactly that size
 * instead of reshaping it to an aspect ratio.
 */
package com.drateno.advert.adapter.kit;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Yodo1VideoViewTest {
    @Test
    public void takesTheOfferedSizeWithoutAspectCorrection() {
        Yodo1VideoView view = new Yodo1VideoView(RuntimeEnvironment.getApplication());
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(900, MeasureSpec.EXACTLY));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(900, view.getMeasuredHeight());
    }
}
