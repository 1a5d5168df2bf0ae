/*
 * One accepted TCP client of a BroadcastTcpServer. The constructor builds a reader and writer on
 * the socket streams and starts a thread that reads messages and hands each non-null one to the
 * server's router with this client as source, until the socket is closed. On end of stream or any
 * read error the client removes itself from the server and closes its socket, which ends the loop.
 */
package net.ixsavo.messaging;

import app.message.bytes.BinaryMessage;
import app.control.Handler;
import app.control.MessageSource;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class TcpClient<M extends BinaryMessage> extends TcpConnection<BroadcastTcpServer<M>>
    implements Dispatchable<M>, Runnable {
    private final MessageSource<M> reader;
    private final Handler writer;
    private final MessageRouter<M> handler;
    private final IndexTable indexTable;
    private final Thread thread;
    
    protected TcpClient(BroadcastTcpServer<M> server, Socket socket) throws IOException {
        super(server, socket);
        this.indexTable = new IndexTable();
        this.handler = server.getHandler();
        // createReader and createWriter run before any subclass constructor body, so subclass
        // fields are not yet initialized when they are called.
        this.reader = createReader(socket.getInputStream());
        this.writer = createWriter(socket.getOutputStream());
        this.thread = new Thread(this, server.getName() + " Client");
        // The thread starts before any subclass constructor finishes, so run can begin on a partly
        // built object.
        thread.start();
    }
    
    private void disconnect() {
        server.removeConnection(this);
        try {
            closeSocket();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    protected abstract MessageSource<M> createReader(InputStream is);

    protected abstract Handler createWriter(OutputStream os);

    @Override
    public final IndexTable getIndexTable() {
        return indexTable;
    }
    
    @Override
    public void send(M message) {
        try {
            write(message);
        } catch (IOException e) {
            // Failures are logged, not thrown, so a broadcast loop goes on to the remaining
            // clients.
            logger.warning(e.getMessage());
        }
    }

    @Override
    public void closeSocket() throws IOException {
        thread.interrupt();
        super.closeSocket();
    }
    
    /**
     * The reader and writer pass I/O failures on unchecked (lombok SneakyThrows); declaring them
     * here lets send and run catch them.
     */
    private M read() throws IOException {
        return reader.get();
    }

    private void write(M message) throws IOException {
        writer.handle(message);
    }

    protected final void dispatch(M message) {
        handler.route(this, message);
    }
    
    @Override
    public void run() {
        while (!isClosed()) {
            try {
                M message = read();
                if (message != null) {
                    dispatch(message);
                }
            } catch (EOFException e) {
                disconnect();
            } catch (IOException e) {
                logger.warning(e.getMessage());
                disconnect();
            }
        }
    }

}
