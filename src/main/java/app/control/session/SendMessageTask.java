/*
 * Runnable that passes one locomotive speed info object to dispatchLoco on the owning station when
 * run.
 */
package app.control.session;

import app.control.LocSpeedInfo;

class SendMessageTask implements Runnable {
   final AbstractStation owner;
   final LocSpeedInfo message;

   SendMessageTask(AbstractStation owner, LocSpeedInfo loco) {
      this.owner = owner;
      this.message = loco;
   }

   @Override
   public void run() {
      this.owner.dispatchLoco(this.message);
   }
}
