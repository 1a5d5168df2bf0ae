/*
 * Finds serial devices for the current operating system and opens them as NativePort objects. A
 * static initializer creates the single instance only when the native serial library is available,
 * so getInstance can return null. listPorts2 picks one scanner by OS; each appends PortInfo
 * entries to a shared list, which is returned as an immutable copy, and an OS with no scanner
 * gives an empty list. The Linux scan runs several passes over one filtered, sorted name array,
 * and each pass sets the names it used to null so a later, looser pass cannot list the same device
 * again.
 */
package nl.gallafen.communication.serial.platform;

import app.util.DequeList;
import app.util.ImmutableList2;
import app.util.NaturalOrder;
import app.util.Platform;
import app.util.Values;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import nl.gallafen.communication.serial.AbstractSerialPortType;
import nl.gallafen.communication.serial.NativeSerial;
import nl.gallafen.communication.serial.PortInfo;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.display.PortDescription;

public final class PlatformPortProvider extends AbstractSerialPortType {
    private static final Logger logger = Logger.getLogger(PlatformPortProvider.class.getName());
    /**
     * Read from the serial.port.count system property, with 4 passed as the fallback; it caps the
     * numbered ttyS and BSD ports.
     */
    private static final int maxPorts = Values.parseInt(System.getProperty("serial.port.count"), 4);
    /**
     * Stays null when the native library is missing, and callers of getInstance must handle that.
     */
    private static PlatformPortProvider instance;

    static {
        if (NativeSerial.isNativeAvailable()) {
            instance = new PlatformPortProvider();
            logger.info("Default serial port package found");
        } else {
            instance = null;
            logger.config("Default serial port driver not loaded");
        }
    }

    private PlatformPortProvider() {
        super(PortType.RS232);
    }

    // Moves the names that start with the marker followed by an uppercase letter to the front,
    // clears the rest and sorts the kept ones; returns how many were kept.
    private static int filterAndSortNames(String[] names, String marker) {
        int total = names.length;
        int nameLength = marker.length();
        int index = 0;
        for (int i = 0; i < total; i++) {
            String item = names[i];
            // With marker "tty", "ttyS0" is kept, while "ttys0" (lowercase after the marker) and
            // "tty" (nothing after it) are dropped.
            if (!item.startsWith(marker) || item.length() <= nameLength || !Character.isUpperCase(item.charAt(nameLength))) {
                continue;
            }
            // Compacts kept names in place into the front of the array, so only the first index
            // slots matter to the sort and the caller.
            if (index < i) {
                names[index] = names[i];
            }
            ++index;
        }
        for (int i = index; i < total; i++) {
            names[i] = null;
        }
        Arrays.sort(names, 0, index, NaturalOrder.CASE_SENSITIVE);
        return index;
    }

