/*
 * Adapts a Source to ValueReader: read ignores the given item and returns the SignalDelay from
 * readSignalDelay.
 */
package app.adapter;

import app.railway.control.SignalDelay;
import app.railway.control.Typed;

class SignalDelayProvider implements Source.ValueReader {
    final Source target;

    SignalDelayProvider(Source target) {
        this.target = target;
    }

    @Override
    public SignalDelay read(Typed item) {
        return this.target.readSignalDelay();
    }
}
