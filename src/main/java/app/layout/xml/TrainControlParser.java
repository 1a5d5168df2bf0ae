package app.layout.xml;

import app.project.ReleaseNote;
import app.project.Version;
import app.xml.ElementHandler;
import app.xml.XmlElementHandler;

import java.util.logging.Logger;

import org.xml.sax.Attributes;

/**
 * Reads the root element of a project file: its version attribute, and hands each section
 * element (settings, interfaces, control-items, switchboards, ...) to the handler the document
 * handler registered under that name. Sections no handler is registered for are skipped whole.
 */
public final class TrainControlParser extends XmlElementHandler<Version, LayoutDocumentHandler> {

	private static final Logger LOG = Logger.getLogger(TrainControlParser.class.getName());

	private final ReleaseNote application;
	private Version version;
	/** Depth inside a skipped section; 0 while at the level of the root's children. */
	private int skipped;

	public TrainControlParser(LayoutDocumentHandler handler, ReleaseNote application) {
		super(handler);
		this.application = application;
	}

	@Override
	public void start(Attributes atts) {
		super.start(atts);
		String text = atts.getValue("version");
		version = text == null ? null : Version.parse(text);
		Version own = application == null ? null : application.getVersion();
		if (version != null && own != null && version.compareTo(own) > 0) {
			LOG.warning("Project file of version " + version + " is newer than this application (" + own + ")");
		}
	}

	@Override
	public void startChild(String name, Attributes attrs) {
		if (skipped > 0) {
			skipped++;
			return;
		}
		ElementHandler<?> handler = processor.handlerFor(name);
		if (handler != null && handler != this) {
			pushChild(handler, attrs);
		} else {
			LOG.warning("Skipping unknown element <" + name + "> in <" + getTagName() + ">");
			skipped = 1;
		}
	}

	@Override
	public void endElement(String qName, CharSequence text) {
		if (skipped > 0) {
			skipped--;
		} else {
			endTag(qName);
		}
	}

	@Override
	public void clear() {
		version = null;
		skipped = 0;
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