    /**
     * Resolves symlinks such as the entries under /dev/serial/by-id to the real device path; on an
     * I/O error it falls back to the bare file name.
     */
    private static String getCanonicalOrName(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException error) {
            return file.getName();
        }
    }

    /**
     * Probes baseName followed by each i in [start, finish) and skips missing files; nameFormat
     * gets the zero-based and one-based number, so i = 0 gives "Serial 0 (COM1)".
     */
    private static void addNumberedPorts(String nameFormat, List<PortInfo> ports, String baseName, int start, int finish) {
        for (int i = start; i < finish; i++) {
            File f = new File(baseName + i);
            if (!f.exists()) {
                continue;
            }
            String name = String.format(nameFormat, i, i + 1);
            ports.add(PortInfo.createRs232(f.getPath(), name));
        }
    }

    /**
     * Adds ports in a fixed order: by-id entries first, then ttyUSB devices, then ttyXXXn names,
     * then ttyS names, all from one sorted array.
     */
    private static void addLinuxPorts(List<PortInfo> ports) {
        addPortsFromById(ports, "/dev/serial/by-id");
        File devFile = new File("/dev");
        if (!devFile.isDirectory()) {
            return;
        }
        String[] names = devFile.list();
        int total = names != null ? filterAndSortNames(names, "tty") : 0;
        for (int i = 0; i < total; i++) {
            String item = names[i];
            // Example: "ttyUSB0" becomes "USB 0 (VCP)", since substring(6) drops the "ttyUSB"
            // prefix.
            if (item == null || !item.startsWith("ttyUSB")) {
                continue;
            }
            File file = new File(devFile, item);
            if (!file.exists()) {
                continue;
            }
            String name = "USB " + item.substring(6) + " (VCP)";
            ports.add(PortInfo.createRs232(file.getPath(), name));
            // Nulling matters here: "ttyUSB0" would also pass the next pass's uppercase check and
            // be listed a second time as "USB 0".
            names[i] = null;
        }
        // Names like ttyXXXn: three uppercase letters followed by a number.
        for (int i = 0; i < total; i++) {
            String item = names[i];
            // Character 3 is already known to be uppercase from the filter, so this check
            // completes three uppercase letters followed by at least one character, which must
            // parse as a number. Example: "ttyXYZ2" gives the label "XYZ 2".
            if (item == null || item.length() <= 6 || !Character.isUpperCase(item.charAt(4)) || !Character.isUpperCase(item.charAt(5))) continue;
            int num = Values.parseInt(item.substring(6), -1);
            if (num < 0) continue;
            File file = new File(devFile, item);
            if (!file.exists()) continue;
            String desc = item.substring(3, 6);
            // Two three-letter codes get fixed labels with a one-based COM number; any other code
            // is shown as the letters and the number.
            desc = "SNX".equals(desc) ? "SUNIX " + num + " (COM" + (num + 1) + ')' : ("AMA".equals(desc) ? "AMBA UART " + num + " (COM" + (num + 1) + ')' : desc + ' ' + num);
            ports.add(PortInfo.createRs232(file.getPath(), desc));
            names[i] = null;
        }
        for (int i = 0; i < total; i++) {
            String sname;
            String item = names[i];
            // Only ttyS names survive to this pass. A non-numeric suffix is listed without a COM
            // number, and a numeric one at or above maxPorts is skipped: with the default 4,
            // "ttyS1" becomes "Serial 1 (COM2)" and "ttyS4" is not listed.
            if (item == null || !item.startsWith("ttyS") || !new File(devFile, item).exists()) continue;
            String number = item.substring(4);
            int num = Values.parseInt(number, -1);
            if (num < 0) {
                sname = "Serial " + number;
                ports.add(PortInfo.createRs232(new File(devFile, item).getPath(), sname));
                names[i] = null;
                continue;
            }
            if (num >= maxPorts) continue;
            sname = "Serial " + number + " (COM" + (num + 1) + ")";
            ports.add(PortInfo.createRs232(new File(devFile, item).getPath(), sname));
            names[i] = null;
        }
    }

    /**
     * Lists every entry in the directory without an existence check and builds each description
     * from the entry's own name.
     */
    private static void addPortsFromById(List<PortInfo> ports, String dirName) {
        File dirFile = new File(dirName);
        if (!dirFile.isDirectory()) {
            return;
        }
        String[] names = dirFile.list();
        if (names != null) {
            for (String name : names) {
                File file = new File(dirName, name);
                PortDescription pString = describePort(file);
                ports.add(PortInfo.createFromDetails(file.getPath(), pString));
            }
        }
    }

    private static String prettify(String name) {
        return name.replace('_', ' ').trim();
    }

    // Splits a /dev/serial/by-id entry name into vendor, product and serial parts.
    private static PortDescription describePort(File file) {
        String deviceId = "";
        String appliance = "";
        String portPath = file.getName();
        // Strips the "usb-" prefix and the trailing "-if…" interface part before splitting on
        // underscores.
        if (portPath.startsWith("usb-")) {
            portPath = portPath.substring(4);
        }
        int interfaceIdx = portPath.lastIndexOf("-if");
        if (interfaceIdx > 0) {
            portPath = portPath.substring(0, interfaceIdx);
        }
        portPath = portPath.replace("__-__", " \u2194 ");
        // Names with this fixed prefix skip the underscore split: the vendor is the prefix itself,
        // and the name keeps the text from its last occurrence.
        if (portPath.startsWith("Keyspan")) {
            deviceId = "Keyspan";
            int svgWithIdx = portPath.lastIndexOf("Keyspan");
            if (svgWithIdx > 0) {
                portPath = portPath.substring(svgWithIdx);
            }
        } else {
            // 95 is the char code of '_', so these are the last and first underscore positions.
            // Example: "ABC_Serial_Adapter_A1B2" gives first 3 and last 18.
            int finalIndex = portPath.lastIndexOf(95);
            int appIndex = portPath.indexOf(95);
            // For these multi-word vendor prefixes, the split point is the end of the prefix
            // instead of the first underscore.
            for (String comp : new String[]{"Silicon_Labs", "Prolific_Technology_Inc."}) {
                if (!portPath.startsWith(comp)) continue;
                appIndex = comp.length();
                break;
            }
            // When there is no underscore (appIndex -1), the vendor stays empty and the whole text
            // becomes the name.
            if (appIndex >= 0) {
                String rawApp = portPath.substring(0, appIndex);
                deviceId = prettify(rawApp);
                // Equal indexes mean a single split point, so everything after it is the product
                // name and no serial part is taken.
                if (appIndex != finalIndex) {
                    String readablePortId = portPath.substring(finalIndex + 1);
                    // A last segment with no digits is kept in the product name. With a digit, as
                    // in "A1B2", it becomes the serial part, and the earlier example gives vendor
                    // "ABC", name "Serial Adapter" and serial "A1B2".
                    if (! containsDigit(readablePortId)) {
                        portPath = portPath.substring(appIndex + 1);
                    } else {
                        portPath = portPath.substring(appIndex + 1, finalIndex);
                        appliance = readablePortId;
                    }
                } else {
                    portPath = portPath.substring(appIndex + 1);
                }
            }
        }
        String name = prettify(portPath);
        String cpath = PlatformPortProvider.getCanonicalOrName(file);
        return new PortDescription(appliance, name, deviceId, cpath);
    }

    /**
     * Takes only "tty." entries, drops the prefix for the label and skips names starting
     * "Bluetooth" or "lpss"; the file is rebuilt with the prefix for the path.
     */
    private static void addMacPorts(List<PortInfo> ports) {
        String[] names;
        File devFile = new File("/dev");
        if (devFile.isDirectory() && (names = devFile.list()) != null) {
            for (String name : names) {
                if (!name.startsWith("tty.") || (name = name.substring(4)).startsWith("Bluetooth") || name.startsWith("lpss")) continue;
                File file = new File(devFile, "tty." + name);
                if (!file.exists()) continue;
                name = PlatformPortProvider.describeUsbName(name);
                ports.add(PortInfo.createRs232(file.getPath(), name));
            }
        }
    }

    public static ImmutableList2<PortInfo> listPorts2() {
        Platform os = Platform.current();
        DequeList<PortInfo> ports = DequeList.empty();
        switch (os.getOs()) {
            case MACOS: {
                PlatformPortProvider.addMacPorts(ports);
                break;
            }
            case LINUX: {
                PlatformPortProvider.addLinuxPorts(ports);
                break;
            }
            case SOLARIS: {
                PlatformPortProvider.addSolarisPorts(ports);
                break;
            }
            case BSD: {
                PlatformPortProvider.addNumberedPorts("Serial %d (COM%d)", ports, "/dev/ttyu", 0, maxPorts);
                break;
            }
            default:
                break;
        }
        return ImmutableList2.copyOf(ports);
    }

    /**
     * Maps known name prefixes to a provider label and trims the prefix: "usbmodem1421" becomes
     * "USB serial: 1421", and "SLAB_USBtoUART7" gives "USB to UART (7)" after its label. Unknown
     * names are returned unchanged.
     */
    private static String describeUsbName(String name) {
        String provider;
        if (name.startsWith("usbserial-")) {
            name = name.substring(10);
            provider = "USB FTDI: ";
        } else if (name.startsWith("usbmodem")) {
            name = name.substring(8);
            provider = "USB serial: ";
        } else if (name.startsWith("SLAB_")) {
            name = name.substring(5);
            if (name.startsWith("USBtoUART")) {
                String number = name.substring(9).trim();
                name = number.length() > 0 ? "USB to UART (" + number + ")" : "USB to UART";
            }
            provider = "Silicon Labs: ";
        } else if (name.startsWith("PL")) {
            provider = "Prolific: ";
        } else if (name.startsWith("KeySerial")) {
            name = name.substring(3);
            provider = "Keyspan: ";
        } else if (name.startsWith("USA")) {
            provider = "Keyspan: ";
        } else if (name.startsWith("Bluetooth-")) {
            name = name.substring(10);
            provider = "Bluetooth: ";
        } else {
            return name;
        }
        return provider + name;
    }

    /**
     * Numeric names in /dev/term are labelled as USB ports first. Single lowercase letters then
     * get COM numbers counting from 1 in the order File.list returns them, which is not sorted
     * here.
     */
    private static void addSolarisPorts(List<PortInfo> ports) {
        String[] names;
        File devFile = new File("/dev/term");
        if (!devFile.isDirectory()) {
            return;
        }
        int num = (names = devFile.list()) != null ? names.length : 0;
        for (int i = 0; i < num; i++) {
            File file;
            String name = names[i];
            if (name == null || Values.parseInt(name, -1) < 0 || !(file = new File(devFile, name)).exists()) continue;
            name = "USB " + name + " (VCP)";
            ports.add(PortInfo.createRs232(file.getPath(), name));
            names[i] = null;
        }
        int portNumber = 1;
        for (int i2 = 0; i2 < num; ++i2) {
            File file;
            String name = names[i2];
            if (name == null || name.length() != 1 || !Character.isLowerCase(name.charAt(0)) || !(file = new File(devFile, name)).exists()) continue;
            String desc = "Serial " + name + " (COM" + portNumber + ")";
            ports.add(PortInfo.createRs232(file.getPath(), desc));
            names[i2] = null;
            ++portNumber;
        }
    }

    public static PlatformPortProvider getInstance() {
        return instance;
    }

    private static boolean containsDigit(String value) {
        int total = value.length();
        for (int idx = 0; idx < total; ++idx) {
            if (! Character.isDigit(value.charAt(idx))) continue;
            return true;
        }
        return false;
    }

    @Override
    public ImmutableList2<PortInfo> listPorts() {
        return listPorts2();
    }

    @Override
    public NativePort openPort(String name, PortType type, String baudRate, int dataBits) throws IOException {
        // An unsupported type gives null rather than an exception, so callers must check the
        // result.
        if (!supportsType(type)) {
            return null;
        }
        // On macOS a bare name such as "usbmodem1421" is rebuilt as "/dev/tty.usbmodem1421"; full
        // /dev paths pass through unchanged.
        if (Platform.current().getOs().isMac() && !name.startsWith("/dev/")) {
            name = "/dev/tty." + name;
        }
        return new NativePort(name, baudRate, dataBits);
    }
}
