/*
 * Queued command that calls stop on the session it is executed with; BaseConnection.stop submits
 * it.
 */
package app.control;

import app.vehicle.action.ControlItemCommand;

import java.io.IOException;

class StopTask extends ControlItemCommand {

    final BaseConnection outer;

    StopTask(BaseConnection outer, String name) {
        super(name);
        this.outer = outer;
    }

    @Override
    public void execute(ProtocolSession session) throws IOException {
        session.stop();
    }
}
