/*
 * Runnable that switches off each actuator in its list, in list order. Each element is cast to
 * Actuator, so an element of any other type stops the run with a ClassCastException.
 */
package app.railway.control;

import app.util.ImmutableList2;
import java.util.Iterator;

class OffTask implements Runnable {

    final TrackBlockRule owner;
    final ImmutableList2 actuators;

    OffTask(TrackBlockRule owner, ImmutableList2 actuators) {
        this.owner = owner;
        this.actuators = actuators;
    }

    @Override
    public void run() {
        Iterator iterator = actuators.iterator();
        while (iterator.hasNext())
            ((Actuator) iterator.next()).apply(FunctionState.OFF);
    }

}
