/*
 * Holds start-up connection settings, which are built only through the static factories. Each
 * factory turns a control role into a network mode and starts with an empty file name and
 * ProjectFile.EMPTY. toString renders the settings as newline-separated key=value lines.
 */
package app.controller;

import app.project.ProjectFile;
import app.railway.control.ControlRole;
import app.railway.control.NetworkMode;

/*
 * Start-up settings: network mode, host, port and project file.
 */
public final class ConnectionConfig {

	private final NetworkMode mode;
	private final int port;
	private final String host;
	private String file;
	private ProjectFile project;

	private ConnectionConfig(final NetworkMode mode, final int port, final String host, final String file, ProjectFile project) {
		this.mode = mode;
		this.port = port;
		this.host = host;
		this.file = file;
		this.project = project;
	}

	public static ConnectionConfig create(final int port, final String host) {
		return createWithRole(ControlRole.SLAVE, port, host);
	}


	public static ConnectionConfig createWithRole(final ControlRole role, final int port, final String host) {
		// A master role maps to MASTER, and any other role, including the SLAVE role that create
		// passes, maps to CLIENT.
		final NetworkMode mode = role.isMaster() ? NetworkMode.MASTER : NetworkMode.CLIENT;
		return new ConnectionConfig(mode, port, host, "", ProjectFile.EMPTY);
	}

	public static ConnectionConfig createHost(final String host) {
		// Uses the fixed port 7120 with the slave role, so the resulting mode is CLIENT.
		return create(7120, host);
	}

	public String getHost() {
		return host;
	}

	public NetworkMode getMode() {
		return mode;
	}

	public int getPort() {
		return port;
	}

	public String getFile() {
		return file;
	}

	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder();
		result.append("Mode=").append(this.mode );
		// Host is skipped when empty, port when the mode is stand-alone, and the file when the
		// project is unset.
		if (host.length() > 0) {
			result.append("\nhost=").append(this.host);
		}
		if (!mode.isStandAlone()) {
			result.append("\nport=").append(this.port);
		}
		if (!project.isUnset()) {
			result.append("\nFile=");
			project.describe(result);
		}
		return result.toString();
	}
}
