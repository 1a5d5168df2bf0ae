package app.adapter;

import app.railway.control.StatePair;
import app.railway.control.Typed;

class SignalDisplayReader implements DataDecoder.ValueReader {
  final DataDecoder decoder;

  SignalDisplayReader(DataDecoder decoder) {
    this.decoder = decoder;
  }

  @Override
  public StatePair read(Typed type) {
    // Returns the signal display as a StatePair; the type argument is unused.
    return decoder.readSignalDisplay();
  }
}
