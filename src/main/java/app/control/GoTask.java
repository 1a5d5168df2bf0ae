/*
 * Queued command that flushes the protocol session it is executed with; BaseConnection.reset
 * submits it.
 */
package app.control;

import app.vehicle.action.ControlItemCommand;

import java.io.IOException;

class GoTask extends ControlItemCommand {

    final BaseConnection outer;

    GoTask(BaseConnection outer, String name) {
        super(name);
        this.outer = outer;
    }

    @Override
    public void execute(ProtocolSession session) throws IOException {
        session.flush();
    }
}
