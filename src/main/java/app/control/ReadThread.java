/*
 * Thread whose run method delegates entirely to the owning channel's readLoop until that loop
 * ends.
 */
package app.control;

class ReadThread extends Thread {

    final ReadingChannel<?> owner;
    
    ReadThread(ReadingChannel<?> owner, String name) {
        super(name);
        this.owner = owner;
    }
    
    @Override
    public void run() {
        owner.readLoop();
    }
}
