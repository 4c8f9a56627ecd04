/*
 * A GridView whose height grows to fit all its rows once setExpanded(true) is called; until then
 * it measures like a normal GridView.
 */
package pl.brilemex.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that, once expanded, measures itself tall enough for all its rows, so it can sit inside
 * a ScrollView without scrolling on its own.
 */
public class NotScrollableGridView extends GridView {

	private boolean expanded = false;

	public NotScrollableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		// Forces a new measure pass, so the change shows at once.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (expanded) {
			// The largest AT_MOST size a measure spec can carry lets the grid lay out every row.
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
