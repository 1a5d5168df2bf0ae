/*
 * Signal aspects, each pairing an Aspect rule with a display label. NONE and ALL take translated
 * labels, and the others use fixed text. getValue returns the rule's raw value, and every constant
 * reports itself valid and of type SIGNAL.
 */
package app.railway.control;

import app.util.Messages;

public enum SignalAspect implements Aspect2 {
	
	NONE (Aspect.stopUnknown(),	Messages.translate("accessory.state.none")	),
	HALT (Aspect.permit	   (),	"Halt"	),
	
	FREI		(Aspect.clear()	,	"Frei"	),
	FREI60		(Aspect.shuntFlashFor(6),	"Frei mit 60 km/h"	),
	FREI40		(Aspect.shuntFlashFor(4),	"Frei mit 40 km/h"	),
	VORSICHT	(Aspect.caution		   (),	"Vorsicht"	),
	FREI60A		(Aspect.ofCautionFlash    (6),	"Frei mit 60 km/h") ,
	FREI40A 	(Aspect.ofCautionFlash	 (4),	"Frei mit 40 km/h"	),
	VERSCHUB 	(Aspect.shuntDim	   (),	"Verschubverbot aufgehoben"	),
	
	
	ALL( Aspect.stopNone (), Messages.translate("accessory.state.all") );
	
	private final Aspect	rule;
	private final String	label;
	
	SignalAspect (Aspect rule, String label){
		
		this.rule	= rule;
		this.label	= label;
		
	}

	@Override
	public Aspect getAspect() {
		return rule;
	}
	
	@Override
	public boolean isValid() {
		return	true;
	}

	@Override
	public boolean isNone() {
		return	 this == NONE;
	}

	@Override
	public Aspect2 getDefault() {
		// NONE is the default and also the only constant isNone accepts.
		return	NONE;
	}
	
	@Override
	public ItemType getType() {
		return	ItemType.SIGNAL;
	}
	
	@Override
	public VehicleClass getVehicleClass() {
		return	VehicleClass.OBB;
	}
	
	@Override
	public ChannelMode getChannelMode() {
		return	ChannelMode.NONE;
	}
	
	@Override
	public int getValue() {
		return	rule.getRaw();
	}
	
	@Override
	public String toString() {
		return	label;
	}

	@Override
	public boolean matches(StateValue p) {

		// Compares by identity, so only the same constant matches.
		return	 this == p;
	}

}
