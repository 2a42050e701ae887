/*
 * Checks how the column grid layout manager picks its span count. The helper puts a RecyclerView
 * into a 1000-by-1000 pixel content view of a Robolectric activity, runs the main looper and
 * returns the resulting span count. The qualifiers set the screen width and size class at mdpi,
 * where one dp is one pixel. On large screens the count follows from view width over a column
 * width of screen width / 3. Normal screens keep the 3 given to the constructor.
 */
package com.mirenix.salimbahananjuz30;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private static int spanCountInThousandPixelView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        // The 3 is the span count that normal screens keep, and the divisor of screen width on
        // large ones.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(parent, new ViewGroup.LayoutParams(1000, 1000));
        // Idling lets the queued layout pass run, so the span count is read after the view has
        // been sized.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w600dp-h1000dp-large-mdpi")
    public void largeScreenWorksOutSpanCountFromViewWidth() {
        // A 600-px screen at 3 columns gives 200-px columns: 1000 px / 5 columns
        assertEquals(5, spanCountInThousandPixelView());
    }

    @Test
    @Config(qualifiers = "w2000dp-h1000dp-large-mdpi")
    public void largeScreenViewNarrowerThanScreenGetsFewerColumns() {
        // A 2000-px screen at 3 columns gives 666-px columns: 1000 px / 2 columns
        assertEquals(2, spanCountInThousandPixelView());
    }

    /**
     * Same width as the first test but a normal size class, so only the size class explains the
     * different result.
     */
    @Test
    @Config(qualifiers = "w600dp-h1000dp-normal-mdpi")
    public void normalScreenKeepsGivenSpanCount() {
        assertEquals(3, spanCountInThousandPixelView());
    }
}
