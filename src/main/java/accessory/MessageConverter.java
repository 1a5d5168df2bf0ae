package accessory;

import app.railway.control.Session;
import app.util.KeyExtractor;

/**
 * Extracts the session from a pairing, if the pairing carries one.
 */
class MessageConverter implements KeyExtractor<Session, WagonInfo> {
	final TrainConsist consist;

	MessageConverter(TrainConsist consist) {
		this.consist = consist;
	}

	@Override
	public Session extract(WagonInfo key) {
		// Only a SessionPairing carries a session; any other pairing yields null.
		return key instanceof VehicleRef ? ((VehicleRef) key).getVehicle() : null;
	}
}
