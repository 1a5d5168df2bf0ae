/*
 * Implementers must provide both callbacks: a plain segment one and one carrying a StopIssue.
 */
package app.station.listeners;

import app.railway.control.Segment;
import app.railway.control.StopIssue;

/**
 * Train events of the segment collection.
 */
public interface ObjectListener extends Listener {

	void handleVehicle(Segment _segment);

	void handleIssue(Segment _segment, StopIssue _issue);

}
