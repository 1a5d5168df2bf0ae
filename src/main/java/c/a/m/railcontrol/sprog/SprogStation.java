/*
 * Session that drives the adapter. A SprogProtocol carries the text commands, and a DccSender
 * built on it queues DCC packets for vehicles and accessories. A FeedbackAdapter turns address
 * events into slot transmissions on that sender and is registered in clearQueue and unregistered
 * in afterStart. initLocomotives probes the adapter and sends its reply text on. flush powers the
 * track on before enabling the sender, and stop disables the sender before powering off.
 * Configuration variable requests go either to the main track as queued packets or to the
 * programming track through readCv and writeCv.
 */
package c.a.m.railcontrol.sprog;

import app.control.AbstractDecoderController;
import app.control.ControlInterface;
import app.control.LocSpeedInfo;
import app.control.MessageDispatcher;
import app.control.Outcome;
import app.control.PowerState;
import app.control.SessionMarker;
import app.control.StreamPair;
import app.control.Transmitter;
import dcc.packet.DccSender;
import app.railway.control.Address;
import app.railway.control.Address2;
import app.railway.control.AddressChain;
import app.railway.control.BitVector;
import app.railway.control.ConfigurationCommand;
import app.railway.control.Controller;
import app.railway.control.LayoutController;
import app.railway.control.Locomotive;
import app.railway.control.TrackPosition;
import train.net.protocol.DecoderProtocol;
import train.net.protocol.Protocol;

import java.io.IOException;

/**
 * Session with a SPROG DCC adapter.
 */
public final class SprogStation extends AbstractDecoderController {

	private final SprogProtocol protocol;
	private final Transmitter sender;
	private final MessageDispatcher feedback;
	
	public SprogStation(StreamPair ports, SprogFactory context) {
		super(context, 1 << 14, 1 << 11);
		context.clear();
		// The protocol is built first because the DccSender writes through it. The factory serves
		// as the protocol's error listener and is passed to the sender as well.
		protocol = new SprogProtocol(ports, context);
		context.clear();
		sender = new DccSender(protocol, context, context);
		LayoutController layout = context.getSettings();
		ControlInterface control = context.getOwner();
		feedback = new FeedbackAdapter(this, layout, control, sender);
	}

	@Override
	public void flush() throws IOException {
		protocol.powerOn();
		sender.setEnabled(true);
		dispatch(PowerState.GO);
	}

	/**
	 * Closes the sender before the protocol stream it writes through.
	 */
	@Override
	protected void initializeDevices() {
		sender.close();
		protocol.closeOnce();
	}

	@Override
	protected void initFeedbacks() {}

	/**
	 * flushInput runs first so the adapter's mode word is set before the queue is emptied. The
	 * stored reply can be null if the adapter never answered, and it is passed to sendText as it
	 * is.
	 */
	@Override
	protected void initLocomotives() throws IOException {
		protocol.flushInput();
		sender.flushQueue();
		sendText(protocol.getReply());
	}

	@Override
	protected void afterStart() {
		super.afterStart();
		feedback.unregister();
	}
	
	@Override
	protected void clearQueue() {
		feedback.register();
		super.clearQueue();
	}
	
	/**
	 * The address itself serves as the session marker, which writeAccessory casts back to
	 * Address2.
	 */
	@Override
	protected SessionMarker createAccessoryState(Address2 address,
			int bitNumber, Controller slot) {
		prepare(address, bitNumber, slot);
		return address;
	}

	@Override
	protected Outcome writeAccessory(SessionMarker entry, boolean active) {
		return writeAccessory((Address2) entry, active);
	}
	
	/**
	 * SUCCEEDED if the sender accepted the queued accessory state, FAILED otherwise.
	 */
	protected Outcome writeAccessory(Address2 address, boolean active) {
		return (sender.queueAccessoryState(DecoderProtocol.DCC, address, active)) ? Outcome.SUCCEEDED
				: Outcome.FAILED;
	}

	protected Address2 prepare(Address2 address, int bitNumber, Controller slot) {
		return address;
	}

	@Override
	public void setTimeout(int responseTimeout) {} // ignore

