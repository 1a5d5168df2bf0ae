/*
 * Stand-in for a.a.a.a.s, the support library's FragmentManager under its shrunk name (no registry
 * serves these names). Hands on to android.app.FragmentManager: a() = beginTransaction,
 * a(id) = findFragmentById.
 */
package a.a.a.a;

import android.app.Fragment;
import android.app.FragmentManager;

public final class s {

	final FragmentManager manager;

	s(FragmentManager manager) {
		this.manager = manager;
	}

	public D a() {
		return new D(manager.beginTransaction());
	}

	public l a(int id) {
		Fragment fragment = manager.findFragmentById(id);
		return fragment instanceof l ? (l) fragment : null;
	}
}
