/*
 * Step plan that does nothing: it evaluates to zero, returns itself when scaled, and has no step.
 */
package app.railway.control;

final class NullStepPlan extends StepPlan {

    @Override
    public float evaluate(final int target, final int carrier, final SpeedProfile profile) {
        return 0;
    }

    @Override
    public StepPlan scale(final float scale, final int timeout, final int distance, final SpeedProfile profile) {
        return this;
    }

    @Override
    public DecoderStep stepAt(final int target, final int carrier) {
        // Callers receive null rather than a step.
        return null;
    }
}
