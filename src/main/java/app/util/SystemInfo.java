/*
 * Reads platform details from system properties and the network through static getters that
 * delegate to one replaceable instance, so a subclass can override the protected read methods. The
 * constructor captures java.version once and parses it, and the version label derives from that
 * parse. The host name comes from InetAddress, with the hostname command as a fallback.
 */
package app.util;

import app.project.Version;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class SystemInfo {

    /**
     * Volatile so that a replacement made by setInstance is seen by all threads.
     */
    private static volatile SystemInfo instance = new SystemInfo();

    private final String javaVersion;
    private final Version versionInfo;
    
    public SystemInfo() {
        this.javaVersion = System.getProperty("java.version");
        // versionInfo is null when parsing fails; readJavaVersionLabel then uses the raw string.
        this.versionInfo = Version.parse(this.javaVersion);
    }
    
    // Static accessors delegate to the current instance, which setInstance may replace.
    
    public static String getHostName() {
        return instance.readHostName();
    }

    protected static final void setInstance(SystemInfo newInstance) {
        // SystemInfo does not override equals, so unless a subclass does, only the very same
        // object is skipped.
        if (!instance.equals(newInstance)) {
            instance = newInstance;
        }
    }
    
    public static String getJavaHome() {
        return instance.readJavaHome();
    }

    public static String getJavaVersionLabel() {
        return instance.readJavaVersionLabel();
    }
    
    public static String getJavaVendor() {
        return instance.readJavaVendor();
    }
    
    public static String getJavaVersion() {
        return instance.readJavaVersion();
    }
    
    public static String getAbi() {
        return instance.readAbi();
    }
    
    public static String getOsArch() {
        return instance.readOsArch();
    }
    
    public static String getOsName() {
        return instance.readOsName();
    }
    
    public static String getOsVersion() {
        return instance.readOsVersion();
    }
    
    public static String getUserHome() {
        return instance.readUserHome();
    }
    
    public static String getUserName() {
        return instance.readUserName();
    }

    protected String readHostName() {
        String result;
        try {
            InetAddress inetAddress = InetAddress.getLocalHost();
            // Uses the local address's name unless that address is wildcard, loopback or
            // link-local; in that case the hostname command is tried first, and getHostName is
            // used only if the command returns an empty string.
            result = inetAddress.isAnyLocalAddress() || inetAddress.isLoopbackAddress() || inetAddress.isLinkLocalAddress()
                    ? this.readHostNameFromCommand()
                    : "";
            if (result.length() == 0) {
                result = inetAddress.getHostName();
            }
            return result;
        } catch (UnknownHostException e) {
        }
        // When the local host cannot be resolved, the command is the only source, and it may
        // return an empty string.
        return this.readHostNameFromCommand();
    }
    
    protected String readJavaHome() {
        return System.getProperty("java.home");
    }

    protected String readJavaVersionLabel() {
        if (this.versionInfo != null) {
            int major = this.versionInfo.getMajor();
            // A version parsed as major 1, minor 8 gives "Java 8", while major 17 gives "Java 17".
            return "Java " + (major == 1 ? this.versionInfo.getMinor() : major);
        }
        return "Java " + this.javaVersion;
    }

    protected String readJavaVendor() {
        return System.getProperty("java.vendor");
    }

    protected String readJavaVersion() {
        return this.javaVersion;
    }

    protected String readAbi() {
        // System.getProperty returns null when the JVM does not set this property.
        return System.getProperty("sun.arch.abi");
    }
    
    protected String readOsArch() {
        return System.getProperty("os.arch");
    }
    
    protected String readOsName() {
        return System.getProperty("os.name");
    }
    
    protected String readOsVersion() {
        return System.getProperty("os.version");
    }

    protected String readUserHome() {
        return System.getProperty("user.home");
    }
    
    protected String readUserName() {
        return System.getProperty("user.name");
    }
    
    protected String readHostNameFromCommand() {
        try {
            // Runs the hostname program and returns its first output line trimmed; an IOException
            // is printed and, like having no output, yields an empty string.
            Process process = Runtime.getRuntime().exec("hostname");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 80);
            String line = reader.readLine();
            if (line != null) {
                return line.trim();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

}
