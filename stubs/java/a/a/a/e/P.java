/*
 * Stand-in for a.a.a.e.P, the support library's ViewPager under its shrunk name (no registry serves
 * these names). Shows one page of a fragment pager adapter (a.a.a.a.C) at a time below its title
 * strip (a.a.a.e.w children): setAdapter, a(item, smooth) = setCurrentItem, getCurrentItem. A
 * horizontal swipe turns the page; it takes the touch from its children once it moves sideways.
 */
package a.a.a.e;

import a.a.a.a.C;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public class P extends LinearLayout {

	private C adapter;
	private int currentItem;
	private float downX, downY;

	public P(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public P(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setAdapter(C adapter) {
		this.adapter = adapter;
		int count = adapter != null ? adapter.a() : 0;
		currentItem = Math.max(0, Math.min(currentItem, count - 1));
		showCurrent();
	}

	public C getAdapter() {
		return adapter;
	}

	public void a(int item, boolean smoothScroll) {
		int count = adapter != null ? adapter.a() : 0;
		// ViewPager clamps an out-of-range item to the first or last page and animates if
		// smoothScroll is set; here such an item is ignored, smoothScroll unused.
		if (item < 0 || item >= count || item == currentItem)
			return;
		currentItem = item;
		showCurrent();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return isSwipe(event);
	}

	/** A swipe to the left turns to the next page, one to the right to the previous page. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isSwipe(event) && event.getActionMasked() == MotionEvent.ACTION_UP)
			a(currentItem + (event.getX() < downX ? 1 : -1), true);
		return true;
	}

	/** Notes where a touch goes down; after that, whether it has moved sideways past the touch slop. */
	boolean isSwipe(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			return false;
		}
		float dx = Math.abs(event.getX() - downX);
		return dx > ViewConfiguration.get(getContext()).getScaledTouchSlop() && dx > Math.abs(event.getY() - downY);
	}

	/**
	 * Only the current page exists; ViewPager by default also keeps one neighbouring page per
	 * side.
	 */
	private void showCurrent() {
		if (adapter != null && getId() != View.NO_ID)
			adapter.showPage(getId(), currentItem);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof w)
				((w) child).update(adapter, currentItem);
		}
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		// Pages take the room the title strip leaves.
		if (!(child instanceof w)) {
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			params.width = LayoutParams.MATCH_PARENT;
			params.height = 0;
			params.weight = 1;
		}
	}
}
