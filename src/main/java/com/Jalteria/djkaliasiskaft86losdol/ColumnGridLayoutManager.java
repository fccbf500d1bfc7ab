/*
 * A GridLayoutManager that recomputes its span count when attached to a RecyclerView, picking the
 * column count from the view's width. If the view has not been measured yet, it keeps the given
 * count and registers a one-time global layout listener that recalculates once layout gives the
 * view a width. The view is held only weakly and cleared on detach, and setSpanCount keeps
 * columnCount in step, so each recalculation starts from the current span count.
 */
package com.Jalteria.djkaliasiskaft86losdol;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the manager does not keep a detached view alive; while it is empty,
     * calculateSpanCount returns the fallback.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);
    /**
     * Last value passed to setSpanCount, used as the fallback and the starting count of each
     * recalculation.
     */
    protected int columnCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * Returns the fallback when no view is attached, when the view has no width yet, or when
     * adaptive columns are off; fallbackColumnCount must be above 0, since it divides the screen
     * width.
     */
    protected final int calculateSpanCount(int fallbackColumnCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return fallbackColumnCount;
        }
        // A width of 0 means no layout yet; the listener calls back here after layout.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return fallbackColumnCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isAdaptiveColumns(context)) {
            // Tries up to nine span counts and keeps the one whose column width is closest
            // to the desired width, stopping as soon as the difference grows again.
            int recyclerViewWidth = recyclerView.getWidth();
            int physicalDisplayWidth = ScreenUtils.getScreenWidth(context);
            // Example: screen 1080 and fallback 3 give 360. With a view 1600 wide, 3 spans differ
            // by 173, 4 by 40, 5 by 40 (an equal difference keeps 4 and goes on), and 6 by 94,
            // which is larger, so 4 is returned.
            int desiredColumnWidth = physicalDisplayWidth / fallbackColumnCount;
            int spanCount = fallbackColumnCount;
            int minDifference = Integer.MAX_VALUE;
            int spanCountAtMinimum = spanCount;
            for (int endSpanCount = spanCount + 9; spanCount < endSpanCount; ++spanCount) {
                int difference =
                        Math.abs((recyclerViewWidth / spanCount - desiredColumnWidth));
                if (difference < minDifference) {
                    minDifference = difference;
                    spanCountAtMinimum = spanCount;
                } else if (difference > minDifference) {
                    return spanCountAtMinimum;
                }
            }
            return spanCountAtMinimum;
        }
        return fallbackColumnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(calculateSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        columnCount = spanCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Removes itself before recalculating, so it runs only once; before Jelly Bean only
            // the deprecated removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(
                    calculateSpanCount(columnCount));
        }
    }
}
