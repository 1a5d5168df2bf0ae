/*
 * Adapts a Source to the ValueReader interface for address chains, ignoring the requested type and
 * delegating to readAddressChain.
 */
package app.adapter;

import app.railway.control.AddressChain;
import app.railway.control.Typed;

class AddressChainReader implements Source.ValueReader {
  final Source decoder;

  AddressChainReader(Source decoder) {
    this.decoder = decoder;
  }

  @Override
  public AddressChain read(Typed type) {
    return decoder.readAddressChain();
  }
}
