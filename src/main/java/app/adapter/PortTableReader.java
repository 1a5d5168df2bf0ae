package app.adapter;

import app.railway.control.PortTable;
import app.railway.control.Typed;

class PortTableReader implements DataDecoder.ValueReader {
  final DataDecoder decoder;

  PortTableReader(DataDecoder decoder) {
    this.decoder = decoder;
  }

  @Override
  public PortTable read(Typed type) {
    // Reads one port table; the type argument plays no part.
    return decoder.readPortTable();
  }
}
