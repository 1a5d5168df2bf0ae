/*
 * Stand-in for a.a.a.a.D, the support library's FragmentTransaction under its shrunk name (no
 * registry serves these names). Hands on to android.app.FragmentTransaction: a(id, fragment) = add to
 * a container, a(fragment, tag) = add without a view, a(fragment) = remove, a() = commit.
 */
package a.a.a.a;

import android.app.FragmentTransaction;

public final class D {

	private final FragmentTransaction transaction;

	D(FragmentTransaction transaction) {
		this.transaction = transaction;
	}

	public D a(int containerViewId, l fragment) {
		transaction.add(containerViewId, fragment);
		return this;
	}

	public D a(l fragment, String tag) {
		transaction.add(fragment, tag);
		return this;
	}

	public D a(l fragment) {
		transaction.remove(fragment);
		return this;
	}

	public int a() {
		return transaction.commit();
	}
}
