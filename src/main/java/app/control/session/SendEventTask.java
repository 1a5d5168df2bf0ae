/*
 * Runnable that hands one locomotive speed info object to the owning station's dispatchLoco each
 * time it runs.
 */
package app.control.session;

import app.control.LocSpeedInfo;

class SendEventTask implements Runnable {
    final AbstractStation owner;
    final LocSpeedInfo message;

    SendEventTask(AbstractStation owner, LocSpeedInfo loco) {
        this.owner = owner;
        this.message = loco;
    }

    @Override
    public void run() {
        this.owner.dispatchLoco(this.message);
    }
}
