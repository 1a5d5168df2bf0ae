/*
 * Closes one ControlInterface on its own named thread and prints an IOException instead of
 * throwing it.
 */
package accessory;

import app.control.ControlInterface;
import java.io.IOException;

class StreamCloser extends Thread {
    final CloseInterfaceTask task;
    final ControlInterface control;

    StreamCloser(CloseInterfaceTask closeInterfaceExecutable, String str, ControlInterface controlInterface) {
        super(str);
        this.task = closeInterfaceExecutable;
        this.control = controlInterface;
    }

    @Override
    public void run() {
        try {
            this.control.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
