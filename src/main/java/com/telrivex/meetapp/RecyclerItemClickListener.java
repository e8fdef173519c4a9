/*
 * Turns raw touches on a RecyclerView into item click and long-click callbacks.
 * onInterceptTouchEvent records the child view under each touch and the RecyclerView, then passes
 * the event to a GestureDetector. The detector's single-tap and long-press handlers report that
 * child and its adapter position to the OnItemClickListener. Intercept always returns false, so
 * the items still receive every touch and scrolling works as usual.
 */
package com.telrivex.meetapp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Click listener used to track user clicks on Recycler view items.
 */

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private GestureDetector gestureDetector;
    private OnItemClickListener listener;

    /**
     * Set on every touch event. It is null when the touch lands outside any item, and then taps
     * and long presses report nothing.
     */
    private View childView;
    private RecyclerView recyclerView;

    /**
     *
     * Click listener interface to wrap onItemClick.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    public RecyclerItemClickListener(Context context, final OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (childView != null && listener != null)
                    listener.onItemClick(childView, recyclerView.getChildAdapterPosition(childView));
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (childView != null && listener != null)
                    listener.onItemLongClick(childView, recyclerView.getChildAdapterPosition(childView));
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Must run before gestureDetector.onTouchEvent, because the tap and long-press handlers
        // fired by that call read childView and recyclerView.
        childView = rv.findChildViewUnder(e.getX(), e.getY());
        recyclerView = rv;
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        // Do nothing
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disableIntercept) {
        // Do nothing
    }
}
