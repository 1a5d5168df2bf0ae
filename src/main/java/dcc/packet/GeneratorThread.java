/*
 * Calls PacketGenerator.generate repeatedly on its own thread until interrupted; each call sends
 * one packet and waits its duration, or sleeps 6 ms.
 */
package dcc.packet;

/**
 * Generator looping inside registered thread
 * @see PacketGenerator
 */
class GeneratorThread extends Thread {

    final PacketGenerator generator;

    /* -------------------------------------------- constructor */

    GeneratorThread(PacketGenerator generator, String name) {
        super(name);
        this.generator = generator;
    }

    /* -------------------------------------------- Thread.run */

    @Override
    public void run() {
        while(!isInterrupted()) {
            generator.generate();
        }
    }
}
