/*
 * Stand-in for a.a.a.a.o, the support library's FragmentActivity under its shrunk name (no registry
 * serves these names). An android.app.Activity whose a() = getSupportFragmentManager hands on to the
 * framework's fragment manager.
 */
package a.a.a.a;

public class o extends android.app.Activity {

	private s manager;

	public final s a() {
		if (manager == null)
			manager = new s(getFragmentManager());
		return manager;
	}
}
