/*
 * Stand-in for a.a.a.a.U, the support library's ListFragment under its shrunk name (no registry
 * serves these names). A fragment whose view is one android.widget.ListView: ca() = getListView,
 * a(adapter) = setListAdapter.
 */
package a.a.a.a;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class U extends l {

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(m());
		list.setId(android.R.id.list);
		return list;
	}

	public final ListView ca() {
		View view = B();
		return view instanceof ListView ? (ListView) view : null;
	}

	public final void a(ListAdapter adapter) {
		ca().setAdapter(adapter);
	}
}
