/*
 * Passes each scroll change to one optional listener, with the new offsets first and then the old
 * ones.
 */
package pl.brilemex.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll position change to a listener.
 */
public class ExtendedScrollView extends ScrollView {

	public interface OnScrollViewListener {
		void onScrollChanged(ExtendedScrollView v, int l, int t, int oldl, int oldt);
	}

	private OnScrollViewListener onScrollViewListener;

	public ExtendedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollViewListener(OnScrollViewListener onScrollViewListener) {
		// A second call replaces the listener; passing null stops reporting.
		this.onScrollViewListener = onScrollViewListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The base handling runs first; the listener is called only when one is set.
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollViewListener != null) {
			onScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}
}
