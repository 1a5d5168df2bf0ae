package app.controller;

import app.io.FileOps;
import app.layout.xml.LayoutDocumentHandler;
import app.layout.xml.LayoutXmlWriter;
import app.layout.xml.LoadFileException;
import app.layout.xml.TrainControlParser;
import app.layout.xml.VersionParser;
import app.map.item.ElementCache;
import app.map.item.Switchboard;
import app.prefs.PreferenceManager;
import app.project.ArchiveReader;
import app.project.ArchiveWriter;
import app.project.ProjectFile;
import app.project.ReleaseNote;
import app.project.Version;
import app.railway.control.ControlRole;
import app.railway.control.EventDispatcher;
import app.railway.control.LayoutController;
import app.railway.control.MessageSink;
import app.railway.control.NetworkMode;
import app.railway.control.RouteSource;
import accessory.RailLayout;
import accessory.RemoteConnection;
import accessory.TaskHost;
import app.station.info.CapabilityLoader;
import app.station.info.Capabilities;
import app.text.TextCharset;
import app.util.Messages;
import app.util.Platform;
import app.util.Status;
import app.xml.PrettyXmlWriter;
import license.LicenseStatus;
import net.ixsavo.messaging.ConnectionRegistry;
import nl.gallafen.communication.serial.PortLibraryRegistry;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Controls loading and saving of a project and the connection to the layout.
 *
 * @see LayoutXmlWriter
 */
public final class ProjectController implements RouteSource {

	private static final Logger LOG = Logger.getLogger(ProjectController.class.getName());

	private final ProjectListener listener;
	private final PreferenceManager environment;
	private final CapabilityLoader settings;
	private final Switchboard store;
	private final LayoutController session;
	private final ConnectionRegistry events;
	private final LicenseStatus context;
	private ProjectFile project = ProjectFile.EMPTY; // Never null;

	/**
	 * Starts unset; setPending replaces it only while it is unset.
	 */
	private ProjectFile pendingProject = project;
	/**
	 * Counted down once by finishLoad and never reset, so accepts blocks only until the first
	 * finishLoad.
	 */
	private final CountDownLatch loadLatch = new CountDownLatch(1);

