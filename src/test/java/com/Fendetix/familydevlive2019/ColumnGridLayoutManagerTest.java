/*
 * Checks how ColumnGridLayoutManager picks its span count from the RecyclerView's width. In
 * landscape it uses the count whose column width is nearest the screen width divided by the
 * fallback count passed to the constructor. In portrait, or while the view has no width yet, the
 * fallback is kept. The count is recomputed on a global layout. The mdpi qualifier makes one dp
 * one pixel, so the screen widths in the configs can be compared directly with the view widths in
 * pixels.
 */
package com.Fendetix.familydevlive2019;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Fixes the view at an exact width and a height of 400, so its width is known when the manager
     * reads it.
     */
    private static void layOut(RecyclerView recyclerView, int width) {
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, width, 400);
    }

    /**
     * Lays out first and attaches the manager afterwards, so the width is already there when the
     * count is first computed; 3 is the fallback count.
     */
    private static int spanCountForViewWidth(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        layOut(recyclerView, width);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.onAttachedToWindow(recyclerView);
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land-mdpi")
    public void landscapePicksCountNearestToScreenWidthOverFallback() {
        // target column width 800 / 3 = 266: a 1600 wide view gets 6 columns, a 700 wide one 3
        assertEquals(6, spanCountForViewWidth(1600));
        // 1600 / 266 is about 6.0 and 700 / 266 about 2.6, so the nearest counts are 6 and 3.
        assertEquals(3, spanCountForViewWidth(700));
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land-mdpi")
    public void viewNotLaidOutYetGetsItsCountAfterTheFirstLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.onAttachedToWindow(recyclerView);
        // The view has not been laid out and has width zero, so the fallback 3 holds.
        assertEquals(3, layoutManager.getSpanCount());
        layOut(recyclerView, 1600);
        // Only this global-layout callback makes the manager look at the new 1600 width, which
        // gives 6.
        recyclerView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(6, layoutManager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-port-mdpi")
    public void portraitKeepsFallback() {
        // Portrait keeps the fallback 3 even for a width that gives 6 in landscape.
        assertEquals(3, spanCountForViewWidth(1600));
    }
}
