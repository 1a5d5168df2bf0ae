package app.message.bytes;

/**
 * Reprezentace zprávy obsahující deklaraci typu.
 */
public abstract class FlaggedMessage extends SizedMessage {

	/**
	 * Konstruktor.
	 * @param data data
	 */
	protected FlaggedMessage(byte[] data) {
		super(data);
	}
	
	/**
	 * Je instance dokončovací ?
	 * 
	 * <p>Výchozí implementace indikuje ne-dokončovací zprávu</p>
	 * 
	 * @return příznak určující terminální zprávu 
	 */
	public boolean isTerminal() {
		// Subclasses that end a sequence override this.
		return false;
	}

	/**
	 * Typ zprávy.
	 * @return číselný typ
	 */
	public abstract int getType();
	
}
