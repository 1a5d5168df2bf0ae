package app.message.bytes;

/**
 * Reprezentace zprávy obsahující deklaraci velikosti dat.
 */
public abstract class SizedMessage extends BinaryMessage {

	/**
	 * Konstruktor.
	 * @param data data
	 */
	protected SizedMessage(byte[] data) {
		// count() gives the length of the whole message. payloadLength() is declared by each
		// subclass.
		super(data);
	}
	
	/**
	 * Velikost datové části.
	 * 
	 * @return velikost datové části. 
	 */
	public abstract int payloadLength();
	
}
