package app.flow.path;

import app.util.IntValued;
import app.util.Messages;

/**
 * Výčet symbolických stavů přiřazení tratě k figurantovi.
 */
public enum RouteState implements IntValued<RouteState> {
	/** Vlak nemá trať. */
	NONE(0, Messages.translate("route.state.none")),
	/** Vlak má trať. */
	ACTIVE(1, Messages.translate("route.state.active")),
	/** Vlak má trať v ukončovací fázi. */
	FINISHING(2, Messages.translate("route.state.finishing"));

	/** Celočíselná hodnota. */
	private final int value;
	/** Verbální označení. */
	private final String label;

	/**
	 * Konstruktor.
	 * @param value celočíselná hodnota
	 * @param label verbální označení
	 */
	private RouteState(int value, String label) {
		this.value = value;
		this.label = label;
	}
	
	/**
	 * Getter.
	 * @param value celočíselná hodnota
	 * @return symbolická konstanta odpovídající uvedené číselné hodnotě.
	 */
	public static RouteState fromValue(int value) {
		// Any value other than 1 or 2, including negative values, maps to NONE.
		if (value == ACTIVE.value)
			return ACTIVE;
		if (value == FINISHING.value)
			return FINISHING;
		
		return NONE;
	}

	/*
	 * Getter. 
	 */
	public boolean isFinishing() {
		return this == FINISHING;
	}

	/*
	 * @see app.util.IntValued#forValue(int)
	 */
	@Override
	public RouteState forValue(int value) {
		return fromValue(value);
	}

	/*
	 * @see app.util.IntValued#getValue()
	 */
	@Override
	public int getValue() {
		return value;
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return label;
	}

	/**
	 * Je přiřazena trať ?
	 * @return logická hodnota
	 */
	public boolean hasRoute() {
		return this != NONE;
	}
}
