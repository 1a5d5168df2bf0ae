package app.command.session;

/**
 * Filtert Nachrichten beim Sammeln von Antworten.
 * Mögliche Filterziele:
 *  accept:  Message beendet das Sammeln
 *  collect: Message in Rückgabeliste aufnehmen
 */

public interface RmxMessageFilter {

    /**
     * True ends collection.
     */
    boolean accepts(RmxMessage msg);

    /**
     * True adds the message to the result, including the one that ends collection.
     */
    boolean collects(RmxMessage msg);
}
