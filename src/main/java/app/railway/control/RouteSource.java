/*
 * Message sink giving access to the track controller, layout, monitor and release note, with
 * project file checks, a busy flag and clear.
 */
package app.railway.control;

import app.map.item.Switchboard;
import app.project.ProjectFile;
import app.project.ReleaseNote;
import app.station.info.CapabilityLoader;

public interface RouteSource extends MessageSink {
	
	

	
	LayoutController getTrack();
	
	
	boolean	accepts (ProjectFile import2);

	
	ReleaseNote getMode ();

	
	boolean	hasRoute (ProjectFile journal);
	
	boolean isBusy ();
	

	void	clear ();
	
	CapabilityLoader getMonitor ();

	Switchboard getLayout ();

}
