/*
 * Wraps a local gnu.io SerialPort as a SerialConnection. configure sets the line parameters;
 * connect sizes the buffers, sets the receive timeout and registers this object for line-error and
 * CTS events; close unregisters and releases the port. With hardware flow control, sending is
 * allowed while CTS is raised or within 500 ms of the last CTS change. lastDataTime tracks that
 * change: the event thread writes it and canSend reads it. Streams come straight from the port,
 * with @SneakyThrows letting their checked exceptions pass undeclared.
 */
package nl.gallafen.communication.serial.rs232;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.SerialConnection;
import nl.gallafen.communication.serial.StopBits;

public final class Rs232Port implements SerialConnection,SerialPortEventListener {
	private static Logger logger = Logger.getLogger(Rs232Port.class.getName());
	
	private final SerialPort port;
	/**
	 * Receive timeout in ms, applied in connect only when flow control uses RTS.
	 */
	private final int receiveTimeout;
	/**
	 * Read by canSend without locking. close resets it to 0, so the 500 ms grace period in
	 * canSend has passed after a close.
	 */
	private volatile long lastDataTime;
	
	public Rs232Port(SerialPort port, int receiveTimeout) {
		super();
		this.port = port;
		this.receiveTimeout = receiveTimeout;
	}
	
	private void logSettings() {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Output buffer size :" + port.getOutputBufferSize());
			logger.fine("Input buffer size :" + port.getInputBufferSize());
			logger.fine("Receive timeout " + (port.isReceiveTimeoutEnabled() ? port.getReceiveTimeout() + " ms" : "disabled"));
			logger.fine("Receive threshold " + (port.isReceiveThresholdEnabled() ? port.getReceiveThreshold() + " bytes" : "disabled"));
			logger.fine("Receive framing " + (port.isReceiveFramingEnabled() ? port.getReceiveFramingByte() + " byte" : "disabled"));
		}
	}
	
	@Override
	public boolean canSend() {
		// True while sending is possible: no hardware flow control, CTS raised, or less than 500 ms since lastDataTime
		return !getFlowControl().usesRts() || port.isCTS() || System.currentTimeMillis() - lastDataTime < 500;
	}

	@Override
	@SneakyThrows
	public OutputStream getOutputStream() {
		return port.getOutputStream();
	}

	@Override
	@SneakyThrows
	public InputStream getInputStream() {
		return port.getInputStream();
	}

	public FlowControl getFlowControl() {
		// Read from the port's current mode on each call, so it follows the last configure.
		return FlowControl.fromValue(port.getFlowControlMode());
	}

	@Override
	public void write(Byte value) {
	}

	/**
	 * A CTS change starts the 500 ms grace period that canSend reads; line errors, which connect
	 * asks to be notified of, are logged.
	 */
	@Override
	public void serialEvent(SerialPortEvent event) {
		switch (event.getEventType()) {
		case SerialPortEvent.CTS:
			lastDataTime = System.currentTimeMillis();
			break;
		case SerialPortEvent.BI:
		case SerialPortEvent.FE:
		case SerialPortEvent.OE:
		case SerialPortEvent.PE:
			logger.warning("Serial line error (event " + event.getEventType() + ")");
			break;
		default:
			break;
		}
	}
	
	@Override
	public void configure(BaudRate baudRate,DataBits dataBits,StopBits stopBits,Parity parity,FlowControl flowControl) {
		try {
			// Unsupported combinations raise UnsupportedCommOperationException, rethrown unchecked
			// so configure declares no checked exception.
			port.setSerialPortParams(baudRate.getCode(), dataBits.getCode(), stopBits.getCode(), parity.getCode());
			port.setFlowControlMode(flowControl.getCode());
		} catch (UnsupportedCommOperationException e) {
			throw new UnsupportedOperationException(e);
		}
	}
	
	@Override
	public void close() {
		// The listener is removed before the port is closed so serialEvent is not left registered
		// on a closed port.
		port.removeEventListener();
		port.close();
		lastDataTime = 0l;
	}
	
	@Override
	@SneakyThrows
	public void connect() {
		FlowControl flowControl = getFlowControl();
		boolean hasRTS = flowControl.usesRts();
		// Without RTS flow control setup runs at once; with it CTS must already be raised,
		// otherwise the port is closed and connect fails.
		if (!hasRTS || port.isCTS()) {
			port.setInputBufferSize(1024);
			port.setOutputBufferSize(1024);
						
			if (hasRTS)
				try {
					// A driver without receive timeouts only logs this; setup continues.
					port.enableReceiveTimeout(receiveTimeout);
				} catch (UnsupportedCommOperationException e) {
					logger.info("Receive timeout not supported");
				}
			else
				port.disableReceiveTimeout();
			
			port.notifyOnBreakInterrupt(true);
			port.notifyOnFramingError(true);
			port.notifyOnOverrunError(true);
			port.notifyOnParityError(true);
			// CTS notifications feed lastDataTime through serialEvent.
			port.notifyOnCTS(true);
			try {
				port.addEventListener(this);
			} catch (TooManyListenersException e) {
				// A refused listener is only logged; connect still returns normally, and no events
				// reach serialEvent.
				logger.severe("Cannot add listener to serial port");
			}
			logSettings();
		} else {
			close();
			// @SneakyThrows lets this checked IOException escape although connect declares none.
			throw new IOException("Not clear to send");
		}
	}
}
