/*
 * Command-station power states with integer codes. forValue resolves codes through a lookup of
 * every state except UNKNOWN.
 */
package app.control;

import app.util.EnumValueMap;
import app.util.IntValued;

public enum PowerState implements IntValued<PowerState> {
	UNKNOWN(-1), 
	OFFLINE(0),
	STOP(1),
	GO(2),
	PROGRAM(3),
	SHORT_CIRCUIT(4),
	CONNECT(9);
	
	/**
	 * UNKNOWN is left out, so forValue(-1) never yields UNKNOWN; it returns the receiver instead.
	 */
	private static final EnumValueMap<PowerState> lookup = EnumValueMap.of(new PowerState[]{OFFLINE, STOP, GO, PROGRAM, SHORT_CIRCUIT, CONNECT});
	
	private final int value;
	
	private PowerState(int value) {
		this.value = value;
	}
	
	public boolean isStop() {
		return this == STOP;
	}
	
	public boolean isGo() {
		return this == GO;
	}
	
	@Override
	public PowerState forValue(int value) {
		return lookup.getOrDefault(value, this);
	}
	
	@Override
	public int getValue() {
		return value;
	}
	
	/**
	 * True for STOP, GO, PROGRAM, SHORT_CIRCUIT and CONNECT, and false for OFFLINE and UNKNOWN.
	 */
	public boolean isActive() {
		return value > 0;
	}
	
	public boolean isConnect() {
		return this == CONNECT;
	}
	
}