	/**
	 * The reader is closed in every case, also when parsing throws, and the version comes from
	 * what the parser read.
	 */
	private Version parseStream(final ArchiveReader reader) throws IOException, ParserConfigurationException, SAXException {
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setValidating(false);
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			final SAXParser saxParser = factory.newSAXParser();
			final XMLReader xmlReader = saxParser.getXMLReader();
			final LayoutDocumentHandler documentHandler = new LayoutDocumentHandler(this);
			final TrainControlParser parser = new TrainControlParser(documentHandler, getMode());
			// Handlers must be registered before parse, or elements would not be dispatched.
			documentHandler.registerHandlers(parser);
			xmlReader.setContentHandler(documentHandler);
			xmlReader.parse(reader.toInputSource());
			return parser.getVersion();
		} finally {
			reader.close();
		}
	}

	public static ProjectController create(final PreferenceManager environment, final ConnectionConfig config, final ProjectListener listener) {
		return new ProjectController(environment, config, listener);
	}


	static public ProjectController create(final ConnectionConfig config) {
		return create(PreferenceManager.forApplication(ProjectController.class.getName()), config, null);
	}

	/**
	 * Any path that gives no route (no config, port not above zero, SERVER without master rights,
	 * or a failed open) falls back to an empty local layout, so the result is never null.
	 */
	private TaskHost openConnection(final ConnectionConfig config, final Capabilities caps) {
		TaskHost route = null;
		if (config != null) {
			final NetworkMode mode = config.getMode();
			String text = "";
			switch (mode) {
				case MASTER:
				case CLIENT: {
					final String host = config.getHost();
					final int port = config.getPort();
					if (port > 0) {
						// MASTER mode connects as master only when the capabilities allow it;
						// otherwise it connects as a slave.
						final ControlRole role = mode.isMaster() && (caps != null) && caps.allowsMaster()
						                         ? ControlRole.MASTER : ControlRole.SLAVE;
						try {
							route = RemoteConnection.open(host, port, 2500, role);
						} catch (IOException ex) {
							LOG.severe(ex.toString());
							text = Messages.translate("network.client.connect.error", host, String.valueOf(port));
						}
					}
					break;
				}
				case SERVER:
					if ((caps != null) && (caps.allowsMaster())) {
						final int port = config.getPort();
						if (port > 0) {
							try {
								route = RailLayout.create(port);
							} catch (IOException ex) {
								LOG.severe(ex.toString());
								text = Messages.translate("network.server.listen.error", String.valueOf(port));
							}
						}
					}
					break;
			}
			if (!text.isEmpty()) {
				setName(text);
			}
		}
		if (route == null) {
			// No connection: fall back to a local layout
			route = RailLayout.createEmpty();
		}
		final LayoutController result = route.getRoutes();
		// Register this controller with the layout
		result.apply(this);
		if (config != null) {
			final String projectName = config.getFile();
			if (!projectName.isEmpty()) {
				// A project name of "~" stands for the home directory.
				final File file = "~".equals(projectName) ? Platform.getHomeDirectory() : new File(projectName);
				result.getSchedule2().load(file);
			}
		}
		return route;
	}

	/**
	 * The listener is assigned before openConnection so connection errors reach it, and settings
	 * must exist first because the capabilities decide the role.
	 */
	private ProjectController(final PreferenceManager environment, final ConnectionConfig config, final ProjectListener listener) {
		this.listener = listener;
		this.environment = environment;
		this.settings = new CapabilityLoader(environment.getLicenseFile());
		context = settings.getStatus();
		final TaskHost route = openConnection(config, settings.getCapabilities());
		this.session = route.getRoutes();
		this.store = new ElementCache(route);
		this.events = new ConnectionRegistry(this);
	}

	/**
	 * Save the project to its file, backing up an existing file first.
	 *
	 * @param project    the file to write to
	 * @param wantLayout also write the project into the archive
	 * @return true on success, false on failure
	 */
	private boolean saveProject(final ProjectFile project, final boolean wantLayout) {
		ArchiveWriter archiveWriter = null;
		try {
			final CharArrayWriter writer = new CharArrayWriter(65536);
			writeXml(writer, TextCharset.UTF8);
			if (project.exists()) {
				final File backupFile = project.backupFile(VersionParser.parseVersion(project));
				final File parent = backupFile.getParentFile();
				// mkdir creates only the last directory level.
				if (!parent.exists() && !parent.mkdir()) {
					setName(Messages.translate("main.error.create.backup.dir", parent.getPath()));
				} else {
					try {
						final FileOps service = FileOps.getInstance();
						service.moveFile(project.getFile(), backupFile);
						if (LOG.isLoggable(Level.CONFIG)) {
							LOG.config("Backup file written: " + backupFile.getPath());
						}
					} catch (IOException ex) {
						setName(Messages.translate("main.error.save.backup", backupFile.getPath()));
					}
				}
			}
			archiveWriter = project.openWriter();
			archiveWriter.writeText(writer);
			if (wantLayout) {
				archiveWriter.writeProject(this);
			}
		} catch (FileNotFoundException ex) {
			setName(Messages.translate("main.error.save.filenotfound", project.getFullPath()));
			return false;
		} catch (IOException ex) {
			setName(Messages.translate("main.error.save", project.getFullPath(), ex));
			return false;
		} catch (Throwable e) {
			setName(Messages.translate("main.error.save", project.getFullPath(), e));
			e.printStackTrace();
			return false;
		} finally {
			if (archiveWriter != null) {
				try {
					archiveWriter.close();
				} catch (IOException ex) {
					LOG.warning("Could not close saved file: " + project.getFullPath() + "\n" + ex);
				}
			}
		}
		return true;
	}

	/**
	 * Compare and replace under the lock; the listener is called outside it, and only when the
	 * project really changed.
	 */
	private void updateProject(final ProjectFile project) {
		final boolean changed;
		synchronized (this) {
			if (!this.project.sameAs(project)) {
				this.project = project;
				changed = true;
			} else {
				changed = false;
			}
		}
		if (changed) {
			final ProjectListener listener = getListener();
			if (listener != null) {
				listener.onProjectChanged(project);
			} else {
				System.out.println("Project changed to " + project);
			}
		}
	}

	private void reset() {
		this.store.clear();
		updateProject(ProjectFile.EMPTY);
	}

	/**
	 * Get the layout session.
	 *
	 * @return the layout session.
	 */
	@Override
	public LayoutController getTrack() {
		return session;
	}

	@Override
	public void hasObservers(final Status item) {
		final MessageSink listener = getListener();
		if (listener != null) {
			listener.hasObservers(item);
		} else {
			System.out.println(item.getText());
		}
	}

	/**
	 * Write the layout to a stream.
	 *
	 * @param writer the writer to write to
	 * @param cs     the character set to apply
	 */
	public void writeXml(final Writer writer, final TextCharset cs) {
		final LayoutXmlWriter layout;
		final PrettyXmlWriter xmlWriter = new PrettyXmlWriter(writer, cs.getCharsetName());
		layout = new LayoutXmlWriter(xmlWriter);
		layout.trainControl(this);
	}

	/**
	 * Report an exception.
	 *
	 * @param ex the exception that occurred.
	 */
	public void reportError(final Exception ex) {
		setName(ex.getMessage());
	}

	/**
	 * Show a message to the user.
	 */
	@Override
	public void setName(final String text) {
		final MessageSink caller = getListener();
		if (caller != null) {
			caller.setName(text);
		} else {
			System.err.println(text);
		}
	}

	/**
	 * Show a message to the user.
	 *
	 * @param format string to display can have placeholders {0}, {1}, ...
	 * @param args   aruments that will be filled in th placeholders
	 */
	public void reportFormatted(final MessageFormat format, final Object... args) {
		setName(format.format(args));
	}

	/**
	 * Load the given project once the connection is ready.
	 *
	 * @param project the project to show
	 * @return true when loaded
	 */
	@Override
	public boolean accepts(final ProjectFile project) {
		// An unset project is rejected at once, without waiting on the latch.
		if (project.isUnset()) {
			return false;
		}
		setPending(project);
		/*
		 * Add a barrier to wait until the route is opened.
		 */
		final CountDownLatch latch = loadLatch;
		try {
			// Blocks until finishLoad has counted down. After an interrupt the error is reported
			// and the load still goes ahead.
			latch.await();
		} catch (InterruptedException ex) {
			reportError(ex);
		}
		// Holding the latch monitor keeps loads apart from each other and from the block in
		// finishLoad.
		synchronized (latch) {
			try {
				return loadDocument(project);
			} catch (Exception ex) {
				ex.printStackTrace();
				reportError(ex);
				return false;
			}
		}
	}

	/**
	 * Get the application information from the environment.
	 *
	 * @return the application information.
	 */
	@Override
	public ReleaseNote getMode() {
		return environment.getConfig();
	}

	/**
	 * Store a project information.
	 *
	 * @param target the target project information
	 * @return true if stored succesfully.
	 */
	@Override
	public boolean hasRoute(final ProjectFile target) {
		// Stamps the target with the application version and saves it without the layout part; the
		// current project changes only when the save works.
		final ProjectFile current = target.withVersion(getMode().getVersion());
		final boolean result = saveProject(current, false);
		if (result) {
			updateProject(current);
		}
		return result;
	}

	/**
	 * Capabilities are applied and the session paused before the latch is released. accepts,
	 * called here under the same monitor, re-enters it and does not block, since the count is
	 * already zero.
	 */
	public void finishLoad(final ProjectFile project) {
		settings.attach(session);
		final Capabilities cap = settings.getCapabilities();
		session.onCapabilities(cap);
		session.pause();
		synchronized (loadLatch) {
			loadLatch.countDown();
			// Only a stand-alone session with nothing pending loads the given project here.
			if (session.getOperations().isNone() && !hasPendingProject()) {
				accepts(project);
			}
		}
	}

	@Override
	public boolean isBusy() {
		final ProjectFile file = getProject();
		// Returns false when no project is set; otherwise it saves the current project and returns
		// whether that worked.
		return file.isUnset() ? false : hasRoute(file);
	}

	/**
	 * Clear anything collected about the document and notify
	 * the rendering component.
	 */
	@Override
	public void clear() {
		session.reset();
		reset();
	}

	@Override
	public CapabilityLoader getMonitor() {
		return settings;
	}

	/**
	 * Load a project from the given file.
	 *
	 * @param project the project to load.
	 * @return true when the load is succesfull.
	 */
	public boolean loadDocument(final ProjectFile project) {
		setPending(project);
		boolean result = false;
		try {
			final ArchiveReader reader = project.openReader(8192);
			reader.loadPages();
			final Version version = parseStream(reader);
			// The stored project drops the extern suffix, maps a backup to its base, and carries
			// the version read from the file.
			updateProject(project.withoutExternSuffix().fromBackup().withVersion(version));
			result = true;
		} catch (FileNotFoundException ex) {
			setName(Messages.translate("main.error.load.filenotfound", project.getFullPath()));
		} catch (IOException ex) {
			setName(ex.getMessage() + " : " + project.getFullPath());
		} catch (LoadFileException ex) {
			// A LoadFileException empties the layout and the current project; its message is a
			// pattern whose {0} is the project display name.
			clear();
			reportFormatted(new MessageFormat(ex.getMessage()), project.getDisplayName());
		} catch (SAXException ex) {
			// SAXException often wraps the real cause; that cause is reported when present.
			final Exception inner = ex.getException();
			if (inner != null) {
				inner.printStackTrace();
				reportError(inner);
			} else {
				reportError(ex);
			}
		} catch (ParserConfigurationException ex) {
			ex.printStackTrace();
			reportError(ex);
		} finally {
			setPending(ProjectFile.EMPTY);
		}
		return result;
	}

	/**
	 * Get the store of all model elements.
	 *
	 * @return the part cache
	 */
	@Override
	public Switchboard getLayout() {
		return store;
	}

	/**
	 * Returns true when the project was stored, or when it matches the one already pending.
	 */
	synchronized final boolean setPending(ProjectFile project) {
		if (pendingProject.isUnset()) {
			pendingProject = project;
			return true;
		} else {
			// Second call to set a document with same name
			return project.sameAs(pendingProject);
		}
	}

	/**
	 * Capabilities are detached before the session is closed, and the global dispatchers are shut
	 * down even if the close throws.
	 */
	public void shutdown() {
		settings.detach(session);
		events.reset();
		try {
			session.close();
		} catch (RejectedExecutionException ex) {
			LOG.warning("Rejected: " + ex);
		} finally {
			EventDispatcher.shutdown();
			PortLibraryRegistry.shutdown();
		}
	}

	final ProjectListener getListener() {
		return listener;
	}

	/**
	 * Get the current project information.
	 *
	 * @return the opened project or <code>ProjectFile.EMPTY</code>
	 */
	public synchronized ProjectFile getProject() {
		return project;
	}

	public synchronized boolean hasPendingProject() {
		return !pendingProject.isUnset();
	}

}
