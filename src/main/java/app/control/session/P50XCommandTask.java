/*
 * Deferred call that sets or clears the accessory reservation for one address on the owning
 * station when run. The values are fixed at construction, and toString describes them.
 */
package app.control.session;

class P50XCommandTask implements Runnable {
    final AbstractStation owner;
    final int address;
    final boolean reserved;

    P50XCommandTask(AbstractStation owner, int address, boolean reserved) {
        this.owner = owner;
        this.address = address;
        this.reserved = reserved;
    }

    @Override
    public void run() {
        this.owner.setAccessoryReservation(this.address, this.reserved);
    }

    @Override
    public String toString() {
        return "P50X " + this.address + ", reserved=" + this.reserved;
    }
}
