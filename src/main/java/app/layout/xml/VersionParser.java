/*
 * Opens the project's archive and runs a SAX parse whose handler throws a private exception at the
 * first element. The catch takes the version attribute from that exception, so nothing after the
 * root start tag is parsed. Every other failure is logged and gives null, and the reader is closed
 * on every path.
 */
package app.layout.xml;

import app.project.ArchiveReader;
import app.project.ProjectFile;
import app.project.Version;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the version a project file was written with, from the version attribute of its root
 * element, without loading the file.
 */
public final class VersionParser {

	private static final Logger LOG = Logger.getLogger(VersionParser.class.getName());

	/** Thrown to stop parsing once the root element has been seen. */
	private static final class RootSeen extends SAXException {
		private static final long serialVersionUID = 1L;
		/**
		 * Version attribute of the root element, null when absent.
		 */
		final String version;

		RootSeen(String version) {
			super("root element read");
			this.version = version;
		}
	}

	private VersionParser() {
	}

	/**
	 * @return the version of the project's file, or null if it cannot be read or states none
	 */
	public static Version parseVersion(ProjectFile project) {
		ArchiveReader reader = null;
		try {
			reader = project.openReader(8192);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setValidating(false);
			// External entities and external DTD loading are switched off, so reading the root
			// start tag fetches nothing outside the file.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(reader.toInputSource(), new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes atts)
						throws SAXException {
					// The first element is the root; throwing here stops the parse at once.
					throw new RootSeen(atts.getValue("version"));
				}
			});
		} catch (RootSeen e) {
			return e.version == null ? null : Version.parse(e.version);
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Cannot read the version of " + project, e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// nothing read is lost
				}
			}
		}
		return null;
	}
}
