/*
 * Chooses which CalneVan receiver to build from a system property and passes the layout, address
 * and router through to it.
 */
package app.calnevan;

import net.ixsavo.messaging.MessageRouter;
import app.railway.control.LayoutController;

public final class ReceiverFactory {
    /**
     * Read once when the class loads, defaulting to "serial"; changing the property afterwards has
     * no effect on create.
     */
    private static final String RECEIVER_TYPE = System.getProperty("calnevan.receiver.type", "serial");

    public static MessageListener create(LayoutController layout, int address, MessageRouter<Message> router) {
        // Matched case-insensitively by prefix: "seri" escaped server, "tcp"/"stream" plain
        // server, "udp"/"data" CalnevanConnection. Any other value returns null.
        String type = RECEIVER_TYPE.toLowerCase();
        if (type.startsWith("seri")) {
            return new CalneVanEscapedServer(layout, address, router);
        } else if (!type.startsWith("tcp") && !type.startsWith("stream")) {
            return !type.startsWith("udp") && !type.startsWith("data") ? null : new CalnevanConnection(layout, address, router);
        } else {
            return new CalneVanPlainServer(layout, address, router);
        }
    }
}
