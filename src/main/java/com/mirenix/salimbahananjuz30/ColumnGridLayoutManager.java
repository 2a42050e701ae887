/*
 * Adapts a grid's span count on large screens so that each column's width stays near the screen
 * width divided by the current count. When the manager is attached to a RecyclerView it keeps a
 * weak reference to it and recomputes the count at once. If the view has no width yet, it defers
 * the work to a one-shot global layout listener. Every span count set through setSpanCount is also
 * kept in columnCount, and the next recomputation starts from that value.
 */
package com.mirenix.salimbahananjuz30;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the manager does not hold a detached view. While it is empty, computeSpanCount
     * returns the requested count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    /**
     * Mirrors the last value passed to setSpanCount. Both the attach path and the layout listener
     * feed it back into computeSpanCount.
     */
    protected int columnCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * Returns the given count unchanged when no view is attached, when the view has zero width, or
     * when the screen is not large. Example: with count 2, a screen width of 1200 and a view width
     * of 1000, the reference is 600. i=1 gives 1000 (diff 400), i=2 gives 500 (diff 100), and i=3
     * gives 333 (diff 267, a rise), so the method returns 2.
     */
    protected final int computeSpanCount(int columnCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return columnCount;
        }

        // recycler view not laid out yet
        if (recyclerView.getWidth() == 0) {
            // Returns the unchanged count for now, and the listener calls this method again after
            // layout. If the width is still 0 at that point, another listener is added.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnLayoutListener(recyclerView));

            // wait for the layout pass
            return columnCount;
        }

        Context context = recyclerView.getContext();

        // pick the column count whose column width is closest to the reference width
        if (DisplayUtils.isLargeScreen(context)) {
            int maxColumns = columnCount + 9;
            int referenceColWidth = DisplayUtils.getScreenWidth(context) / columnCount;
            int closestColumnCount = columnCount;
            int closestWidthDiff = Integer.MAX_VALUE;
            int previousWidthDiff = closestWidthDiff;
            int recyclerViewWidth = recyclerView.getWidth();
            // Tries counts from 1 up to columnCount + 8 and returns as soon as the difference
            // grows.
            for (int i = 1; i < maxColumns; i++) {
                int estColWidth = recyclerViewWidth / i;
                int widthDiff = Math.abs(estColWidth - referenceColWidth);
                if (widthDiff < closestWidthDiff) {
                    closestColumnCount = i;
                    closestWidthDiff = widthDiff;
                } else if (widthDiff > previousWidthDiff) {
                    return closestColumnCount;
                }

                previousWidthDiff = widthDiff;
            }

            return closestColumnCount;
        }

        return columnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        // The view reference must be stored before the count is computed, or computeSpanCount
        // would see no view.
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.columnCount = spanCount;
    }

    /**
     * Removes itself on the first layout callback, so it recomputes only once per registration.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16, so older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Applies the count computed from this manager's columnCount to whatever grid manager
            // the view holds now.
            GridLayoutManager layoutManager = (GridLayoutManager)this.recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
