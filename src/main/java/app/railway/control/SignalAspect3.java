package app.railway.control;

import app.util.Messages;

/**
 * Signal aspects of the SBB L system.
 * 
 * 
 */
public enum SignalAspect3 implements Aspect2
{
	/**
	 * No signal. 
	 */
	NONE(Aspect.stopUnknown(), Messages.translate("accessory.state.none")),
	
	/**
	 * Stop.
	 */
	HALT(Aspect.permit(), "Halt"),

	/**
	 * Free go, 
	 */
	FB1(Aspect.clear(), "Freie Fahrt"),

	/**
	 * Drive at 40.
	 */
	FB2(Aspect.shuntFlashFor(4), "Fahrt 40 km/h"),

	/**
	 * Drive at 60.
	 */
	FB3(Aspect.shuntFlashFor(6), "Fahrt 60 km/h"),

	/**
	 * Drive at 90.
	 */
	FB5(Aspect.shuntFlashFor(9), "Fahrt 90 km/h"),

	/**
	 * Short go.
	 */
	FB6(Aspect.restricted(), "Kurze Fahrt"),

	/**
	 * Warning.
	 */
	WARN(Aspect.caution(), "Warnung"),

	/**
	 * Free drive announced.
	 */
	FB1A(Aspect.clear(), "Ankündigung Freie Fahrt"),

	/**
	 * Drive at 40 announced.
	 */
	FB2A(Aspect.ofCautionFlash(4), "Ankündigung Fahrt 40 km/h"),

	/**
	 * Drive at 60 announced.
	 */
	FB3A(Aspect.ofCautionFlash(6), "Ankündigung Fahrt 60 km/h"),

	/**
	 * Drive at 90 announced.
	 */
	FB5A(Aspect.ofCautionFlash(9), "Ankündigung Fahrt 90 km/h"),

	/**
	 * Drive with care.
	 */
	FV(Aspect.restrictedFlash(), "Fahrt mit Vorsicht"),

	/**
	 * Go.
	 */
	FB(Aspect.shuntDim(), "Fahrt"),

	/**
	 * All aspects.
	 */
	ALL(Aspect.stopNone(), "All");
	
	/**
	 * The label is fixed text. Only NONE is translated.
	 */
	private final Aspect asp;
	private final String label;

	SignalAspect3(Aspect asp, String label)
	{
		this.asp = asp;
		this.label = label;
	}

	/**
	 * @return aspect pattern
	 */
	@Override
	public Aspect getAspect()
	{
		return asp;
	}

	@Override
	public Aspect2 getDefault()
	{
		// NONE serves as the none state for every constant.
		return NONE;
	}

	@Override
	public ChannelMode getChannelMode()
	{
		return ChannelMode.NONE;
	}

	@Override
	public VehicleClass getVehicleClass()
	{
		return VehicleClass.SBB_L;
	}

	@Override
	public boolean isNone()
	{
		return this == NONE;
	}

	@Override
	public ItemType getType()
	{
		return ItemType.SIGNAL;
	}

	@Override
	public int getValue()
	{
		// The value comes from the pattern, so constants sharing a pattern, such as FB1 and FB1A,
		// return the same value.
		return asp.getRaw();
	}

	@Override
	public boolean matches(StateValue value)
	{
		// Matches by identity only, never by value.
		return this == value;
	}

	@Override
	public boolean isValid()
	{
		return true;
	}

	@Override
	public String toString()
	{
		return label;
	}
}
