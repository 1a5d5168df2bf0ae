/*
 * Adapts a Source to the ValueReader interface for state values, ignoring the requested type and
 * delegating to readState.
 */
package app.adapter;

import app.railway.control.StateValue;
import app.railway.control.Typed;

class StateValueReader implements Source.ValueReader {
  final Source decoder;

  StateValueReader(Source decoder) {
    this.decoder = decoder;
  }

  @Override
  public StateValue read(Typed type) {
    return decoder.readState();
  }
}
