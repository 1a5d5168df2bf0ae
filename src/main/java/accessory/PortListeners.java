/*
 * Opens a TCP server socket and a UDP socket on one port number and keeps them with a local
 * ServiceEndpoint describing that port. The server socket is required, so its failure throws out
 * of open. The datagram socket is optional: if it cannot be bound, getDatagramSocket returns null
 * and callers must check. toString gives name:port.
 */
package accessory;

import app.discovery.HasPort;
import app.discovery.ServiceEndpoint;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PortListeners {
    private static Logger logger = Logger.getLogger(PortListeners.class.getName());
    private final HasPort info;
    private final ServerSocket serverSocket;
    private final DatagramSocket datagramSocket;

    private PortListeners(HasPort servicePort, ServerSocket serverSocket, DatagramSocket datagramSocket) {
        this.info = servicePort;
        this.serverSocket = serverSocket;
        this.datagramSocket = datagramSocket;
    }

    public static PortListeners open(int i) throws IOException {
        ServiceEndpoint ofLocal = ServiceEndpoint.ofLocal(i);
        // With port 0, Java binds each socket to its own free port. The two sockets may then
        // differ, and neither has to match the port recorded in info.
        ServerSocket serverSocket = new ServerSocket(i);
        DatagramSocket infoSocket;
        try {
            infoSocket = new DatagramSocket(i);
        } catch (IOException e) {
            if (logger.isLoggable(Level.CONFIG)) {
                logger.config("Could not create info socket on port " + i);
            }
            infoSocket = null;
        }
        return new PortListeners(ofLocal, serverSocket, infoSocket);
    }

    public DatagramSocket getDatagramSocket() {
        return datagramSocket;
    }

    public String getName() {
        return info.getName();
    }

    public int getPort() {
        return info.getPort();
    }

    public ServerSocket getServerSocket() {
        return serverSocket;
    }

    public HasPort getInfo() {
        return info;
    }

    @Override
    public String toString() {
        return getName() + ":" + getPort();
    }
}
