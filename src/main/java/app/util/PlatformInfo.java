/*
 * Describes a platform by label, runtime kind, vendor and version. A static instance is built once
 * during class initialization from SystemInfo's Java label, version and vendor. create derives the
 * kind from the label's prefix and parses the version string, using 1.5 when parsing returns null.
 * getCurrent and checkVersion always use that startup instance.
 */
package app.util;

import app.project.Version;

public final class PlatformInfo {
    /**
     * Runtime families recognised from a label prefix by detectKind; UNKNOWN covers null and
     * unmatched labels.
     */
    public static enum RuntimeKind {
        UNKNOWN,
        JAVA,
        ANDROID,
        ROBOVM,
        OBJC,
        SWIFT;

        public boolean isObjc() {
            return this == RuntimeKind.OBJC;
        }

        public boolean isJava() {
            return this == RuntimeKind.JAVA;
        }

        /**
         * Mobile runtimes (as Platform.OsType.isRestricted: Android, iOS).
         */
        public boolean isRestricted() {
            return this == ANDROID || this == ROBOVM || this == OBJC || this == SWIFT;
        }
    }
    
    /**
     * Read once through SystemInfo during class initialization.
     */
    private static final String javaHome = SystemInfo.getJavaHome();
    /**
     * Static initializers run in order, so SystemInfo is consulted here once; a SystemInfo
     * replacement made later does not change this instance.
     */
    private static final PlatformInfo current = PlatformInfo.createCurrent();
    
    private final String label;
    private final RuntimeKind kind;
    private final String vendor;
    /**
     * Parsed version, which create never leaves null because it substitutes 1.5.
     */
    private final Version versionInfo;
    /**
     * Raw version string, kept as given and possibly null.
     */
    private final String version;

    /**
     * Case-sensitive prefix tests in a fixed order; e.g. "Java 17" gives JAVA, while "java 17" or
     * null gives UNKNOWN. With the default SystemInfo the label always starts with "Java ", so the
     * current kind is JAVA.
     */
    private static final RuntimeKind detectKind(String label) {
        if (label != null) {
            if (label.startsWith("Java")) {
                return RuntimeKind.JAVA;
            }
            if (label.startsWith("Android")) {
                return RuntimeKind.ANDROID;
            }
            if (label.startsWith("Robo")) {
                return RuntimeKind.ROBOVM;
            }
            if (label.startsWith("Obj")) {
                return RuntimeKind.OBJC;
            }
            if (label.startsWith("Swift")) {
                return RuntimeKind.SWIFT;
            }
        }
        return RuntimeKind.UNKNOWN;
    }
    
    private PlatformInfo(String label, RuntimeKind kind, Version versionInfo, String version, String vendor) {
        this.label = label;
        this.kind = kind;
        this.versionInfo = versionInfo;
        this.version = version;
        this.vendor = vendor;
    }

    public static PlatformInfo getCurrent() {
        return current;
    }
    
    public static PlatformInfo create(String label, String version, String vendor) {
        RuntimeKind runtimeKind = detectKind(label);
        Version versionInfo = Version.parse(version);
        // A version string that Version.parse cannot read falls back to 1.5 rather than leaving
        // the field null.
        if (versionInfo == null) {
            versionInfo = Version.of(1, 5);
        }
        return new PlatformInfo(label, runtimeKind, versionInfo, version, vendor);
    }

    private static PlatformInfo createCurrent() {
        String label = SystemInfo.getJavaVersionLabel();
        String vendor = SystemInfo.getJavaVendor();
        String version = SystemInfo.getJavaVersion();
        return PlatformInfo.create(label, version, vendor);
    }
    
    public static boolean checkVersion(int major, int minor) {
        // Checks the startup instance's parsed version, not one built later with create.
        return current.getVersionInfo().isAtLeast(major, minor);
    }

    public void appendTo(StringBuilder text) {
        // Writes the label, the version in parentheses and the vendor; label L, version V and
        // vendor X give "L (V), X", and null parts print as "null".
        text.append(this.label);
        text.append(" (");
        text.append(this.version);
        text.append("), ");
        text.append(this.vendor);
    }

    public String getLabel() {
        return this.label;
    }

    public RuntimeKind getKind() {
        return this.kind;
    }

    public String getVendor() {
        return this.vendor;
    }

    public Version getVersionInfo() {
        return this.versionInfo;
    }

    public String getVersion() {
        return this.version;
    }

    public String toString() {
        // Same text as appendTo writes.
        StringBuilder result = new StringBuilder();
        this.appendTo(result);
        return result.toString();
    }

}
