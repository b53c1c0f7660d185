package com.velnovex.LaurenDaigleSongOffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} which dynamically chooses its column count by the size of the
 * RecyclerView.<br />
 * Passes the spanCount, as it was set via {@link #setSpanCount(int)}, and gives this span count as
 * minimum span count for the calculation process.<br />
 * Only on tablets, the span count is dynamically calculated, phones can stick with the span count
 * which was set before.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The reference is weak so the manager does not keep a detached RecyclerView alive. It is
     * cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * For a given RecyclerView, its span count is calculated. {@code minSpanCount} is taken as
     * initial reference count, so that always a span count equal to or greater than
     * {@code minSpanCount} is used.<br />
     * In the worst case, {@code minSpanCount} is returned by this method, i.e. if the RecyclerView
     * is not available, has not been laid out yet or the device is no tablet.
     * <p>
     * If the RecyclerView has not been laid out yet, a listener is registered which calculates
     * and sets the span count after the layout.
     *
     * @param minSpanCount the minimum span count to be returned at all, also used as reference span
     *                     count
     * @return the new calculated span count
     */
    protected final int calculateSpanCount(final int minSpanCount) {
        int result = minSpanCount;
        final RecyclerView rv = recyclerRef.get();

        if (rv != null) {
            // A width of 0 means the view has not been laid out yet. The minimum is returned for
            // now, and the listener recalculates after layout.
            if (rv.getWidth() == 0) {
                rv.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnSpanListener(rv));
            } else {
                final Context context = rv.getContext();

                if (ScreenUtils.isTablet(context)) {
                    final int rvWidth = rv.getWidth();
                    final int screenWidth = ScreenUtils.getScreenWidth(context);
                    // The target column width is the screen width split into minSpanCount columns,
                    // so minSpanCount must be at least 1. For example, a 1200 px screen with a
                    // minimum of 2 gives a target of 600. A 1000 px RecyclerView then gives 500
                    // (diff 100) at 2 columns and 333 (diff 267) at 3, so the loop stops and the
                    // result is 2.
                    final int screenFractionWidth = screenWidth / minSpanCount;

                    int rvFractionWidth, columnsDiff;
                    int bestDistance = Integer.MAX_VALUE;
                    int previousDistance = Integer.MAX_VALUE;

                    // At most nine candidates are tried, from minSpanCount to minSpanCount + 8.
                    for (int i = 0; i < 9; ++i) {
                        final int nextSpanCount = minSpanCount + i;
                        rvFractionWidth = rvWidth / nextSpanCount;

                        columnsDiff = Math.abs(rvFractionWidth - screenFractionWidth);

                        if (columnsDiff < bestDistance) {
                            result = nextSpanCount;

                            bestDistance = columnsDiff;
                        } else {
                            // Der Abstand wächst wieder, es folgen keine besseren Spaltenanzahlen mehr.
                            if (columnsDiff > previousDistance) {
                                break;
                            }
                        }

                        previousDistance = columnsDiff;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerRef = new WeakReference<>(view);

        // setSpanCount stores the result back into spanCount, so it becomes the minimum for the
        // next calculation.
        setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * A {@link ViewTreeObserver.OnGlobalLayoutListener} which automatically calculates and sets the
     * span count, if it is attached to the given RecyclerView's ViewTreeObserver.
     */
    protected final class ColumnSpanListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnSpanListener(RecyclerView recycler) {
            this.recyclerView = recycler;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener is removed first so it runs only once. The older method name is needed
            // below API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
