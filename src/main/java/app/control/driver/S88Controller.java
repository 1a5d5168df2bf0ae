/*
 * Reads S88 feedback through XpressNet, with a configured base module above which modules are
 * counted by extra requests. Messages read by an EventForwarder come back to this controller, and
 * getConnection hands out that forwarder for the requests. After start, the module count is
 * checked once, and later timeout checks raise it only when a higher module is asked for.
 */
package app.control.driver;

import app.control.StreamPair;
import app.railway.control.Locomotive;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads S88 feedback modules through an XpressNet interface.
 * Modules from the configured base module onwards are counted
 * with extra requests.
 *
 *
 */
public final class S88Controller extends AbstractLocoController<XpressNetCommunicator> {

	private static Logger logger25 =
			Logger.getLogger(S88Controller.class.getName());
	
	private static Opcode moduleStatusType = Opcode.EXTRA2;

	private final XpressNetCommunicator eventSource;
	private final int moduleCount;

	private volatile int currentModules;

	
	/**
	 * Create a S88Controller.
	 * 
	 * @param in the streams to the XpressNet master station
	 * @param xpressNetModule the module holding the configuration
	 */
	public S88Controller(StreamPair in, S88Module xpressNetModule) {
		super(xpressNetModule);
		// The base module is read once here, so later configuration changes only reach controllers
		// created afterwards.
		moduleCount = xpressNetModule.getBaseModule();
		// Starting at zero means any first positive count will trigger an update.
		setModuleCount(0);
		xpressNetModule.getHandler();
		eventSource = new EventForwarder(this, in, xpressNetModule);
	}

	/**
	 * Is a base module configured?
	 * 
	 * @return true if there is a configured module count
	 */
	private final boolean hasModules() {
		return moduleCount > 0;
	}

	private void checkModules(int maxAddress) {
		// The reply only counts if it carries the same opcode and echoes 0xf1 in data byte 1. For
		// example, with 8 maximum modules and base 4, 8 - 4 + 1 = 5 modules are then requested.
		XpressNetMessage answer = getConnection().sendMessage(moduleStatusType, 0xf1, (maxAddress - 1) * 2);
		if(answer != null && answer.getOpcode() == moduleStatusType && answer.getDataByteAt(1) == 0xf1) {
			int nrVehicles = getMaxModules() - maxAddress + 1;
			updateModuleCount(Math.max(nrVehicles, 1));
		}
	}
	
	private void updateModuleCount(int accessoryCount) {
		XpressNetMessage answer = getConnection().sendMessage(moduleStatusType, 0xf2, accessoryCount * 2);
		if(answer != null && answer.getOpcode() == moduleStatusType && answer.getDataByteAt(1) == 0xf2) {
			int lastModule = answer.getDataByteAt(2);
			// The reply gives a half-module count, so it is rounded up to whole modules: 5 becomes
			// 3.
			setModuleCount((lastModule + 1) / 2);
			if(logger25.isLoggable(Level.FINE))
				logger25.fine("S8 (half)module count: " + lastModule);
		}
	}
	
	@Override
	protected void afterStart() {

		if(hasModules()) {
			checkModules(moduleCount);
		}
		super.afterStart();
	}
	
	@Override
	public void queryAllAccessories() {
		if(hasModules()) {
			// Every index here is below the base, so each setTimeout call goes to the superclass.
			// With base 4, modules 1 to 3 are handled there.
			int count = Math.min(moduleCount - 1, getMaxModules());
			for(int i = 1; i <= count; i++) {
				setTimeout(i);
			}
		}
		else {
			super.queryAllAccessories();
		}
	}
	
	@Override
	public void setTimeout(int period) {
		if(hasModules() && period >= moduleCount) {
			// With base 4 and period 6, the count is 3, and a request is sent only if 3 exceeds
			// the current count.
			int accCount = period - moduleCount + 1;
			if(accCount > cancelLocTimer()) {
				updateModuleCount(accCount);
			}
		} else {
			super.setTimeout(period);
		}
	}

	@Override
	protected XpressNetCommunicator getConnection() {
		return eventSource;
	}

	@Override
	protected void onVehicleSelected(Locomotive mobile, int code) {
		requestLocoIfUnknown(mobile, code);
	}

	@Override
	protected boolean usesNewProtocol() {
		return false;
	}

	public final int cancelLocTimer() {
		return currentModules;
	}

	public void setModuleCount(int count) {
		currentModules = count;
	}
	
}