	@Override
	public void sendMessage(Locomotive item) {
		sender.transmit(item);
	}

	/**
	 * Non-DCC vehicles are skipped. A first-position request goes to handleService. A main-track
	 * request is queued to the vehicle's address only when that address is positive, and a missing
	 * assignment counts as 0. Any other request is carried out on the programming track: writing
	 * CV 3 with value 10 sends "C 3 10" and broadcasts (address, 3, 10) on OK, or (address, 3, -1)
	 * without it. The local protocol shadows the field, so the field is reached as this.protocol.
	 */
	@Override
	public void sendRequest(Locomotive loco, TrackPosition info, ConfigurationCommand idParam) throws IOException {
		Protocol protocol = loco.getController().getProtocol();
		if (!protocol.isDcc()) {
			return;
		}
		Address entry = loco.getAssignment();
		int address = entry != null ? entry.getValue() : 0;
		int n = info.getIndex();
		if (info.isFirst()) {
			handleService(info.getType(), idParam.getUnsignedValue());
		} else if (info.isMain()) {
			if (address > 0) {
				sender.queueSlot(protocol, address, n, idParam);
			}
		} else {
			int newValue;
			if (idParam.isReadAction()) {
				newValue = this.protocol.readCv(n);
			} else if (idParam.isByteAction()) {
				newValue = idParam.getUnsignedValue();
				if (!this.protocol.writeCv(n, newValue)) {
					newValue = -1;
				}
			} else {
				return;
			}
			broadcastState(address, n, newValue);
		}
	}

	@Override
	public void sendMessageWithHandler(Locomotive item, BitVector group) throws IOException {
		writeFunctionGroups(item, group);
	}
	
	/**
	 * Returns false without sending when the vehicle's protocol is not DCC.
	 */
	@Override
	protected boolean setSpeedStep(LocSpeedInfo info, int value) {
		if (!info.getProtocol2().isDcc()) {
			return false;
		}
		sender.sendBlock(info, value);
		return true;
	}

	@Override
	protected boolean setFunctionGroup(Locomotive item, int group, BitVector value, int functionCount) {
		if (!item.getController().getProtocol().isDcc()) {
			return false;
		}
		sender.transmitWithOptions(item, group, value, functionCount);
		return true;
	}
	
	/**
	 * Unlike the vehicle methods, there is no protocol check here; the bits are always queued as
	 * DCC.
	 */
	@Override
	protected boolean setAccessoryBits(Controller item, int group, int bitMap) {
		return sender.queueAccessory(DecoderProtocol.DCC, group, bitMap);
	}
	
	@Override
	public void sendPacket(Controller item) {} // ignore

	/**
	 * Works like the vehicle case without the service branch: the address comes from the
	 * accessory's address chain, 0 when there is none, and programming-track results go to
	 * setFunctionValue, with -1 for a failed write.
	 */
	@Override
	public void sendPacketRequest(Controller item, TrackPosition info, ConfigurationCommand idParam) throws IOException {
		DecoderProtocol protocol = item.getProtocol();
		if (!protocol.isDcc()) {
			return;
		}
		AddressChain entry = item.getAddressChain();
		int address = entry != null ? entry.getNumber() : 0;
		int n = info.getIndex();
		if (info.isMain()) {
			if (address > 0) {
				sender.queueBlock(item, protocol, address, n, idParam);
			}
		} else {
			int newValue;
			if (idParam.isReadAction()) {
				newValue = this.protocol.readCv(n);
			} else if (idParam.isByteAction()) {
				newValue = idParam.getUnsignedValue();
				if (!this.protocol.writeCv(n, newValue)) {
					newValue = -1;
				}
			} else {
				return;
			}
			setFunctionValue(address, n, newValue);
		}
	}

	@Override
	public void cancelMessage(Locomotive item) {} // ignore

	/**
	 * Reverses flush: the sender is disabled before the track power goes off, and only then is
	 * STOP reported.
	 */
	@Override
	public void stop() throws IOException {
		sender.setEnabled(false);
		protocol.powerOff();
		dispatch(PowerState.STOP);
	}

}
