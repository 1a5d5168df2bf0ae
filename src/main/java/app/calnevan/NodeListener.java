package app.calnevan;

import app.control.MessageSource;

/**
 * Narrows MessageSource to CalneVan messages and adds nothing else.
 */
public interface NodeListener extends MessageSource<Message> {
}
