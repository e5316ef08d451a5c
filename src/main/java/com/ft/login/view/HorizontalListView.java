/*
 * Builds a fresh view for each adapter item whenever the data changes, with no recycling, measures
 * the views side by side and lays them out left to right. Scrolling uses the view's own scrollX,
 * clamped between 0 and the content width minus the view width. Drags go through a
 * GestureDetector, and flings go through an OverScroller that computeScroll advances. The data
 * observer and setAdapter only set mDataChanged and request a layout; the rebuild happens in the
 * next onMeasure or onLayout.
 */
package com.ft.login.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * A list that lays its adapter's items out left to right and scrolls sideways. It builds one view
 * per item and keeps them until the data changes, so it suits short lists such as the picked
 * feedback images.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Starts true so the first measure builds the children; the observer and setAdapter set it
     * again, and only rebuildChildren clears it.
     */
    private boolean mDataChanged = true;
    /** Total width of all items plus padding. */
    private int mContentWidth;

    private final OverScroller mScroller;
    private final GestureDetector mGesture;
    private final int mTouchSlop;
    /**
     * The X of the last ACTION_DOWN seen in onInterceptTouchEvent, compared with later moves to
     * detect a sideways drag.
     */
    private float mDownX;
    private boolean mDragging;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            // Unlike onChanged, an invalidated data set also resets the scroll to the start.
            scrollTo(0, 0);
            requestLayout();
            invalidate();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScroller = new OverScroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling so that a touch catches the list where it is.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the old position minus the new one, so moving the finger left gives
                // a positive value and scrolls toward later items.
                scrollTo(clamp(getScrollX() + (int) distanceX), 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated because a leftward fling (negative velocity) must
                // increase scrollX; the range runs from 0 to maxScrollX, with the vertical range
                // fixed at 0.
                mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, maxScrollX(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        mDataChanged = true;
        scrollTo(0, 0);
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls so that the item at position starts at the left edge, as far as the content allows.
     */
    @Override
    public void setSelection(int position) {
        if (position < 0 || position >= getChildCount()) return;
        // For example, a child with left 300 and padding 16, in content 900 wide shown in a
        // 400-wide view, gives a target of 284, inside 0..500, so scrollX becomes 284.
        scrollTo(clamp(getChildAt(position).getLeft() - getPaddingLeft()), 0);
    }

    private void rebuildChildren() {
        removeAllViewsInLayout();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                // convertView is always null, so the adapter makes a new view for every item on
                // each rebuild.
                View child = mAdapter.getView(i, null, this);
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                if (lp == null) {
                    lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, -1, lp, true);
            }
        }
        mDataChanged = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mDataChanged) {
            rebuildChildren();
        }
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int contentWidth = getPaddingLeft() + getPaddingRight();
        int maxChildHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // A fixed width is used as it is, while WRAP_CONTENT and MATCH_PARENT both become
            // UNSPECIFIED, so the item takes its natural width.
            int childWidthSpec = lp.width >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, verticalPadding, lp.height);
            child.measure(childWidthSpec, childHeightSpec);
            contentWidth += child.getMeasuredWidth();
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }
        mContentWidth = contentWidth;
        // For example, three 120 px items with 8 px padding on each side give mContentWidth 376;
        // under an exact 300 px spec the view is 300 wide and can scroll 76 px.
        int width = resolveSize(contentWidth, widthMeasureSpec);
        int height = resolveSize(maxChildHeight + verticalPadding, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mDataChanged) {
            // Data changed after measuring: measure again with the new items first.
            measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            // Children sit at fixed positions in content coordinates, and scrollX shifts them on
            // screen.
            child.layout(left, top, left + w, top + child.getMeasuredHeight());
            left += w;
        }
        // Items may have been removed, so keep the scroll inside the new content.
        scrollTo(clamp(getScrollX()), 0);
    }

    private int maxScrollX() {
        return Math.max(0, mContentWidth - getWidth());
    }

    private int clamp(int x) {
        return Math.max(0, Math.min(x, maxScrollX()));
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // Clamped again in case the content shrank after the fling started.
            scrollTo(clamp(mScroller.getCurrX()), 0);
            postInvalidateOnAnimation();
        }
    }

    /**
     * Taps go to the items (e.g. their delete buttons); the list takes the touch only once it is
     * dragged sideways past the touch slop.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDragging = false;
                mGesture.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                    // Once dragging starts, the parent is asked not to take the rest of the
                    // gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        // Returning true on a MOVE hands the rest of the gesture to onTouchEvent, and the children
        // get ACTION_CANCEL.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch on empty space sends DOWN straight here, and onDown returns true so the list
        // keeps receiving the gesture.
        return mGesture.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
