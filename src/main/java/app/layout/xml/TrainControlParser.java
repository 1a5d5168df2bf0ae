/*
 * Handles the project root element. start parses the version attribute, warns when it is newer
 * than the running application, and calls finish at once. Because of that the nested sections
 * reach their own registered handlers, and startChild and endElement stay empty. getVersion and
 * getValue return the same field.
 */
package app.layout.xml;

import app.project.ReleaseNote;
import app.project.Version;
import app.xml.XmlElementHandler;

import java.util.logging.Logger;

import org.xml.sax.Attributes;

/**
 * Reads the root element of a project file, its version attribute. It hands control back at
 * once, so the sections inside the root (settings, interfaces, control-items, switchboards, ...)
 * are read by the handlers the document handler registered under their names, and elements no
 * handler is registered for are ignored.
 */
public final class TrainControlParser extends XmlElementHandler<Version, LayoutDocumentHandler> {

	private static final Logger LOG = Logger.getLogger(TrainControlParser.class.getName());

	private final ReleaseNote application;
	private Version version;

	public TrainControlParser(LayoutDocumentHandler handler, ReleaseNote application) {
		super(handler);
		this.application = application;
	}

	@Override
	public void start(Attributes atts) {
		super.start(atts);
		String text = atts.getValue("version");
		// An absent attribute leaves the version null rather than failing.
		version = text == null ? null : Version.parse(text);
		Version own = application == null ? null : application.getVersion();
		// A newer file is only logged and reading goes on; when either version is unknown, no
		// comparison is made.
		if (version != null && own != null && version.compareTo(own) > 0) {
			LOG.warning("Project file of version " + version + " is newer than this application (" + own + ")");
		}
		finish();
	}

	@Override
	public void startChild(String name, Attributes attrs) {
		// not current after start: the sections go to their own handlers
	}

	@Override
	public void endElement(String qName, CharSequence text) {
		// not current after start
	}

	@Override
	public void clear() {
		// Forgets the last version, so a following file without the attribute reads as null.
		version = null;
	}

	/**
	 * The version given by the root element of the last file read; null if it gave none.
	 */
	public Version getVersion() {
		return version;
	}

	@Override
	public Version getValue() {
		return version;
	}

	@Override
	public String getTagName() {
		return LayoutXmlWriter.ROOT_TAG;
	}
}
