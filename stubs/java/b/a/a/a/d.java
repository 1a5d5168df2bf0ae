/*
 * Stand-in for b.a.a.a.d of an outside throttle library (a hardware throttle knob with buttons,
 * used through the fragment b.a.a.a.e), which no registry serves. a() tells whether the library can
 * be used; this stand-in is always usable.
 */
package b.a.a.a;

public final class d {

	private d() {
	}

	public static boolean a() {
		return true;
	}
}
