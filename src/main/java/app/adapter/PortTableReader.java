/*
 * Reads transfer table connections from the Source and returns them as a PortTable, ignoring the
 * requested type argument.
 */
package app.adapter;

import app.railway.control.PortTable;
import app.railway.control.Typed;

class PortTableReader implements Source.ValueReader {
  final Source decoder;

  PortTableReader(Source decoder) {
    this.decoder = decoder;
  }

  @Override
  public PortTable read(Typed type) {
    return decoder.readTransferTableConnections();
  }
}
