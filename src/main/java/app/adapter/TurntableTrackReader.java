/*
 * Reads turntable connections from the Source and returns them as a TurntableTrack, ignoring the
 * requested type and delegating to readTurntableConnections.
 */
package app.adapter;

import app.railway.control.TurntableTrack;
import app.railway.control.Typed;

class TurntableTrackReader implements Source.ValueReader {
  final Source decoder;

  TurntableTrackReader(Source decoder) {
    this.decoder = decoder;
  }

  @Override
  public TurntableTrack read(Typed type) {
    return decoder.readTurntableConnections();
  }
}
