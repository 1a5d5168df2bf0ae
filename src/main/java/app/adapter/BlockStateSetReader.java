/*
 * Adapts a Source to the ValueReader interface for block state sets, ignoring the requested type
 * and delegating to readBlockStates.
 */
package app.adapter;

import app.railway.control.BlockStateSet;
import app.railway.control.Typed;

class BlockStateSetReader implements Source.ValueReader {
  final Source decoder;

  BlockStateSetReader(Source decoder) {
    this.decoder = decoder;
  }

  @Override
  public BlockStateSet read(Typed type) {
    return decoder.readBlockStates();
  }
}
