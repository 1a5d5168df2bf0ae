/*
 * Layout load failure as a SAX exception, with a default message translated from
 * main.error.load.file.license.
 */
package app.layout.xml;

import app.util.Messages;

import org.xml.sax.SAXException;

/**
 * Layout file load error
 */
public class LoadFileException extends SAXException {

    public LoadFileException() {
        this(Messages.translate("main.error.load.file.license"));
    }

    public LoadFileException(String message) {
        super(message);
    }
}
