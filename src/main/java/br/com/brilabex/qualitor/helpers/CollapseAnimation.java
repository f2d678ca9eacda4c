/*
 * Slides a layout horizontally or vertically for 400 ms with accelerate-decelerate easing, and the
 * animation starts as soon as it is constructed. The constructor first clears the layout's left
 * and right margins, then attaches itself as its own listener, whose callbacks do nothing.
 */
package br.com.brilabex.qualitor.helpers;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class CollapseAnimation extends TranslateAnimation implements Animation.AnimationListener{

	private LinearLayout mainLayout;
	int                  panelWidth;

	public CollapseAnimation (LinearLayout mainLayout, int panelWidth, int fromXType, float fromXValue, int toXType, float toXValue, int fromYType, float fromYValue, int toYType, float toYValue) {

		super (fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);

		this.mainLayout = mainLayout;
		this.panelWidth = panelWidth;

		setDuration (400);
		// With fill-after off, the view returns to its laid-out position once the slide ends.
		setFillAfter(false);
		setInterpolator(new AccelerateDecelerateInterpolator());
		setAnimationListener(this);

		// The cast requires the layout to sit inside a FrameLayout; any other parent's
		// LayoutParams throws ClassCastException.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.mainLayout.getLayoutParams();
		layoutParams.rightMargin = 0;
		layoutParams.leftMargin = 0;
		this.mainLayout.setLayoutParams(layoutParams);
		this.mainLayout.requestLayout();

		// Construction alone runs the animation, so no separate start call is needed.
		this.mainLayout.startAnimation (this);

	}

	@Override
	public void onAnimationEnd (Animation arg0) {

	}

	@Override
	public void onAnimationRepeat (Animation arg0) {

	}

	@Override
	public void onAnimationStart (Animation arg0) {

	}


}
