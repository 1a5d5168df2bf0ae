/*
 * Works out where an application keeps its per-user license and properties files, keyed by the
 * ReleaseNote's summary and major version. forApplication builds a ReleaseNote from the AppInfo
 * singleton and passes it through forConfig to the constructor. The constructor picks an
 * OS-specific base directory, creates it when absent and fixes both file paths, which are not
 * recomputed afterwards.
 */
package app.prefs;

import app.project.AppInfo;
import app.project.ReleaseNote;
import app.util.Platform;

import java.io.File;

/**
 * Get file access to various application config locations.
 */
public final class PreferenceManager {
    /**
     * Windows-specific environmental variable.
     */
    private static final String appDataDir = System.getenv("APPDATA");

    private final File licenseFile;
    private final File propertiesFile;
    private final ReleaseNote config;

    private PreferenceManager(ReleaseNote config) {
        final String name = config.getSummary();
        final int majorVersion = config.getVersion().getMajor();
        final Platform.OsType osType = Platform.current().getOsType();

        File baseDir;
        // Branches are tried in order, so Windows without APPDATA falls through to the Unix test
        // and then to the default. Only the Mac, Windows and default branches put the summary into
        // the path.
        if (osType.isMacOsX()) {
            // mac os x
            baseDir = new File(Platform.getHomeDir(), "Library/Application Support");
            baseDir = new File(baseDir, name);
        } else if (osType.isWindows() && appDataDir != null) {
            // windows
            baseDir = new File(appDataDir, name);
        } else if (osType.isUnix()) {
            baseDir = new File(Platform.getHomeDir(), "Library/Preferences");
        } else {
            // default
            String mangledName = name;
            baseDir = new File(Platform.getHomeDir(), mangledName + "/.preferences");
        }
        // The directory is created during construction, before any path is handed out; mkdirs also
        // creates missing parent folders.
        if(!baseDir.exists()) {
            baseDir.mkdirs(); // traverses parents
        }
        // The major version ends each name, so major versions of one application keep separate
        // files: major 3 gives ".license3" and "properties3.xml".
        this.licenseFile = new File(baseDir, ".license" + majorVersion);
        this.propertiesFile = new File(baseDir, "properties" + majorVersion + ".xml");
        this.config = config;
    }

    /**
     * (Re)Creates a manager for gieven config.
     * @param config appliction config
     */
    public static PreferenceManager forConfig(ReleaseNote config) {
        return new PreferenceManager(config);
    }

    public static PreferenceManager forApplication(String jarName) {
        AppInfo info = AppInfo.getInstance();
        String appName = info.getName();

        return forConfig(new ReleaseNote(jarName, appName, info.getVersion(), info.getBuildDate(), info.getBuildYear()));
    }

    public ReleaseNote getConfig() {
        return config;
    }

    public File getLicenseFile() {
        return licenseFile;
    }

    @Override
    public String toString() {
        return "Preference manager for " + config.getSummary();
    }
}
