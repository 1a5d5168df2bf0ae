/*
 * Stand-in for a.a.a.a.C, the support library's FragmentPagerAdapter under its shrunk name (no
 * registry serves these names): a() = getCount, c(position) = getItem, a(position) = getPageTitle.
 * The pager (a.a.a.e.P) asks it to put the fragment of one page into its container.
 */
package a.a.a.a;

import android.app.Fragment;
import android.app.FragmentManager;

public abstract class C {

	private final FragmentManager manager;

	public C(FragmentManager manager) {
		this.manager = manager;
	}

	public abstract int a();

	public abstract Fragment c(int position);

	public CharSequence a(int position) {
		return null;
	}

	/**
	 * Shows the page at position in the container view, replacing the page there; a position
	 * without a fragment empties the container.
	 */
	public final void showPage(int containerViewId, int position) {
		Fragment page = position >= 0 && position < a() ? c(position) : null;
		// Replace removes the displaced page; FragmentPagerAdapter only detaches a page it leaves
		// and reattaches it, keeping its state.
		android.app.FragmentTransaction transaction = manager.beginTransaction();
		if (page != null)
			transaction.replace(containerViewId, page);
		else {
			Fragment current = manager.findFragmentById(containerViewId);
			if (current == null)
				return;
			transaction.remove(current);
		}
		transaction.commitAllowingStateLoss();
	}
}
