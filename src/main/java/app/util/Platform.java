/*
 * Describes an operating system by its name, version and architecture strings. It derives an
 * OsType from the name, plus the VM name for this machine, and parses an Arch on demand. The
 * instance for this machine is built once when the class initialises, from SystemInfo and
 * java.vm.name, and the static helpers for the data folder and the network-only check consult it.
 * Instances for peers come from of(), which passes no VM name. The verbose Settings are also read
 * once and shared by every instance.
 */
package app.util;

import java.io.File;
import java.util.Locale;

/**
 * The operating system a program runs on: its name, version and architecture as the system
 * properties give them, with the folders and native libraries that go with it. PeerInfo carries
 * one per peer; current() describes this machine.
 */
public final class Platform {

	/**
	 * Operating system families, found from the os.name property.
	 */
	public static enum OsType {
		WINDOWS,
		MACOS,
		LINUX,
		SOLARIS,
		BSD,
		ANDROID,
		IOS,
		UNKNOWN;

		/**
		 * Android reports os.name "Linux"; the VM name tells it apart.
		 */
		static OsType of(String name, String vmName) {
			// Checks run in order and the first match wins. A null name gives UNKNOWN, a name
			// starting with "darwin" counts as MACOS, and any name ending in "bsd" gives BSD.
			if (name == null)
				return UNKNOWN;

			String lower = name.toLowerCase(Locale.ROOT);
			if (lower.startsWith("windows"))
				return WINDOWS;
			if (lower.startsWith("mac") || lower.startsWith("darwin"))
				return MACOS;
			if (lower.startsWith("ios"))
				return IOS;
			// A Linux name is ANDROID only when the VM name contains dalvik. With a null VM name,
			// as for every peer built by of(), it stays LINUX.
			if (lower.startsWith("linux"))
				return (vmName != null && vmName.toLowerCase(Locale.ROOT).contains("dalvik")) ? ANDROID : LINUX;
			if (lower.startsWith("sunos") || lower.startsWith("solaris"))
				return SOLARIS;
			if (lower.endsWith("bsd"))
				return BSD;
			return UNKNOWN;
		}

		public boolean isWindows() {
			return this == WINDOWS;
		}

		public boolean isMac() {
			return this == MACOS;
		}

		public boolean isMacOsX() {
			return this == MACOS;
		}

		public boolean isLinux() {
			return this == LINUX;
		}

		/**
		 * Counts only LINUX, SOLARIS and BSD; MACOS and ANDROID give false.
		 */
		public boolean isUnix() {
			return this == LINUX || this == SOLARIS || this == BSD;
		}

		/**
		 * Mobile systems: no local serial ports, limited resources.
		 */
		public boolean isRestricted() {
			return this == ANDROID || this == IOS;
		}

		/**
		 * The desktop systems for which the native serial library is built.
		 */
		public boolean getMajor() {
			return this == WINDOWS || this == MACOS || this == LINUX;
		}

		/**
		 * FileChannel.transferTo fails on Windows for transfers of 64 MB and more.
		 */
		public boolean limitsChannelTransfer() {
			return this == WINDOWS;
		}
	}

	/**
	 * Processor families, found from the os.arch property.
	 */
	public static enum Arch {
		X86,
		X86_64,
		ARM,
		ARM64,
		PPC,
		UNKNOWN;

		/**
		 * Matching ignores case, and "amd64" and "x86_64" both give X86_64. matches needs the
		 * whole string, so "i386" to "i686" give X86. "arm64" is tested before the broader "arm"
		 * prefix, so it lands on ARM64.
		 */
		static Arch of(String arch) {
			if (arch == null)
				return UNKNOWN;

			String lower = arch.toLowerCase(Locale.ROOT);
			if (lower.equals("amd64") || lower.equals("x86_64"))
				return X86_64;
			if (lower.equals("x86") || lower.matches("i[3-6]86"))
				return X86;
			if (lower.equals("aarch64") || lower.equals("arm64"))
				return ARM64;
			if (lower.startsWith("arm"))
				return ARM;
			if (lower.startsWith("ppc") || lower.startsWith("powerpc"))
				return PPC;
			return UNKNOWN;
		}

		/**
		 * Processors the native serial library is built for.
		 */
		public boolean isSerialCapable() {
			// ARM, PPC and UNKNOWN give false.
			return this == X86 || this == X86_64 || this == ARM64;
		}
	}

