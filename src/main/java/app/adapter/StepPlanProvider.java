/*
 * Adapts a Source to ValueReader: read ignores the given item and returns the StepPlan from
 * readStepPlan.
 */
package app.adapter;

import app.railway.control.Typed;
import app.railway.control.StepPlan;

class StepPlanProvider implements Source.ValueReader {
    final Source target;

    StepPlanProvider(Source target) {
        this.target = target;
    }

    @Override
    public StepPlan read(Typed item) {
        return this.target.readStepPlan();
    }
}
