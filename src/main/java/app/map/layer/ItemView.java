package app.map.layer;

import app.railway.control.Block;

/** View component for UI representations of a {@link Block} instance. */
public interface ItemView extends TaskRunner {

	public void showPanel(Block train);

    /**
     * Views also run tasks through TaskRunner.
     */
    public BlockHolder getLabel();

}
