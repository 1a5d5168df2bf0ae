/*
 * Clock display listener that, on either a time change or a change in running state, has the
 * controller send its clock to the station. The event arguments are not read.
 */
package app.calnevan;

import app.station.listeners.DisplayListener;
import app.util.Weekday;

import java.io.IOException;

class SafeFlusher implements DisplayListener {
  SafeFlusher(CalnevanController session, FeatureHandlerFactory errorHandler) {
    this.session = session;
    this.errorHandler = errorHandler;
  }

  final CalnevanController session;
  final FeatureHandlerFactory errorHandler;

  private void flush() {
    // The clock's time or run state goes to the station.
    session.updateClock();
  }

  @Override
  public void onTimeChanged(Weekday dayOfWeek, int hour, int minute) {
    flush();
  }

  @Override
  public void onRunningChanged(boolean power) {
    flush();
  }

}
