/*
 * Reads relay mappings from the Source whatever type is requested, and every call passes a null
 * ResourceCache to readRelayMappings.
 */
package app.adapter;

import app.railway.control.Mappings;
import app.railway.control.ResourceCache;
import app.railway.control.Typed;

class MappingsReader implements Source.ValueReader {
  final Source decoder;

  MappingsReader(Source decoder) {
    this.decoder = decoder;
  }

  @Override
  public Mappings read(Typed type) {
    return decoder.readRelayMappings((ResourceCache) null);
  }
}
