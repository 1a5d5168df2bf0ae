/*
 * Stand-in for a.a.a.a.X, the support library's NavUtils under its shrunk name (no registry serves
 * these names). a(activity) = getParentActivityIntent (the manifest's parentActivityName, else null),
 * a(activity, intent) = navigateUpTo: back to that activity, clearing what is above it, and this one
 * finishes.
 */
package a.a.a.a;

import android.app.Activity;
import android.content.Intent;

public final class X {

	private X() {
	}

	public static Intent a(Activity activity) {
		return activity.getParentActivityIntent();
	}

	public static void a(Activity activity, Intent upIntent) {
		upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(upIntent);
		activity.finish();
	}
}
