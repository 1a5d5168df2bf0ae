/*
 * Forwards seek bar events to the detail presenter. Only progress changes made by the user become
 * speed changes, and autopilot stays on while the thumb is being dragged.
 */
package app.listfragment;

import android.widget.SeekBar;

class SeekBarHandler implements SeekBar.OnSeekBarChangeListener {

	final LocDetailFragment presenter;

	SeekBarHandler(LocDetailFragment presenter) {
		this.presenter = presenter;
	}

	@Override
	public void onProgressChanged(SeekBar bar, int value, boolean user) {
		// Progress set from code arrives with user false, so it does not come back as a speed
		// change.
		if (user) {
			this.presenter.onSpeedChanged(bar, value);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
		this.presenter.setAutoPilot(true);
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		this.presenter.setAutoPilot(false);
	}

}
