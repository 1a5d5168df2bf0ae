/*
 * Casts the untyped value to StepPlan and forwards it to the owning ItemWriter's writeStepPlan.
 */
package app.adapter;

import app.railway.control.StepPlan;

class StepPlanHandler implements ItemWriter.ValueWriter {
	
	StepPlanHandler(ItemWriter owner) {
		
		this.owner = owner;
	}
	
	
	@Override
	public void write(Object value) {
		
		owner.writeStepPlan((StepPlan) value);
	}
	
	
	final ItemWriter owner;
}