	/**
	 * Run-time switches of this program, read from system properties.
	 */
	public static final class Settings {
		private final boolean verbose;

		Settings(boolean verbose) {
			this.verbose = verbose;
		}

		public boolean isVerbose() {
			return verbose;
		}
	}

	/**
	 * Built during class initialisation, so the SystemInfo values read here are those installed
	 * when Platform is first used, and they never change afterwards. The timestamp is that moment.
	 */
	private static final Platform current = new Platform(SystemInfo.getOsName(), SystemInfo.getOsVersion(), SystemInfo.getOsArch(),
			System.currentTimeMillis(), System.getProperty("java.vm.name"));

	/**
	 * Boolean.getBoolean is true only when the system property verbose equals "true", ignoring
	 * case. It is read once, and every Platform returns this same Settings object.
	 */
	private static final Settings settings = new Settings(Boolean.getBoolean("verbose"));

	private final String name;
	private final String version;
	private final String arch;
	private final OsType osType;
	private final long timestamp;

	private Platform(String name, String version, String arch, long timestamp) {
		this(name, version, arch, timestamp, null);
	}

	private Platform(String name, String version, String arch, long timestamp, String vmName) {
		this.name = name;
		this.version = version;
		this.arch = arch;
		this.osType = OsType.of(name, vmName);
		this.timestamp = timestamp;
	}

	/**
	 * A platform as a peer reports it.
	 */
	public static Platform of(String name, String version, String arch) {
		// The timestamp records when this call made the description.
		return new Platform(name, version, arch, System.currentTimeMillis());
	}

	public static Platform current() {
		return current;
	}

	public static Platform getInstance() {
		return current;
	}

	public static File getHomeDirectory() {
		return new File(SystemInfo.getUserHome());
	}

	public static File getHomeDir() {
		return getHomeDirectory();
	}

	/**
	 * The folder for application data: %APPDATA% on Windows, Library/Application Support on
	 * macOS, the home folder elsewhere.
	 */
	public static File getDataDirectory() {
		// On Windows with APPDATA unset, the method falls through to the home folder, as it does
		// on every system other than Windows and macOS.
		OsType os = current.getOsType();
		if (os.isWindows()) {
			String appData = System.getenv("APPDATA");
			if (appData != null)
				return new File(appData);
		} else if (os.isMac()) {
			return new File(getHomeDirectory(), "Library/Application Support");
		}
		return getHomeDirectory();
	}

	/**
	 * True when serial ports can only be reached over the network, because the system has no
	 * local ones.
	 */
	public static boolean isNetworkOnly() {
		// Decided by isRestricted for this machine only, so it is true on ANDROID and IOS and
		// never depends on a peer's description.
		return current.getOsType().isRestricted();
	}

	/**
	 * Loads a native library from java.library.path.
	 *
	 * @return false when the library cannot be loaded
	 */
	public static boolean loadLibrary(String name) {
		// A missing or unlinkable library (UnsatisfiedLinkError) and a refusal by a security
		// manager both become false, so callers need no try; other errors still propagate.
		try {
			System.loadLibrary(name);
			return true;
		} catch (UnsatisfiedLinkError | SecurityException e) {
			return false;
		}
	}

	public OsType getOsType() {
		return osType;
	}

	public OsType getOs() {
		return osType;
	}

	public OsType getSystem() {
		return osType;
	}

	/**
	 * Parses the stored arch string anew on each call instead of caching it; a null arch gives
	 * UNKNOWN.
	 */
	public Arch getSerialSupport() {
		return Arch.of(arch);
	}

	public Settings getSettings() {
		return settings;
	}

	public String getName() {
		return name;
	}

	public String getOsName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getArch() {
		return arch;
	}

	/**
	 * When this description was made.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * For example "Linux 6.1 (amd64)".
	 */
	public String getDescription() {
		// Null parts print as "null" through string concatenation, so a description with no
		// version reads like "Linux null (amd64)".
		return name + " " + version + " (" + arch + ")";
	}

	/**
	 * Appends the description (PeerInfo.appendTo).
	 */
	public void appendTo(StringBuilder sb) {
		sb.append(getDescription());
	}

	@Override
	public String toString() {
		return getDescription();
	}
}
