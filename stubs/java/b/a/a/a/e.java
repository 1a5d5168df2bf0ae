/*
 * Stand-in for b.a.a.a.e of an outside throttle library, which no registry serves: a fragment
 * without a view that stands for one hardware throttle knob (positions 0..255) with buttons.
 * e(id) makes the fragment of a throttle, a(listener) sets the listener, d(position) moves the knob.
 * The stand-in has no device: it keeps the position, and no event ever reaches the listener.
 */
package b.a.a.a;

import android.app.Fragment;

public class e extends Fragment {

	/** Throttle events: a() stop pressed, b() knob released, a(position) knob turned. */
	public interface a_2 {
		void a();

		void b();

		void a(int position);
	}

	private a_2 listener;
	private int position;

	public static e e(int id) {
		return new e();
	}

	public void a(a_2 listener) {
		this.listener = listener;
	}

	public void d(int position) {
		this.position = Math.max(0, Math.min(255, position));
	}
}
