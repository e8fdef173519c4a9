// Stand-in for RecyclerView FastScroll (a list scroll bar library): a vertical bar whose handle
// follows its RecyclerView; touching or dragging it scrolls the list to the matching row.
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class FastScroller extends View {
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleHeight;
    private RecyclerView recyclerView;
    /** Where the handle's top sits, from 0 (list at its start) to 1 (list at its end). */
    private float handleFraction;

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleHeight = 48 * context.getResources().getDisplayMetrics().density;
        handlePaint.setColor(Color.GRAY);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView list, int dx, int dy) {
                int scrollable = list.computeVerticalScrollRange() - list.computeVerticalScrollExtent();
                handleFraction = scrollable > 0
                        ? list.computeVerticalScrollOffset() / (float) scrollable : 0f;
                invalidate();
            }
        });
    }

    /** The colour of the handle shown on the bar. */
    public void setBubbleColor(int color) {
        // Here this colours the handle. In the library it colours the bubble beside the handle,
        // and setHandleColor colours the handle.
        handlePaint.setColor(color);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (recyclerView == null || recyclerView.getAdapter() == null
                || (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE)) {
            return super.onTouchEvent(event);
        }
        int count = recyclerView.getAdapter().getItemCount();
        if (count == 0) {
            return true;
        }
        float fraction = Math.max(0f, Math.min(1f, event.getY() / Math.max(1, getHeight())));
        int position = Math.min(count - 1, (int) (fraction * count));
        recyclerView.scrollToPosition(position);
        handleFraction = fraction;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only a handle is drawn here. The library also shows a bubble with a section title when
        // the adapter gives one.
        if (recyclerView == null || !recyclerView.canScrollVertically(1)
                && !recyclerView.canScrollVertically(-1)) {
            return;
        }
        float top = handleFraction * Math.max(0f, getHeight() - handleHeight);
        float radius = getWidth() / 2f;
        canvas.drawRoundRect(new RectF(0, top, getWidth(), top + handleHeight), radius, radius,
                handlePaint);
    }
}
