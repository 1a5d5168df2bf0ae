package app.brivomex;

import app.control.NetworkConnection;

/**
 * Een ietwat abstracte implemetatie van een BrivoMex verbinding die gebruik
 * maakt van de eigenschappen van BrivoMex.
 */
public abstract class AbstractBrivoMexConnection extends NetworkConnection implements BrivoMexSession {
	// ======================================================================
	// Instance variables
	private final BrivoMexFeatures protocol;

	// ======================================================================
	// Constructors
	protected AbstractBrivoMexConnection(BrivoMexEchoMode echoMode, int defaultPort) {
		// The first size is 512 in LBSERVER mode and 128 otherwise; 1024, the empty string and
		// defaultPort are fixed.
		super(echoMode.isLbServer() ? 512 : 128, 1024, "", defaultPort);
		// Set after super returns, so getResponseHandler yields null during the base constructor.
		this.protocol = new BrivoMexFeatures(this, echoMode, false);
	}

	// ======================================================================
	// Methods

	@Override
	public final BrivoMexFeatures getResponseHandler() {
		return protocol;
	}

}
