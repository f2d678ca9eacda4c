/*
 * Touch listener that sends each event to a GestureDetector. The detector is created on the first
 * touch from the touched view's context. Subclasses override the two empty swipe methods to react.
 */
package br.com.brilabex.qualitor.helpers;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

// Calls onSwipeLeft/onSwipeRight on a horizontal fling over the view
public class OnSwipeTouchListener implements View.OnTouchListener {

	/**
	 * Minimum horizontal travel in pixels and minimum horizontal fling speed, in the detector's
	 * pixels per second, for a swipe to count.
	 */
	private static final int SWIPE_THRESHOLD = 100;
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;

	private GestureDetector gestureDetector = null;

	public OnSwipeTouchListener() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(v.getContext(), new GestureListener());
		}
		boolean handled = gestureDetector.onTouchEvent(event);
		// A ScrollView must keep its own touches to scroll; other views (rows) keep the gesture to see the fling
		if (v instanceof ScrollView) return false;
		return handled;
	}

	public void onSwipeLeft() {
	}

	public void onSwipeRight() {
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Claiming the down event makes the detector follow the gesture to its end, which it
			// needs in order to report a fling.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The starting event can be null when the down event was not seen, so such a fling is
			// ignored.
			if (e1 == null || e2 == null) return false;
			float diffX = e2.getX() - e1.getX();
			float diffY = e2.getY() - e1.getY();
			// The move must be more horizontal than vertical and pass both thresholds. For
			// example, 150 px right, 20 px down at 500 px/s calls onSwipeRight, while 80 px at any
			// speed is ignored.
			if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_THRESHOLD
					&& Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
				if (diffX > 0) {
					onSwipeRight();
				} else {
					onSwipeLeft();
				}
				return true;
			}
			return false;
		}
	}
}
