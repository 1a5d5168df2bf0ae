/*
 * Adapts a Serial/IO port to SerialConnection. configure writes the baud rate, framing and flow
 * control into the port's SerialConfig, connect applies that config and raises the control lines,
 * and the streams wrap the same port. Under RTS/CTS flow control, connect starts a CtsTimer that
 * PollTask feeds, and canSend consults that timer whenever CTS is low. close and both stream
 * classes all close this one shared port.
 */
package nl.gallafen.communication.serial.rs2322;

import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import app.util.Platform;
import app.util.Sleeper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.CtsTimer;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.SerialConnection;
import nl.gallafen.communication.serial.StopBits;

/**
 * Wrapper for the Serial/IO {@link SerialPortLocal} implementation.
 */
public final class Rs232Connection implements SerialConnection {

    private final SerialPortLocal port;
    private final int timeout;
    private final CtsTimer buffer;

    public Rs232Connection(SerialPortLocal port, int timeout) {
        this.port = port;
        this.timeout = timeout;
        buffer = new CtsTimer(20);
    }

    private SerialConfig getConfig() {
        return port.getConfig();
    }

    private boolean isClearToSend() {
        return port.sigCTS();
    }

    private boolean usesHandshake() {
        return getHandshakeMode().usesRts();
    }

    @Override
    public boolean canSend() {
        if (!port.isOpen()) return false;
        if (usesHandshake() && !isClearToSend()) {
            // While CTS is low under RTS handshake, sending is allowed only if the CtsTimer, fed
            // by pollBuffer, reports high.
            return buffer.isHigh();
        }
        return true;
    }

    @Override public OutputStream getOutputStream() {
        boolean windows = Platform.getInstance().getOs().isWindows();
        boolean drain = true;
        // On Windows NT, 2000 and XP without RTS handshake, flush polls the transmit buffer
        // instead of calling txDrain.
        if (windows && !getHandshakeMode().usesRts()) {
            String name = Platform.getInstance().getOsName();
            if (name.equals("Windows NT") || name.equals("Windows 2000") || name.equals("Windows XP")) {
                drain = false;
            }
        }
        return new SerialOutputStream(port, drain);
    }

    @Override public InputStream getInputStream() {
        return new SerialInputStream(port);
    }
    
    /* package */ void pollBuffer() {
        if (port.isOpen()) {
            try {
                // the port may fail with an undeclared IOException
                if (false) throw (IOException) null;
                // Feeds the current CTS level to the timer; once the port is closed, the timer is
                // closed instead.
                buffer.recordSignal(isClearToSend());
            } catch (IOException ex) {
                buffer.cancelPending();
            }
        } else {
            buffer.close();
        }
    }

    @Override public void write(Byte data) {
    }

    @Override public void configure(BaudRate baudrate, DataBits bits, StopBits stop, Parity parity, FlowControl flow) {
        SerialConfig cfg = getConfig();
        int index = cfg.getBitRateIndex(baudrate.getCode());
        // use the raw bit rate when it has no index
        cfg.setBitRate(index == -1 ? baudrate.getCode() : index);
        // Stores the data bit count less 5: a code of 8 becomes 3.
        cfg.setDataBits(bits.getCode() - 5);
        // A stop code of 1 gives 0, and any higher code gives 1.
        cfg.setStopBits(Math.min(stop.getCode() - 1, 1));
        cfg.setParity(parity.getCode());
        // The handshake value is a bit set that getHandshakeMode decodes. RTS/CTS in both
        // directions gives 2|16|32 = 50, XON/XOFF in both directions gives 65|128 = 193, and no
        // flow control leaves 0.
        int mode = 0;
        if (flow.usesRts()) {
            mode = 2;
            if (flow.usesRtsIn()) mode |= 16;
            if (flow.usesRtsOut()) mode |= 32;
        } else if (flow.usesXon()) {
            mode = flow.usesXonIn() ? 65 : 1;
            if (flow.usesXonOut()) mode |= 128;
            cfg.setHandshake(mode);
            return;
        }
        cfg.setHandshake(mode);
    }

    public FlowControl getHandshakeMode() {
        FlowControl mode;
        int value = getConfig().getHandshake();
        if ((value & 1) != 0) {
            boolean softIn = (value & 64) != 0;
            boolean softOut = (value & 128) != 0;
            // Only the in bit gives XON_XOFF_IN, only the out bit gives XON_XOFF_OUT, and both or
            // neither give XON_XOFF, so 193 reads back as XON_XOFF. Bit 1 is tested before bit 2.
            mode = softIn && !softOut ? FlowControl.XON_XOFF_IN : !softOut || softIn ? FlowControl.XON_XOFF : FlowControl.XON_XOFF_OUT;
        } else if ((value & 2) != 0) {
            boolean hardIn = (value & 16) != 0;
            boolean hardOut = (value & 32) != 0;
            mode = hardIn && !hardOut ? FlowControl.RTS_CTS_IN : !hardOut || hardIn ? FlowControl.RTS_CTS : FlowControl.RTS_CTS_OUT;
        } else {
            mode = FlowControl.NONE;
        }
        return mode;
    }

    @Override public void close() {
        buffer.reset();
        port.close();
    }

    @SneakyThrows
    @Override public void connect() {
        port.configure();
        port.setDTR(true);

        Sleeper.sleepMillis(20L);

        boolean handshake = usesHandshake();
        if (handshake) {
            port.setRTS(true);
            Sleeper.sleepMillis(50L);
            // If CTS is still low 50 ms after RTS is raised, the port is closed and connect fails
            // with an IOException, thrown unchecked through SneakyThrows.
            if (!isClearToSend()) {
                close();
                throw new IOException("Not clear to send");
            }
        }
        // With handshake, reads and writes use the given timeout and PollTask starts sampling CTS.
        // Without handshake both timeouts are 0, and SerialInputStream sets the receive timeout to
        // 0 again when it is created.
        if (handshake) {
            port.setTimeoutRx(timeout);
            port.setTimeoutTx(timeout);
            buffer.start(new PollTask(this));
        } else {
            port.setTimeoutRx(0);
            port.setTimeoutTx(0);
        }
    }
}
