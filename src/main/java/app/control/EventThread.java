/*
 * Thread whose run method delegates entirely to its channel's processEvents loop until that loop
 * returns.
 */
package app.control;

class EventThread extends Thread {

    final EventChannel<?>  owner;

    EventThread(EventChannel<?> owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.processEvents();
    }
}
