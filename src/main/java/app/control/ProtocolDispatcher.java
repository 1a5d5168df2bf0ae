/*
 * Routes vehicle, accessory and programming commands by protocol to one of two encoders that share
 * a single MultiGenerator. DCC goes to a GeneratorListener, and Motorola or MFX to a SinkListener.
 * Commands for protocols the encoders don't handle are dropped, and the queue methods return false
 * for them. The sender's lifecycle is driven directly: flushQueue starts it, close stops it and
 * setEnabled sets its running state.
 */
package app.control;

import app.railway.control.Address;
import app.railway.control.Address2;
import app.railway.control.BitVector;
import app.railway.control.ConfigurationCommand;
import app.railway.control.Controller;
import app.railway.control.Locomotive;
import dcc.packet.EncoderConfig;
import dcc.packet.PacketEncoder;
import galvenor.generator.EventDispatcher;
import train.net.protocol.DecoderProtocol;
import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;

/**
 * Hands vehicle, accessory and programming commands to the DCC or Motorola
 * packet encoder.
 */
public final class ProtocolDispatcher implements Transmitter {

  private final MultiGenerator sender;
  private final ProtocolSet store;
  private final PacketEncoder dccHandler;
  private final EventDispatcher motorolaHandler;

  public ProtocolDispatcher(Filter<Frame> filter, ProtocolSet store, EncoderConfig config,
      ErrorListener listener) {
    // Builds the MultiGenerator from the frame filter and the error listener.
    this(new MultiGenerator(filter, listener), store, config);
  }

  public ProtocolDispatcher(MultiGenerator sender, ProtocolSet store, EncoderConfig config) {
    this.sender = sender;
    this.store = store;
    // Both encoders get this dispatcher and the same sender, so their frames go through one
    // generator.
    dccHandler = new GeneratorListener(this, config, sender);
    motorolaHandler = new SinkListener(this, sender);
  }

  @Override
  public void flushQueue() {
    sender.start();
  }

  @Override
  public void close() {
    sender.stop();
  }

  @Override
  public void setEnabled(boolean running) {
    sender.setRunning(running);
  }

  public boolean supportsProtocol(Protocol protocol) {
    // Accepts DCC, Motorola and master. Within this class, only transmit and transmitSlot check
    // it.
    return protocol.isDcc() || protocol.isMotorola() || protocol.isMaster();
  }

  @Override
  public void sendBlock(LocSpeedInfo message, int count) {
    // Any other protocol falls to the empty default and sends nothing.
    switch (message.getProtocol2()) {
    case DCC:
      dccHandler.sendSpeedStep(message, count);
      break;
    case MOTOROLA:
    case MFX:
      motorolaHandler.emitSpeed(message, count);
      break;
    default:
    }
  }

  @Override
  public void transmit(Locomotive loc) {
    ProtocolAddress protocol = loc.getController();
    Protocol proto = protocol.getProtocol();
    if (supportsProtocol(proto)) {
      // Adds one speed-step entry per address in the vehicle's assignment chain, so a vehicle with
      // two chained addresses is queued twice. An empty chain adds none.
      Address chain = loc.getAssignment();
      while (chain != null) {
        sender.addSpeedStep(proto, chain.getValue());
        chain = chain.getNext();
      }
    }
  }

  @Override
  public void transmitSlot(Protocol protocol, int address) {
    if (supportsProtocol(protocol))
      sender.addSpeedStep(protocol, address);
  }

  @Override
  public void transmitWithOptions(Locomotive vehicle, int value, BitVector functions, int steps) {
    ProtocolAddress protocol = vehicle.getController();
    switch (protocol.getProtocol()) {
    case DCC:
      dccHandler.sendChanges(vehicle, value, functions, steps);
      break;
    case MOTOROLA:
    case MFX:
      motorolaHandler.emitFunctions(vehicle, value, functions, steps);
      break;
    default:
    }
  }

  @Override
  public boolean queueAccessory(DecoderProtocol protocol, int address, int aspect) {
    if (protocol.isDcc()) {
      dccHandler.sendAspect(address, aspect);
      return true;
    }
    return false;
  }

  @Override
  public boolean queueBlock(Controller accessory, DecoderProtocol protocol, int value, int index,
      ConfigurationCommand command) {
    if (protocol.isDcc()) {
      // DCC only. Plain accessories get an accessory CV operation and aspect devices a CV
      // operation; any other device type returns false with nothing sent.
      switch (accessory.getDeviceType()) {
      case DEFAULT:
        dccHandler.sendAccessoryCv(value, index, command);
        break;
      case ASPECT:
        dccHandler.sendCvOp(value, index, command);
        break;
      default:
        return false;
      }
      return true;
    }
    return false;
  }
  
  @Override
  public boolean queueAccessoryState(DecoderProtocol protocol, Address2 address, boolean on) {
    // Accepts both DCC and Motorola, while queueAccessory and queueSlot accept DCC only.
    if (protocol.isDcc()) {
      dccHandler.sendState(address, on);
      return true;
    } else if (protocol.isMotorola()) {
      motorolaHandler.emitDirection(address, on);
      return true;
    }
    return false;
  }

  @Override
  public boolean queueSlot(Protocol protocol, int address, int cv, ConfigurationCommand command) {
    if (protocol.isDcc()) {
      dccHandler.sendCvWrite(address, cv, command);
      return true;
    }
    return false;
  }

}
