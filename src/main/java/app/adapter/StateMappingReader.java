package app.adapter;

import app.railway.control.StateMapping;
import app.railway.control.Typed;

class StateMappingReader implements DataDecoder.ValueReader {
  final DataDecoder decoder;

  StateMappingReader(DataDecoder decoder) {
    this.decoder = decoder;
  }

  @Override
  public StateMapping read(Typed type) {
    // Reads one state mapping whatever type is passed in.
    return decoder.readStateMapping();
  }
}
