package app.railway.control;

/**
 * Base {@link Combiner} of blocks and train sequences with an empty block handler.
 */
public abstract class AbstractHandler implements Combiner<Block, TrainSequence> {

    /**
     * This does nothing; subclasses override it only when blocks need handling.
     */
    public void handle(final Block block) {
    }
}
