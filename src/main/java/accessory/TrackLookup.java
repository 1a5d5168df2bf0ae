/*
 * Maps a function descriptor to actuators on a train's vehicles. findFunction matches by name
 * prefix in a locomotive's function table, the private helpers choose which function name to try
 * on one consist element, and lookup picks which elements to search from the descriptor's end and
 * the train's direction. Elements that are not a VehicleRef yield no actuator, and results are
 * immutable lists, empty when nothing matches.
 */
package accessory;

import app.railway.control.Actuator;
import app.railway.control.Car;
import app.railway.control.IndexedTable;
import app.railway.control.Locomotive;
import app.railway.control.Segment;
import app.util.ImmutableList2;

/**
 * Finds the actuators of a function on the vehicles of a train.
 */
public final class TrackLookup {
	
	public static Actuator findFunction(Locomotive loco, Car desc) {
		String find = desc.getName();
		// A negative index from indexOfPrefix means no function matched, and null is returned.
		int i = loco.getFunctions().indexOfPrefix(find);
		return i < 0 ? null : new Actuator(loco, i);
	}
	
	private static Actuator findOnVehicle(WagonInfo wi, Car desc) {
		VehicleRef v = wi instanceof VehicleRef ? (VehicleRef)wi : null;
		return v == null ? null : findFunction(v.getVehicle(),desc);
	}
	
	private static Actuator findOnSide(WagonInfo wi, Car desc, boolean backward) {
		VehicleRef v = wi instanceof VehicleRef ? (VehicleRef)wi : null;
		if (v == null) return null;
		Locomotive loco = v.getVehicle();
		IndexedTable tab = loco.getFunctions();
		if (tab.isEmpty()) return null;
		String name = desc.getBaseName();
		// the vehicle's own orientation flips the requested side
		backward ^= wi.getDirection().isBackward();
		String revName = backward ? desc.getOtherSideName() : desc.getName();
		int index = tab.indexOf(revName);
		if (index >= 0) {
			return new Actuator(loco, index);
		}
		// Falls back to the base name when the side-specific name is not in the table.
		index = tab.indexOf(name);
		return index < 0 ? null : new Actuator(loco, index);
	}
	
	public static ImmutableList2<Actuator> lookup(Segment train, Car desc) {
		TrainConsist consist = train.getConsist();
		if (consist.isEmpty()) {
			return ImmutableList2.empty();
		}
		ImmutableList2<WagonInfo> wagons = consist.getElements();
		boolean forward = !train.getDirection().isBackward();
		Actuator pfc;
		// what order to address vehicles?
		switch (desc.getEnd()) {
		case TAIL:
			pfc = findOnVehicle(forward ? wagons.last() : wagons.first(), desc);
			return pfc != null ? ImmutableList2.of(pfc) : ImmutableList2.empty();
		case HEAD:
			pfc = findOnVehicle(forward ? wagons.first() : wagons.last(), desc);
			return pfc != null ? ImmutableList2.of(pfc) : ImmutableList2.empty();
		case REAR:
			// REAR and FRONT pass !forward as the side flag, so a backward train asks for the
			// other-side name before the vehicle's own orientation is applied.
			pfc = findOnSide(forward ? wagons.last() : wagons.first(), desc, !forward);
			return pfc != null ? ImmutableList2.of(pfc) : ImmutableList2.empty();
		case FRONT:
			pfc = findOnSide(forward ? wagons.first() : wagons.last(), desc, !forward);
			return pfc != null ? ImmutableList2.of(pfc) : ImmutableList2.empty();
		case BOTH: // head vehicle first, then tail vehicle
			pfc = findOnVehicle(forward ? wagons.first() : wagons.last(), desc);
			ImmutableList2<Actuator> pcl = ImmutableList2.empty();
			if (pfc != null) {
				pcl = pcl.plus(pfc);
			}
			// With a single element, first and last are the same, so it is searched only once and
			// no actuator is added twice.
			if (wagons.size() > 1) {
				pfc = findOnVehicle(forward ? wagons.last() : wagons.first(), desc);
				return pfc != null ? pcl.plus(pfc) : pcl;
			} else {
				return pcl;
			}
		case BOTH_INSIDE: // first and last vehicle, suffixed function names
			// BOTH_INSIDE needs at least two elements and uses first and last regardless of the
			// train's direction.
			if (wagons.size() <= 1) {
				return ImmutableList2.empty();
			}
			WagonInfo wi1 = wagons.first();
			WagonInfo wi2 = wagons.last();
			pfc = findWithSuffix(wi1, desc, true);
			Actuator pfc2 = findWithSuffix(wi2, desc, false);
			if (pfc == null) {
				return pfc2 == null ? ImmutableList2.empty() : ImmutableList2.of(pfc2);
			}
			return pfc2 == null ? ImmutableList2.of(pfc) : ImmutableList2.of(new Actuator[]{pfc, pfc2});
		case NONE: // first vehicle in travel direction that has the function
			if (forward) {
				for (WagonInfo wi : wagons) {
					pfc = findOnVehicle(wi, desc);
					if (pfc != null) {
						return ImmutableList2.of(pfc);
					}
				}
			} else { // scan backwards
				// Scans from the last element down to index 0, so the first match in travel
				// direction wins.
				for (int i = wagons.size() - 1; i >= 0; --i) {
					pfc = findOnVehicle(wagons.get(i), desc);
					if (pfc != null) {
						return ImmutableList2.of(pfc);
					}
				}
			}
			return ImmutableList2.empty();
		case ALL: // uses all available
			pcl = ImmutableList2.empty();
			for (final WagonInfo wi: wagons) {
				pfc = findOnVehicle(wi, desc);
				if (pfc != null) {
					// Prepending when backward keeps the list in travel order, e.g. elements A, B,
					// C with matches on A and C give [C, A].
					if (forward) {
						pcl = pcl.append(pfc);
					} else {
						pcl = pcl.prepend(pfc);
					}
				}
			}
			return pcl;
		}
		return ImmutableList2.empty();
	}

	private static Actuator findWithSuffix(WagonInfo wi, Car desc, boolean first) {
		VehicleRef v = wi instanceof VehicleRef ? (VehicleRef)wi : null;
		if (v == null) return null;
		Locomotive loco = v.getVehicle();
		IndexedTable tab = loco.getFunctions();
		if (tab.isEmpty()) return null;
		String name = desc.getBaseName();
		// For the first element the orientation is inverted: a forward-facing first element tries
		// ".rear", a backward-facing one ".front"; the last element gets the opposite.
		boolean rear = wi.getDirection().isBackward() ^ first;
		String revName = desc.getName() + (rear ? ".rear" : ".front");
		int index = tab.indexOf(revName);
		if (index >= 0) {
			return new Actuator(loco, index);
		}
		index = tab.indexOf(name);
		return index < 0 ? null : new Actuator(loco, index);
	}

}
