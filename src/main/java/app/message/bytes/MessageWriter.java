package app.message.bytes;

import app.queue.Worker;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

/**
 * Asynchronní odesílatel zpráv: zprávy se řadí do fronty a samostatné vlákno je zapisuje do výstupního kanálu.
 * 
 * @see BinaryMessage
 */
public class MessageWriter {
	
	/** Subsystémový logovací kanál. */
    private final static Logger LOG = Logger.getLogger(MessageWriter.class.getName());
	
    /** Výstupní kanál pro zprávy. */
    private final OutputStream out;

    /** Fronta zpráv připravených k odeslání. */
    private final BlockingQueue<BinaryMessage> queue;
    
    /** Odesílací vlákno. */
    private final Worker writerThread;
	
	/**
	 * Konstruktor.
	 * @param out výstupní kanál 
	 */
	public MessageWriter(OutputStream out) {
	    this.out = out;
	    // Unbounded, so enqueue never blocks the caller.
	    queue = new LinkedBlockingQueue<>(); // fronta s neomezenou kapacitou
	    writerThread = new Worker("Message write thread", new WriteTask(this));
	    writerThread.start();
    }

	/**
	 * Zastavit vlákno zápisů a ukončit.
	 */
	public void close() {
		this.writerThread.interrupt();
    	// Waits at most 250 ms for the writer thread. Messages still queued after that are not
    	// written by close().
    	this.writerThread.join(250);
	}
	
    /**
     * Reakce na selhaný zápis. Výchozí implementace vyprodukuje warning.
     * @param e chyba
     */
    protected void onWriteError(IOException e) {
        LOG.warning(e.getMessage());
    }

    /**
     * Připojit zprávu k odeslání do kanálu.
     * 
     * @param msg telegram k odeslání
     * @return true, pokud byla zpráva zařazena do fronty
     */
    public boolean enqueue(BinaryMessage msg) {
    	// offer on an unbounded LinkedBlockingQueue fails only once Integer.MAX_VALUE messages are
    	// waiting.
    	return queue.offer(msg); // asynchronní výstup přes vlákno
    }
    
    /**
     * Odeslat veškeré ve frontě aktuálně přítomné zprávy v současném vlákně.
     */
    void drainQueue() {
        try {
    		BinaryMessage m;
            // Writes only what is queued now and does not wait for more. A failed write stops the
            // loop and leaves the rest queued.
            while ((m = queue.poll()) != null) {
            	m.writeTo(out);
        	}
            out.flush();
        } catch (IOException e) {
            onWriteError(e);
        }
    }

    /**
     * Počká na první zprávu ve frontě, zapíše ji spolu se všemi dalšími právě čekajícími zprávami a vyprázdní výstup.
     *
     * @return true při úspěšném zápisu, false při chybě zápisu
     * @throws InterruptedException
     */
    protected boolean flushPending() throws InterruptedException {
        try {
            // Blocks until a message arrives. Interruption leaves through InterruptedException,
            // not through the IOException handler.
            BinaryMessage first = queue.take(); // čekej na první zprávu
        	OutputStream id = out;
        	first.writeTo(id);
        	
        	BinaryMessage m;
        	// Batches everything already waiting, so the stream is flushed once per batch, not
        	// once per message.
        	while ((m = queue.poll()) != null) {
        		m.writeTo(id); // cokoliv co zbylo ve frontě
        	}
        	out.flush();
        	return true;
        } catch (IOException e) {
            onWriteError(e);
        }
        return false;
    }
    
}
