/*
 * Stand-in for a.a.a.a.l, the support library's Fragment under its shrunk name (no registry serves
 * these names). Hands on to the Android framework's android.app.Fragment; only the members the app
 * calls or overrides are declared: a(inflater, container, state) = onCreateView, c(state) = onCreate,
 * b(state) = onActivityCreated, Q() = onResume, R() = onDestroyView, K() = onDestroy, B() = getView,
 * g() = getActivity, m() = the context, a(id)/a(id, args) = getString.
 */
package a.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class l extends android.app.Fragment {

	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	public void c(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void b(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void Q() {
		super.onResume();
	}

	public void R() {
		super.onDestroyView();
	}

	public void K() {
		super.onDestroy();
	}

	public final View B() {
		return getView();
	}

	public final Activity g() {
		return getActivity();
	}

	public final Context m() {
		return getActivity();
	}

	public final String a(int resId) {
		return getString(resId);
	}

	public final String a(int resId, Object... formatArgs) {
		return getString(resId, formatArgs);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return a(inflater, container, savedInstanceState);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		c(savedInstanceState);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		b(savedInstanceState);
	}

	@Override
	public final void onResume() {
		Q();
	}

	@Override
	public final void onDestroyView() {
		R();
	}

	@Override
	public final void onDestroy() {
		K();
	}
}
