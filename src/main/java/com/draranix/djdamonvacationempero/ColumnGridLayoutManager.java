/*
 * Grid layout manager that, on large screens, adjusts the span count so each RecyclerView column
 * stays close to the width a column would have if the requested count split the full screen. The
 * count is computed on attach. If the view has no width yet, a one-shot layout listener recomputes
 * it after the first layout.
 */
package com.draranix.djdamonvacationempero;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int columns;
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    /**
     * Returns columns unchanged when no view is attached or the screen is not large.
     */
    protected final int computeSpanCount(int columns) {
        int spanCount = columns;

        RecyclerView rview = recyclerRef.get();
        if (rview != null) {
            // A width of 0 means the view is not laid out yet, so the real count is deferred to
            // SpanCountUpdater.
            if (rview.getWidth() == 0) {
                rview.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rview));
            } else if (DisplayUtils.isLargeScreen(rview.getContext())) {
                Context context = rview.getContext();
                int rviewWidth = rview.getWidth();
                int elWidth = DisplayUtils.getScreenWidth(context) / columns;
                int lastWidthDiff = Integer.MAX_VALUE;
                int previousWidthDiff = Integer.MAX_VALUE;

                // try up to 8 extra columns, stop once the difference starts growing again
                for (int i = 0; i < 9; i++) {
                    int numColumns = columns + i;
                    int computedWidth = rviewWidth / numColumns;
                    int widthDiff = Math.abs(computedWidth - elWidth);

                    if (widthDiff < lastWidthDiff) {
                        lastWidthDiff = widthDiff;
                        spanCount = numColumns;
                    } else if (widthDiff > previousWidthDiff) {
                        break;
                    }
                    previousWidthDiff = widthDiff;
                }
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView rview) {
        super.onAttachedToWindow(rview);
        recyclerRef = new WeakReference<>(rview);
        int spanCount = computeSpanCount(columns);
        setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // The reference is cleared on detach so no detached view is held or measured.
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        // columns tracks the applied count, so the next computation starts from the last span
        // count.
        columns = count;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recView) {
            recyclerView = recView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs once. Releases before JELLY_BEAN only
            // have the older method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
            int spanCount = computeSpanCount(columns);
            lm.setSpanCount(spanCount);
        }
    }
}
