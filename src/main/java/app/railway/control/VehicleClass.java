/*
 * Lists vehicle or signalling classes, each with a label, a maximum speed, an Offset and a stop
 * and a go Aspect2 from one aspect family. getAspectClass reports the class of the go aspect, and
 * getAllAspect returns the go aspect itself.
 */
package app.railway.control;

public enum VehicleClass {
	/**
	 * GENERAL and ROAD carry an empty label.
	 */
	GENERAL("", 500, Offset.CENTER, GeneralAspect.NONE, GeneralAspect.ALL),
	DB_HV("DB H/V", 400, Offset.RIGHT, GermanAspect.NONE, GermanAspect.ALL),
	DB_KS("DB Ks", 400, Offset.RIGHT, GermanAspect.NONE, GermanAspect.ALL),
	DR_HL("DR Hl", 400, Offset.RIGHT, GermanAspect.NONE, GermanAspect.ALL),
	SBB_L("SBB L", 400, Offset.LEFT, SignalAspect3.NONE, SignalAspect3.ALL),
	OBB("ÖBB", 400, Offset.RIGHT, SignalAspect.NONE, SignalAspect.ALL),
	NS("NS", 400, Offset.RIGHT, DutchAspect.NONE, DutchAspect.ALL),
	NMBS("NMBS", 400, Offset.LEFT, SignalState.NONE, SignalState.ALL),
	SNCF("SNCF", 500, Offset.LEFT, FrenchAspect.NONE, FrenchAspect.ALL),
	ROAD("", 600, Offset.CENTER, SignalAspect2.NONE, SignalAspect2.ALL);
	
	private final String label;
	/**
	 * For every constant both aspects come from the same family, its NONE and ALL values.
	 */
	private final Aspect2 stopAspect, goAspect;
	private final Offset offset;
	private final int maxSpeed;
	
	private VehicleClass(String label, int maxSpeed, Offset offset, Aspect2 stopAspect, Aspect2 goAspect) {
		this.label = label;
		this.maxSpeed = maxSpeed;
		this.offset = offset;
		this.stopAspect = stopAspect;
		this.goAspect = goAspect;
	}
	
	public String getLabel() {
		return label;
	}
	public Aspect2 getStopAspect() {
		return stopAspect;
	}
	public Offset getOffset() {
		return offset;
	}
	public int getMaxSpeed() {
		return maxSpeed;
	}
	public boolean isSbbL() {
		return this == SBB_L;
	}
	@SuppressWarnings("unchecked")
	public Class<? extends Aspect2> getAspectClass() {
		// The cast holds since goAspect is typed Aspect2, so its runtime class extends or
		// implements Aspect2.
		return (Class<? extends Aspect2>) goAspect.getClass();
	}
	public Aspect2 getAllAspect() {
		return goAspect;
	}

}
