/*
 * Reads a signal display from the Source as a StatePair, ignoring the requested type and
 * delegating to readSignalDisplay.
 */
package app.adapter;

import app.railway.control.StatePair;
import app.railway.control.Typed;

class SignalDisplayReader implements Source.ValueReader {
  final Source decoder;

  SignalDisplayReader(Source decoder) {
    this.decoder = decoder;
  }

  @Override
  public StatePair read(Typed type) {
    return decoder.readSignalDisplay();
  }
}
