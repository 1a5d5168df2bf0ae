/*
 * A TrainManager whose create builds a Train for each new segment, passing the name, description
 * and discovered flag through unchanged.
 */
package accessory;

import app.railway.control.Segment;

public final class TrainFactory extends TrainManager {
    public TrainFactory(TaskHost host) {
        super(host);
    }

    @Override
    public Segment create(String name, String description, boolean discovered) {
        return new Train(name, description, discovered);
    }
}
