/*
 * Runnable that forwards one locomotive speed info object to the owning station's dispatchLoco
 * whenever it runs.
 */
package app.control.session;

import app.control.LocSpeedInfo;

class SendStatusTask implements Runnable {
    final AbstractStation owner;
    final LocSpeedInfo message;

    SendStatusTask(AbstractStation owner, LocSpeedInfo loco) {
        this.owner = owner;
        this.message = loco;
    }

    @Override
    public void run() {
        this.owner.dispatchLoco(this.message);
    }
}
