/*
 * A GridLayoutManager that recomputes its span count from the attached RecyclerView's real width.
 * In landscape it tries counts from the requested one upward and picks the one whose column width
 * is closest to the screen width divided by the requested count; otherwise it keeps the requested
 * count. If the view has no width yet, a one-shot global layout listener repeats the calculation
 * after layout. setSpanCount keeps columnCount in step with the applied value, and each
 * recalculation starts from it.
 */
package com.Fendetix.familydevlive2019;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int columnCount;
    /**
     * A weak reference, so the manager does not keep a detached view alive. It starts empty, so
     * calculateSpanCount returns the fallback until the manager is attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    protected final class ColumnCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnCountListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        final public void onGlobalLayout() {
            // The listener removes itself first so it runs only once; before Jelly Bean the
            // removal method has a different name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(calculateSpanCount(columnCount));
        }
    }

    public ColumnGridLayoutManager(final Context context, int columnCount) {
        super(context, columnCount);
    }

    protected final int calculateSpanCount(int fallbackItems) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null)
            return fallbackItems;

        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnCountListener(recyclerView));
            return fallbackItems;
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.isLandscape(context)) {
            int width = recyclerView.getWidth();
            int columns = fallbackItems;
            // Example: screen width 1920 with a fallback of 3 gives a target of 640. With a view
            // width of 1800, 3 columns give 600 (error 40) and 4 give 450 (error 190). That is
            // worse than the previous error, so the scan stops and returns 3.
            int targetWidth = DisplayUtils.getScreenWidth(context) / fallbackItems;
            int columnError = Integer.MAX_VALUE;
            int nextError = Integer.MAX_VALUE;

            // Scan until getting too far from the column width we want
            for (int i = 0; i < 9; i++) {
                int nextColumns = fallbackItems + i;
                int nextColumnWidth = width / nextColumns;
                int nextColumnError = Math.abs(nextColumnWidth - targetWidth);

                if (nextColumnError < columnError) {
                    columns = nextColumns;
                    columnError = nextColumnError;

                } else if (nextColumnError > nextError)
                    break;

                nextError = nextColumnError;
            }

            return columns;
        }

        return fallbackItems;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        // The reference must be stored before calculating, or calculateSpanCount would find no
        // view and return the fallback.
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(calculateSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int columns) {
        super.setSpanCount(columns);
        columnCount = columns;
    }
}
