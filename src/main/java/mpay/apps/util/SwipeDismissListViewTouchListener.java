/*
 * Follows one touch gesture at a time over a ListView. ACTION_DOWN finds the row under the finger
 * and starts a VelocityTracker. ACTION_MOVE becomes a swipe once the sideways travel passes the
 * touch slop, and then moves and fades the row. ACTION_UP or ACTION_CANCEL chooses between
 * dismissing and restoring the row, then clears the gesture state. The paused flag is shared with
 * the scroll listener, so pausing only happens when that listener is set on the same list.
 */
package mpay.apps.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the user swipe a ListView row sideways to remove it. A row dragged past half its width, or
 * flung sideways, slides out and the callback gets its position; otherwise it slides back.
 * Swiping is paused while the list scrolls (makeScrollListener).
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface OnDismissCallback {
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final OnDismissCallback callback;
    private final int slop;
    private final int minFlingVelocity;
    private final long animationTime;

    private float downX;
    private boolean swiping;
    private boolean paused;
    private int downPosition = ListView.INVALID_POSITION;
    private View downView;
    private VelocityTracker velocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, OnDismissCallback callback) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        this.slop = vc.getScaledTouchSlop();
        // The system minimum fling speed, in pixels per second, is multiplied by 16, so only a
        // clearly fast sideways flick counts as a dismiss.
        this.minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        this.animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callback = callback;
    }

    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paused only while the user drags the list to scroll; a fling or the idle state
                // clears the flag. A gesture already under way still reaches its ACTION_UP
                // handling, because that branch does not check paused.
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (paused) {
                    return false;
                }
                // The hit test uses coordinates relative to the list, while downX is kept in
                // screen coordinates to match getRawX in the later events.
                downView = childAt((int) event.getX(), (int) event.getY());
                if (downView != null) {
                    downX = event.getRawX();
                    downPosition = listView.getPositionForView(downView);
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                // The down event is never consumed, so the list still receives it and can scroll
                // or handle a click.
                return false;

            case MotionEvent.ACTION_MOVE:
                if (velocityTracker == null || paused) {
                    return false;
                }
                velocityTracker.addMovement(event);
                float dx = event.getRawX() - downX;
                // Once past the slop, the list is told not to intercept and is sent a copy of this
                // event as ACTION_CANCEL. That ends any press or scroll the list had begun for
                // this touch.
                if (Math.abs(dx) > slop) {
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(dx);
                    // The row fades with distance: on a 400-pixel-wide list a 100-pixel drag gives
                    // alpha 0.75, and a drag of the full width or more gives 0.
                    downView.setAlpha(Math.max(0f, 1f - Math.abs(dx) / listView.getWidth()));
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker == null) {
                    return false;
                }
                boolean dismiss = false;
                boolean right = false;
                // A cancel never dismisses; it only slides the row back.
                if (swiping && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    float deltaX = event.getRawX() - downX;
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = velocityTracker.getXVelocity();
                    // A drag past half the list width dismisses in the direction of the drag; on a
                    // 400-pixel list that means more than 200 pixels. Otherwise a fling counts
                    // only if it is fast enough, more sideways than vertical, and in the same
                    // direction as the drag, so flicking back toward the start does not dismiss.
                    if (Math.abs(deltaX) > listView.getWidth() / 2) {
                        dismiss = true;
                        right = deltaX > 0;
                    } else if (Math.abs(velocityX) >= minFlingVelocity
                            && Math.abs(velocityX) > Math.abs(velocityTracker.getYVelocity())
                            && (velocityX > 0) == (deltaX > 0)) {
                        dismiss = true;
                        right = velocityX > 0;
                    }
                }
                // Copied into finals so the end action still has this gesture's row and position
                // after the fields are reset below.
                final View row = downView;
                final int position = downPosition;
                if (dismiss && position != ListView.INVALID_POSITION) {
                    row.animate().translationX(right ? listView.getWidth() : -listView.getWidth()).alpha(0)
                            .setDuration(animationTime).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // The row is put back at rest before the callback runs, since the
                            // ListView may reuse this row view for another item after the removal.
                            row.setTranslationX(0);
                            row.setAlpha(1f);
                            callback.onDismiss(listView, new int[]{position});
                        }
                    });
                } else if (row != null) {
                    row.animate().translationX(0).alpha(1f).setDuration(animationTime);
                }
                // Resetting here ends the gesture. MOVE or UP events that arrive without a new
                // DOWN find velocityTracker null and are ignored.
                velocityTracker.recycle();
                velocityTracker = null;
                downView = null;
                downPosition = ListView.INVALID_POSITION;
                boolean wasSwiping = swiping;
                swiping = false;
                return wasSwiping;
        }
        return false;
    }

    /**
     * Returns the first visible child whose hit rectangle, in list coordinates, contains the
     * point, or null when no child does.
     */
    private View childAt(int x, int y) {
        Rect rect = new Rect();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }
}
