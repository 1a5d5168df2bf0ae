package app.railway.control;

public interface SignalAspect extends StateValue {
	SignalAspect getRelatedAspect();

	AspectGroup getGroup();

	VehicleClass getVehicleClass();

	AspectKind getKind();
}
