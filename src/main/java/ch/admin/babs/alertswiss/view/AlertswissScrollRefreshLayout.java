package ch.admin.babs.alertswiss.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingParentHelper;
import androidx.core.view.ViewCompat;

public class AlertswissScrollRefreshLayout extends FrameLayout {

    private View refreshView;
    private View contentView;

    /** Is a refresh in flight */
    private boolean refreshing = false;

    /** Is the drag in progress */
    private boolean beingDragged;

    /** The current offset of the refresh view from the top */
    private float currentOffset = 0;

    /** The y position when the drag started */
    private float initialMotionY;

    /** The slop for what constitutes an intentional drag vs. just user resting their
     *  finger on the screen and letting minor jitter occur. */
    private float touchSlop;

    /** Am I in the process of animating the refresh view one way or another. */
    private boolean animating = false;

    /** The y position when the refresh animation started */
    private float animationStartOffset;

    /** What pointer is being tracked by beingDragged */
    private int activePointerId = -1;

    /** animator to position the refresh view when fully released from the user */
    private final Animation animateToRefreshPosition = new Animation() {
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // Moves from the start offset to -height / 0.4, the same distance that triggers a
            // refresh. For a 100 px refresh view the target is -250.
            currentOffset = animationStartOffset + (-refreshView.getHeight() / 0.4f - animationStartOffset) * interpolatedTime;
            updateViewPositions();
        }
    };

    /** animator to position the refresh view back to it's initial position */
    private final Animation animateToStartPosition = new Animation() {
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // Scales the start offset down to 0. For a start of -250 at interpolated time 0.5 the
            // offset is -125.
            currentOffset = animationStartOffset * (1-interpolatedTime);
            updateViewPositions();
        }
    };

    /** The listener for when a refresh is started */
    private AlertswissScrollRefreshLayout.RefreshListener listener;

    /** the interpolator for animating the y movement */
    private final DecelerateInterpolator interpolator;

    private final NestedScrollingParentHelper nestedScrollHelper = new NestedScrollingParentHelper(this);

    public AlertswissScrollRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Scaled touch slop in pixels; a downward move must exceed it before a drag starts.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        interpolator = new DecelerateInterpolator(2f);
    }

    /**
     * Animate the refresh view back to its start position.
     */
    private void animateOffsetToStart() {
        if(refreshView != null) {
            // animating is cleared only by the next ACTION_DOWN, not when the animation ends.
            // Until then both touch handlers ignore every other event.
            animating = true;
            animationStartOffset = currentOffset;
            animateToStartPosition.reset();
            animateToStartPosition.setDuration(200);
            animateToStartPosition.setInterpolator(interpolator);
            // Cleared first so a running animation stops writing currentOffset before the new one
            // takes over.
            refreshView.clearAnimation();
            refreshView.startAnimation(animateToStartPosition);
        }
    }

    /**
     * Animate the refresh view to its refresh position.
     */
    private void animateOffsetToRefreshPosition() {
        if(refreshView != null) {
            animating = true;
            animationStartOffset = currentOffset;
            animateToRefreshPosition.reset();
            animateToRefreshPosition.setDuration(200);
            animateToRefreshPosition.setInterpolator(interpolator);
            refreshView.clearAnimation();
            refreshView.startAnimation(animateToRefreshPosition);
        }
    }

    /**
     * This is called when the user is finished dragging
     * @param yDiff the offset change since the last position
     */
    private void onPullRelease(float yDiff) {
        moveSpinner(yDiff);
        if (refreshing) {
            animateOffsetToRefreshPosition();
        } else {
            animateOffsetToStart();
        }
    }

    /**
     * return the current Y position of the active touch event
     * @param ev MotionEvent.ACTION_MOVE
     * @param pointerId active pointer id
     * @return current Y position (float), or -1 if the pointer is not found
     */
    private float getMotionEventY(MotionEvent ev, int pointerId) {
        // A negative result ends in -1, the marker both callers test for.
        int pointerIndex = MotionEventCompat.findPointerIndex(ev, pointerId);
        if (pointerIndex < 0) {
            return -1;
        }
        return MotionEventCompat.getY(ev, pointerIndex);
    }

    /**
     * Update refresh view state and notify the refresh listener
     * @param yDiff Difference between Y start and current positions
     */
    private void moveSpinner(float yDiff) {
        currentOffset += yDiff;
        // Offsets are negative while pulling down. With a 100 px refresh view, a refresh fires
        // once the pull passes 250 px. It fires only once while refreshing is true.
        if(-currentOffset > (refreshView.getHeight() / 0.4f)) {
            // Start a refresh once the view has been pulled far enough.
            if(!refreshing) {
                notifyRefresh();
            }
        }
        updateViewPositions();
    }

    /**
     * Notify the refresh listener that a refresh has started.
     */
    private void notifyRefresh() {
        refreshing = true;
        if(listener != null) {
            listener.onRefresh();
        }
    }

    /**
     * Update the refresh and content positions based on the current offset
     */
    private void updateViewPositions() {

        //how far you have pulled; beyond 1 the movement is damped
        float originalDragPercent = currentOffset / -refreshView.getHeight() * 0.4f;

        // For a 100 px view, an offset of -250 gives percent 1.0 and an offset of -500 gives 2.0.
        // 2.0 is damped to about 1.41.
        float extraMove = originalDragPercent > 1f ? (float) Math.sqrt(originalDragPercent) : originalDragPercent;

        // An offset of -500 on a 100 px view gives top -141. An offset of -100 gives -40.
        int top = Math.round( -extraMove * refreshView.getHeight());

        // Clamped at -height, so the refresh view never moves below fully shown (margin 0) while
        // the content keeps following top.
        int t = Math.round(Math.max(top, -refreshView.getHeight()));

        FrameLayout.LayoutParams refreshLayout = (FrameLayout.LayoutParams) refreshView.getLayoutParams();
        refreshLayout.setMargins(0, -refreshView.getHeight() - t, 0 ,0);
        refreshView.setLayoutParams(refreshLayout);

        FrameLayout.LayoutParams contentLayout = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        contentLayout.setMargins(0, -Math.round(top), 0, 0);
        contentView.setLayoutParams(contentLayout);

        // A positive offset comes from dragging above the start. It is reset so later moves start
        // from 0 again, though this frame was already laid out with it.
        if(t > 0) {
            currentOffset = 0;
        }
    }

    /**
     * Moves the refresh view back to its refresh position while a refresh is running.
     */
    public void ensureRefreshPosition() {
        if(refreshing) {
            animateOffsetToRefreshPosition();
        }
    }

    @Override
    public int getNestedScrollAxes() {
        return nestedScrollHelper.getNestedScrollAxes();
    }

    public boolean canChildScrollUp() {
        return ViewCompat.canScrollVertically(contentView, -1);
    }

    /**
     * Starts animating the refresh view to its refresh position.
     */
    public void requestRefreshAnimation() {
        // Posted rather than run directly. animateOffsetToRefreshPosition does nothing while
        // refreshView is null, which it is until the first onLayout.
        post(new Runnable() {
            @Override
            public void run() {
                animateOffsetToRefreshPosition();
            }
        });
    }

    /**
     * Set the listener which will be notified when a refresh is requested
     * @param listener a refresh listener
     */
    public void setListener(AlertswissScrollRefreshLayout.RefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Ends the current refresh.
     * @param refreshing when true the refresh view animates back, otherwise it is reset at once
     */
    public void setRefreshing(boolean refreshing) {
        // The flag is cleared in both branches; the argument only selects an animated or an
        // immediate reset.
        this.refreshing = false;
        if (refreshing) {
            animateOffsetToStart();
        } else {
            if (this.refreshView != null) {
                // The view stays invisible until the posted reset has moved it to offset 0, so the
                // jump is not seen.
                refreshView.setVisibility(View.INVISIBLE);
                post(new Runnable() {
                    @Override
                    public void run() {
                        refreshView.clearAnimation();
                        currentOffset = 0;
                        updateViewPositions();
                        refreshView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Children are read once: index 0 is the refresh view and index 1 the content. Later
        // layouts keep these references.
        if (refreshView == null) {
            refreshView = getChildAt(0);
            contentView = getChildAt(1);
            updateViewPositions();
        }
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        return super.onNestedFling(target, velocityX, velocityY, consumed);
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        return super.onNestedPreFling(target, velocityX, velocityY);
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(target, dx, dy, consumed);
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        nestedScrollHelper.onNestedScrollAccepted(child, target, axes);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        // Nested scrolls are refused while a refresh runs.
        return isEnabled() && !refreshing && (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onStopNestedScroll(View target) {
        nestedScrollHelper.onStopNestedScroll(target);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = MotionEventCompat.getActionMasked(ev);

        // A touch during an animation stops it where it is. currentOffset keeps the value it had
        // reached.
        if(animating && action == MotionEvent.ACTION_DOWN) {
            animating = false;
            refreshView.clearAnimation();
        }

        // Refresh touches are never intercepted while a refresh runs, or while the content can
        // still scroll up.
        if(!isEnabled() || animating || canChildScrollUp() || refreshing) {
            // the content is scrolling, disallow refresh touch
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                beingDragged = false;

                final float initialMotionY = getMotionEventY(ev, activePointerId);
                if (initialMotionY == -1) {
                    return false;
                }
                this.initialMotionY = initialMotionY;

                break;

            case MotionEvent.ACTION_MOVE:
                if (activePointerId == -1) {
                    Log.e("AlertswissScrollRefresh", "Got ACTION_MOVE event but don't have an active pointer id.");
                    return false;
                }

                final float y = getMotionEventY(ev, activePointerId);
                if (y == -1) {
                    return false;
                }

                final float yDiff = y - this.initialMotionY;
                // Only a downward move past the slop starts a drag; upward moves never do.
                if (yDiff > touchSlop && !beingDragged) {
                    beingDragged = true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                activePointerId = -1;
                break;
        }

        // Once true, the following events of this gesture go to onTouchEvent.
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = MotionEventCompat.getActionMasked(event);

        if(animating && action == MotionEvent.ACTION_DOWN) {
            animating = false;
            refreshView.clearAnimation();
        }

        // Unlike onInterceptTouchEvent, this does not check refreshing.
        if(!isEnabled() || animating || canChildScrollUp()) {
            // the content is scrolling, disallow refresh touch
            return false;
        }

        switch (action) {

            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = MotionEventCompat.findPointerIndex(event, activePointerId);
                if (pointerIndex < 0) {
                    Log.e("AlertswissScrollRefresh", "Got ACTION_MOVE event but have an invalid active pointer id.");
                    return false;
                }

                final float y = MotionEventCompat.getY(event, pointerIndex);
                final float yDiff = y - this.initialMotionY;
                // The reference y is advanced on every move, so each yDiff is the step since the
                // last event, not since the press.
                this.initialMotionY = y;

                if (beingDragged) {
                    // Negated so that pulling down makes currentOffset more negative.
                    moveSpinner(-yDiff);
                }
                break;
            }

            case MotionEvent.ACTION_DOWN:
                activePointerId = MotionEventCompat.getPointerId(event, 0);
                beingDragged = false;
                break;

            case MotionEvent.ACTION_UP: {
                final int pointerIndex = MotionEventCompat.findPointerIndex(event, activePointerId);
                if (pointerIndex < 0) {
                    Log.e("AlertswissScrollRefresh", "Got ACTION_UP event but don't have an active pointer id.");
                    return false;
                }

                float yDiff = MotionEventCompat.getY(event, pointerIndex) - initialMotionY;
                beingDragged = false;
                // The final step can itself trigger the refresh. onPullRelease then chooses the
                // refresh position instead of the start.
                onPullRelease(-yDiff);
                this.activePointerId = -1;
                return false;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = MotionEventCompat.getActionIndex(event);
                if (index < 0) {
                    Log.e("AlertswissScrollRefresh", "Got ACTION_POINTER_DOWN event but have an invalid action index.");
                    return false;
                }
                // The newest pointer becomes the tracked one, and the next step is measured from
                // where it touched down.
                this.activePointerId = MotionEventCompat.getPointerId(event, index);
                this.initialMotionY = MotionEventCompat.getY(event, index);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // When the tracked pointer lifts, another pointer still down takes over.
                final int index = MotionEventCompat.getActionIndex(event);
                if (MotionEventCompat.getPointerId(event, index) == activePointerId) {
                    final int newIndex = index == 0 ? 1 : 0;
                    this.activePointerId = MotionEventCompat.getPointerId(event, newIndex);
                    this.initialMotionY = MotionEventCompat.getY(event, newIndex);
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag is released where it is, like a lift.
                beingDragged = false;
                onPullRelease(0);
                this.activePointerId = -1;
                return false;
        }

        return true;
    }

    /**
     * Listener notified when the user pulls the layout far enough to start a refresh
     */
    public interface RefreshListener {
        /**
         * Called when the layout is refreshed by the user
         */
        void onRefresh();
    }
}
