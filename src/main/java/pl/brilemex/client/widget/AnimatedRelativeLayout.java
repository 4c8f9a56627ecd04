/*
 * Ties enter and exit animations to visibility changes. Set the animations first, then drive the
 * view only through setVisibility.
 */
package pl.brilemex.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that plays the in animation when it becomes visible and the out animation when it
 * is hidden. A hidden view that still has an animation is drawn by its parent until it ends.
 */
public class AnimatedRelativeLayout extends RelativeLayout {

	private Animation inAnimation;
	private Animation outAnimation;

	public AnimatedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInAnimation(Animation inAnimation) {
		this.inAnimation = inAnimation;
	}

	public void setOutAnimation(Animation outAnimation) {
		this.outAnimation = outAnimation;
	}

	@Override
	public void setVisibility(int visibility) {
		// Only a real change animates, so repeated calls with the same value do nothing visible.
		if (getVisibility() != visibility) {
			// Any value other than VISIBLE counts as hiding, so a change from INVISIBLE to GONE
			// plays the out animation again.
			if (visibility == VISIBLE) {
				if (inAnimation != null) {
					startAnimation(inAnimation);
				}
			} else if (outAnimation != null) {
				startAnimation(outAnimation);
			}
		}
		// Called in every case, so the visibility always changes, even with no animation set or no
		// real change.
		super.setVisibility(visibility);
	}
}
