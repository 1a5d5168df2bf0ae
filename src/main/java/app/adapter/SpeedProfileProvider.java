/*
 * Adapts a Source to ValueReader: read ignores the given item and returns the SpeedProfile from
 * readSpeedProfile.
 */
package app.adapter;

import app.railway.control.SpeedProfile;
import app.railway.control.Typed;

class SpeedProfileProvider implements Source.ValueReader {
    final Source target;

    SpeedProfileProvider(Source target) {
        this.target = target;
    }

    @Override
    public SpeedProfile read(Typed item) {
        return this.target.readSpeedProfile();
    }
}
