/*
 * Drives feedback and output modules over a stream pair. A ModuleSession passes each incoming
 * message to dispatchEvent, which routes on the first data byte. Operational aspect events update
 * the rolling stock bound to a pseudo address, or else a function state. System responses fill in
 * a module's version, hardware, DCC address and ID. Whenever one of these values changes, the
 * module descriptors and node list are rebuilt and published again. initLocomotives flushes input
 * and then sends the four system queries whose replies drive that publishing.
 */
package app.accessory.feedback;

import app.control.StreamPair;
import app.device.model.ModuleDescriptor;
import app.device.model.ModuleGroup;
import app.device.model.NodeList;
import app.project.Version;
import app.railway.control.Descriptor;
import app.railway.control.DeviceCategory;
import app.railway.control.ElementId;
import app.railway.control.RollingStock;
import app.railway.control.TimedValue;
import app.railway.control.FeedbackType;
import app.util.DequeList;
import app.util.MapFactory;
import app.util.Messages;

import java.io.IOException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FeedbackModuleController extends AbstractOutputController {

	private static Logger LOG7 = Logger.getLogger(FeedbackModuleController.class.getName());
	private static final String MODULE_LABEL_PREFIX = Messages.translate("interface.device.module") + ' ';

	private final Oc32Base session2;



	public FeedbackModuleController(StreamPair device, ChannelConfig settings) {
		this(device, settings, settings.getCurrentState());
	}



	private FeedbackModuleController(StreamPair device, ChannelConfig settings, int ofs) {
		// A negative channel (the -1 fallback) selects 16, any other channel selects 96.
		super(settings, ofs < 0? 16 : 96, settings.getMaximumQueueCount());
		settings.clear();
		// getListener returns the transmission interval setting, which is handed to the session as
		// its listener value.
		final int biDiAddress = settings.getListener();
		this.session2 = new ModuleSession(this, device, settings, biDiAddress, ofs);
	}



	/**
	 * Rebuilds both published views from the session's current module records. Each change to a
	 * single field triggers a full rebuild.
	 */
	private void publishModules() {
		final Collection<Oc32Channel> modules = session2.getModules();
		final int count = modules.size();
		final DequeList<ModuleDescriptor> moduleList = DequeList.withCapacity(count);
		DequeList<Descriptor> nodeList = DequeList.empty();
		for (Oc32Channel module: modules) {
			String version = module.getName();
			// Modules with an empty name are skipped. The name is the version text compared in the
			// 0x00 response, so a module appears only once its version is known, while count still
			// includes every module.
			if (version.length() > 0) {
				int mid = module.getId();
				String label = module.getPrefix();
				String protocolName = module.getLabel();
				int protocolState = module.getIndex();
				ElementId address = Oc32Util.makeAddress(mid);
				// prepare settings
				Map<String,Object> settings = MapFactory.newHashMap(5);
				settings.put("module", mid);
				settings.put("name", label);
				settings.put("address", protocolState);
				settings.put("version", version);
				settings.put("driver", protocolName);
				moduleList.add(ModuleDescriptor.create(address, settings, null));
				// prepare control entry
				String caption;
				if (label.length() > 0)
					caption = label + " → " + mid;
				else
					caption = MODULE_LABEL_PREFIX + mid;
				String help = mid + " → " + protocolName;
				// Seven bits are left per module. For example, module 3 gives (3 << 7) + 1 = 385.
				int topic = (mid << 7) + 1;
				nodeList.add(new Descriptor(DeviceCategory.ACCESSORY, address, 128, topic, caption, help));
				// Modules that accept (3, 0) also get an INPUT descriptor with the same address,
				// topic and caption.
				if (module.accepts(3, 0))  // input
					nodeList.add(new Descriptor(DeviceCategory.INPUT, address, 128, topic, caption, help));
			}
		}
		// The node list is sent before the module device data.
		sendNodes(NodeList.copyOf(nodeList));
		sendDeviceData(ModuleGroup.createFrom("modules=" + count, moduleList));
	}


	private void handleAspectEvent(Oc32Message msg) {
		// Four payload bytes are read below: two marker bytes, the pin and the state.
		if (msg.payloadLength() < 4) {
			LOG7.warning("Aspect event has not enought bytes");
			return;
		}

		int ofs = msg.getDataOffset();
		// Only messages whose first two bytes at the data offset are 0 and 1 are treated as aspect
		// events.
		if (msg.getByte(ofs) == 0 && msg.getByte(ofs+1) == 1) {
			int mid = msg.getType();
			int fid = msg.getByte(ofs+2);
			int state = msg.getByte(ofs+3);
			boolean on = state != 0;
			// as pseudo address
			ElementId pseudo = Oc32Util.makeTelegram(DeviceCategory.INPUT, mid, fid);
			AbstractSet<RollingStock> trains = getCommandQueue().getByReference(pseudo);
			if (trains.isEmpty()) {
				// nothing attached to the pseudo address; set entry
				int sid = (mid << 7) + fid + 1;
				setFunctionState(sid, on);
			}
			else {
				// update all attached elements
				for (RollingStock loco: trains) {
					// convert state
					FeedbackType xtyp = loco.getType();

					TimedValue xval;
					// For single-bit types with state 0x7f, a true flag is applied first. Then
					// that flag XORed with the type's maximum value is applied, so two commands
					// are sent.
					if (!xtyp.isMultiBit() && state == 0x7f) {
						TimedValue pulse = TimedValue.fromFlagNow(true);
						applyCommandTimed(loco, pulse);
						xval = pulse.xorWith(xtyp.getMaxValue());
					}
					else {
						xval = TimedValue.fromValueNow(state);
					}
					applyCommandTimed(loco, xval);
				}
			}
			if (LOG7.isLoggable(Level.FINE)) {
				LOG7.info("Feedback event for module " + mid + " on pin " + fid + " with aspect " + state);
			}
		}
		else {
			LOG7.warning("Not an aspect event: " + msg);
		}
	}


	private void handleOperationalEvent(Oc32Message msg) {
		if (msg.payloadLength() < 2) {
			LOG7.warning("Operational event has only one data byte");
			return;
		}


		// The second data byte picks the event kind, and only kind 1 is decoded further.
		int type = msg.getDataByte(1);
		if (type == 1) {
			handleAspectEvent(msg);
		}
		else {
			if (LOG7.isLoggable(Level.CONFIG))
				LOG7.config("Event: " + msg);
		}
	}


	private void handleSystemResponse(Oc32Message msg) {
		if (msg.payloadLength() < 2) {
			LOG7.warning("System response has only one data byte");
			return;
		}
		final int type = msg.getDataByte(1);
		// get module from message
		final int module = msg.getType();
		// get editable module
		Oc32Channel editable = session2.getModule(module);
		// Responses for modules the session does not know are logged and then dropped.
		if (editable == null) {
			if (LOG7.isLoggable(Level.FINE)) {
				LOG7.info("System for module " + module + " : " + msg);
			}
			return;
		}
		// Each case republishes only when the value differs from what is stored, so repeated
		// identical replies cause no extra sends.
		switch (type) {
			case 0x00: {
				final int major = msg.getDataByte(2);
				final int minor = msg.getDataByte(3);
				final int upgrade = msg.getDataByte(4);
				final int revision = msg.getDataByte(5);
				final String version = major + "." + minor + "." + upgrade + "." + revision;
				if (!version.equals(editable.getName())) {
					editable.setListener(Version.of(major, minor, upgrade, revision), version);
					publishModules();
				}
				if (LOG7.isLoggable(Level.CONFIG))
					LOG7.config("Software version of module " + module + " is " + version);
				break;
			}

			case 0x01: {
				final StringBuilder hw = new StringBuilder();
				// Data bytes 2 to 5 each describe one pin type and are joined with colons. For
				// example, 1, 2, 3, 9 gives "Sink:Source:Sink/Source:?".
				for (int i=0; i<4; i++) {
					if (i != 0)
						hw.append(":");
					hw.append(describePinType(msg.getDataByte(i+2)));
				}
				String label = hw.toString();
				if (!label.equals(editable.getLabel())) {
					// set hardware of module
					editable.setLabel(label);
					publishModules();
				}
				if (LOG7.isLoggable(Level.CONFIG))
					LOG7.config("Hardware of module " + module + " is " + label);
				break;
			}

			case 0x04: {
				final int address = msg.getDataByte(2);
				if (editable.getIndex() != address) {
					// set DCC address of module
					editable.setIndex(address);
					publishModules();
				}
				if (LOG7.isLoggable(Level.CONFIG))
					LOG7.config("DCC address of module " + module + " is " + address);
				break;
			}

			case 0x0a: {
				final String prefix = msg.readString(2, 0);
				if (!prefix.equals(editable.getPrefix())) {
					// set prefix of module
					editable.setPrefix(prefix);
					publishModules();
				}
				if (LOG7.isLoggable(Level.CONFIG))
					LOG7.config("ID of module " + module + " is " + prefix);
				break;
			}

			default: {
				if (LOG7.isLoggable(Level.FINE)) {
					LOG7.info("System: " + msg);
				}
			}
		}
	}


	/**
	 * Codes 0 to 3 have names, and any other value gives "?".
	 */
	private String describePinType(int pin) {
		switch (pin) {
			case 0: return "Res";
			case 1: return "Sink";
			case 2: return "Source";
			case 3: return "Sink/Source";
			default: return "?";
		}
	}



	/////////////// public API

	@Override
	protected void initializeDevices() {
		super.initializeDevices();
		// The session's closeOnce runs after the superclass initialization.
		session2.closeOnce();
	}


	@Override
	protected void initLocomotives() throws IOException {
		// Pending input is flushed first, so the replies read afterwards belong to these queries.
		session2.flushInput();

		// request some module info
		session2.send(new int[]{0x70, 0x0a});
		session2.send(new int[]{0x70, 0x04});
		session2.send(new int[]{0x70, 0x01});
		session2.send(new int[]{0x70, 0x00});
	}


	final void dispatchEvent(Oc32Message msg) {
		// 0x00 means an operational event and 0x70 a system response; anything else is only
		// logged.
		final int serial = msg.getDataByte(0);
		switch (serial) {
			case 0x00: handleOperationalEvent(msg); break;
			case 0x70: handleSystemResponse(msg); break;
			default: LOG7.info("Event: " + msg);
		}
	}



	@Override
	public void send(OM32Request request) {
		session2.send(request);
	}

}
