/*
 * Horizontal slide for a LinearLayout inside a FrameLayout; building the object starts it on that
 * layout at once (400 ms, accelerate-decelerate). Fill-after is off, so the moved drawing is
 * dropped at the end. onAnimationEnd instead sets a margin equal to the given amount on the left
 * or right side, with matching gravity, and restores the width captured at construction, making
 * the shift part of the layout.
 */
package br.com.brilabex.qualitor.helpers;

import android.view.Gravity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ExpandAnimation extends TranslateAnimation
        implements Animation.AnimationListener {
    private LinearLayout mainLayout;
    /**
     * Margin applied on the chosen side when the animation ends.
     */
    int 	panelWidth;
    /**
     * Width read when the animation is built, reassigned to the layout params at the end.
     */
    int		originalWidth;
    boolean rightSide = false;

    /**
     * This form always targets the left side.
     */
    public ExpandAnimation(LinearLayout offsetBoxBakLayout,
                           int tansladeAmt, int fromXType, float fromXValue,
                           int toXType, float toXValue, int fromYType,
                           float fromYValue, int toYType, float toYValue) {
        super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue,
                toYType, toYValue);
        mainLayout = offsetBoxBakLayout;
        originalWidth = mainLayout.getWidth();
        panelWidth = tansladeAmt;
        setDuration(400);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
        setAnimationListener(this);
        mainLayout.startAnimation(this);
        rightSide = false;
    }

    public ExpandAnimation(LinearLayout offsetBoxBakLayout,
                           int tansladeAmt, int fromXType, float fromXValue,
                           int toXType, float toXValue, int fromYType,
                           float fromYValue, int toYType, float toYValue, boolean rightSide) {
        super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue,
                toYType, toYValue);
        mainLayout = offsetBoxBakLayout;
        originalWidth = mainLayout.getWidth();
        panelWidth = tansladeAmt;
        setDuration(400);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
        setAnimationListener(this);
        mainLayout.startAnimation(this);
        this.rightSide = rightSide;
    }

    @Override
    public void onAnimationEnd(Animation animation)	{
        // The cast requires the layout's parent to use FrameLayout params; any other type throws
        // ClassCastException.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
        if (rightSide) {
            params.rightMargin = panelWidth;
            params.gravity = Gravity.RIGHT;
        } else {
            params.leftMargin = panelWidth;
            params.gravity = Gravity.LEFT;
        }
        params.width = originalWidth;
        // Removes the finished animation from the view so only the new params position it.
        mainLayout.clearAnimation();
        mainLayout.setLayoutParams(params);
        mainLayout.requestLayout();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation)	{
    }
}
