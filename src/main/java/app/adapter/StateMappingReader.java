/*
 * Adapts a Source to the ValueReader interface for state mappings, ignoring the requested type and
 * delegating to readStateMapping.
 */
package app.adapter;

import app.railway.control.StateMapping;
import app.railway.control.Typed;

class StateMappingReader implements Source.ValueReader {
  final Source decoder;

  StateMappingReader(Source decoder) {
    this.decoder = decoder;
  }

  @Override
  public StateMapping read(Typed type) {
    return decoder.readStateMapping();
  }
}
