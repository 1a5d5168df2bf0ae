/*
 * Stand-in for a.a.a.e.w, the support library's PagerTitleStrip under its shrunk name (no registry
 * serves these names). Shows the titles of the previous, current and next page of the pager
 * (a.a.a.e.P) it is a child of. A tap on the previous or next title turns to that page; a swipe over
 * the strip turns the page as over the pager.
 */
package a.a.a.e;

import a.a.a.a.C;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

public class w extends LinearLayout {

	private final TextView previous;
	private final TextView current;
	private final TextView next;

	public w(Context context) {
		this(context, null);
	}

	public w(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		previous = addTitle(context, Gravity.START);
		current = addTitle(context, Gravity.CENTER_HORIZONTAL);
		current.setTypeface(Typeface.DEFAULT_BOLD);
		next = addTitle(context, Gravity.END);
	}

	private TextView addTitle(Context context, int gravity) {
		TextView title = new TextView(context);
		title.setGravity(gravity);
		title.setSingleLine();
		addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return title;
	}

	/**
	 * Tapping a side title turns the page in this stub; PagerTitleStrip itself ignores taps, which
	 * its subclass PagerTabStrip adds.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		P pager = (P) getParent();
		if (event.getActionMasked() == MotionEvent.ACTION_UP && !pager.isSwipe(event)) {
			if (event.getX() < previous.getRight())
				pager.a(pager.getCurrentItem() - 1, true);
			else if (event.getX() >= next.getLeft())
				pager.a(pager.getCurrentItem() + 1, true);
			return true;
		}
		return pager.onTouchEvent(event);
	}

	void update(C adapter, int item) {
		int count = adapter != null ? adapter.a() : 0;
		previous.setText(item > 0 && item - 1 < count ? adapter.a(item - 1) : null);
		current.setText(item < count ? adapter.a(item) : null);
		next.setText(item + 1 < count ? adapter.a(item + 1) : null);
	}
}
