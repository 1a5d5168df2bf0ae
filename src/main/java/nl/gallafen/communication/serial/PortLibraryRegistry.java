/*
 * Picks the single PortLibrary for the process once, when the class loads, from the system
 * property serial.port.lib. A missing or blank value builds the default composite. A comma list
 * combines the named libraries and skips names it does not know. A single name selects one
 * library. getLibrary hands out that choice, and shutdown closes the network provider's entries.
 */
package nl.gallafen.communication.serial;

import app.util.ImmutableSet;
import app.util.Platform;

import java.util.logging.Logger;

import nl.gallafen.communication.serial.ftdi.FtdiPortLibrary;
import nl.gallafen.communication.serial.network.NetworkProvider;
import nl.gallafen.communication.serial.platform.PlatformPortProvider;
import nl.gallafen.communication.serial.rs232.Rs232Provider;
import nl.gallafen.communication.serial.rs2322.RS232Provider;
import nl.gallafen.ftdi.usb.FtdiDevice;

public final class PortLibraryRegistry {

    private static final Logger log = Logger.getLogger(PortLibraryRegistry.class.getName());

    private static volatile PortLibrary library;

    static {
        String key = System.getProperty("serial.port.lib");
        // Trimmed and lowercased, so "  FTDI " is handled as "ftdi".
        String name = (key == null) ? "" : key.trim().toLowerCase();
        // A single unrecognised name leaves the library null, because createLibraryByName returns
        // null for it.
        library = (name.length() == 0) ? createDefaultLibrary() : createLibrary(name);
    }

    private static PortLibrary createLibrary(final String key) {
        if (!key.contains(",")) {
            return createLibraryByName(key);
        }
        // Splits on a comma plus any following whitespace, so "ftdi, network" gives "ftdi" and
        // "network".
        String[] persistentNames = key.split(",\\s*");
        ImmutableSet<PortLibrary> np = ImmutableSet.empty();
        for (String persistentName : persistentNames) {
            PortLibrary lib = createLibraryByName(persistentName);
            if (lib != null) {
                np = np.plus(lib);
            }
        }
        return CompositeSerialPortType.combine(np);
    }

    public static final void shutdown() {
        NetworkProvider.getInstance().closeEntries();
    }

    public static final PortLibrary getLibrary() {
        return library;
    }

    private static PortLibrary createLibraryByName(final String name) {
        // Matching is by prefix, so "ftdi2" also selects FTDI. "default" gives only the platform
        // provider, not the default composite.
        return (name.startsWith("ftdi")) ? createFtdiLibrary()
                : (name.startsWith("serialio")) ? createSerialIoLibrary()
                : (name.startsWith("rxtx")) ? createRxtxLibrary()
                : (name.startsWith("network") || name.startsWith("ip")) ? NetworkProvider.getInstance()
                : (name.startsWith("default")) ? PlatformPortProvider.getInstance()
                : null;
    }

    private static PortLibrary createDefaultLibrary() {
        // On a network-only platform the result is the network provider alone, with no composite.
        if (Platform.isNetworkOnly()) {
            return NetworkProvider.getInstance();
        }
        ImmutableSet<PortLibrary> np = ImmutableSet.empty();
        PortLibrary funcLib = createFtdiLibrary();
        if (funcLib != null) {
            np = np.plus(funcLib);
        }
        PortLibrary sp;
        // Both branches try the platform provider first. Only the second also tries SerialIO
        // before falling back to RXTX.
        if (Platform.current().getSystem().getMajor()) {
            sp = PlatformPortProvider.getInstance();
            if (sp == null) {
                sp = createRxtxLibrary();
            }
        } else {
            sp = PlatformPortProvider.getInstance();
            if (sp == null) {
                sp = createSerialIoLibrary();
                if (sp == null) {
                    sp = createRxtxLibrary();
                }
            }
        }
        if (sp != null) {
            np = np.plus(sp);
        }
        // Outside network-only mode the network provider is always added, after FTDI and the
        // serial library.
        np = np.plus(NetworkProvider.getInstance());
        return CompositeSerialPortType.combine(np);
    }

    private static PortLibrary createFtdiLibrary() {
        if (FtdiDevice.isAvailable()) {
            FtdiPortLibrary ftdi = new FtdiPortLibrary();
            log.info("FTDI serial port package found");
            return ftdi;
        }
        log.config("FTDI direct driver not loaded");
        return null;
    }

    private static PortLibrary createRxtxLibrary() {
        Rs232Provider rxtx = null;
        try {
            // Probes for a class of the RXTX package before constructing the provider. A missing
            // class is logged at config level as a normal absence. Any other Throwable, including
            // one thrown by the constructor, is logged as a warning with its stack trace. Either
            // way null is returned.
            Class.forName("gnu.io.PortInUseException");
            rxtx = new Rs232Provider();
            log.info("RXTX serial port package found");
        } catch (ClassNotFoundException e) {
            log.config("RXTX serial port package not installed");
        } catch (Throwable th) {
            log.warning("RXTX serial port package not installed");
            th.printStackTrace();
        }
        return rxtx;
    }

    private static PortLibrary createSerialIoLibrary() {
        RS232Provider serialio = null;
        try {
            // Same probe-then-construct pattern as the RXTX case, for the SerialIO package.
            Class.forName("Serialio.SerialPort");
            serialio = new RS232Provider();
            log.info("SerialIO serial port package found");
        } catch (ClassNotFoundException e) {
            log.config("SerialIO serial port package not installed");
        } catch (Throwable th) {
            log.warning("SerialIO serial port package not installed");
            th.printStackTrace();
        }
        return serialio;
    }
}
