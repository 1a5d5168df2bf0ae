/*
 * Rewrites a TrainSequence by replacing the entry for one target segment with two TrainTargets, in
 * an order that depends on the before flag. The sequence is returned unchanged when the segment is
 * not in it or when the train at that position is not moving.
 */
package accessory;

import app.railway.control.AbstractHandler;
import app.railway.control.Block;
import app.railway.control.Segment;
import app.railway.control.TrainSequence;
import app.railway.control.TrainTarget;

class ItemInsertModifier extends AbstractHandler {
    final ItemRegistry owner;
    final Segment target;
    final boolean before;
    final TrainTarget first;
    final TrainTarget second;

    ItemInsertModifier(ItemRegistry owner, Segment target, boolean before, TrainTarget first, TrainTarget second) {
        super();
        this.owner = owner;
        this.target = target;
        this.before = before;
        this.first = first;
        this.second = second;
    }

    @Override
    public TrainSequence combine(Block current, TrainSequence seq) {
        int index = seq.indexOfBlock(this.target);
        if (index < 0) {
            return seq;
        }
        TrainTarget train = seq.getTrain(index);
        if (!train.isMoving()) {
            return seq;
        }
        int size = seq.getCount();
        // The entry at index is replaced by the two new targets
        TrainTarget[] items = new TrainTarget[size + 1];
        int limit;
        int offset;
        // With a single entry there is nothing to copy, since that entry is the one being
        // replaced.
        if (size > 1) {
            for (int i = 0; i < index; i++) {
                items[i] = seq.getTrain(i);
            }
            // Entries after index shift one slot right; e.g. size 3, index 1: entry 0 goes to slot
            // 0, entry 2 to slot 3, and slots 1 and 2 take the new pair.
            int i2 = index + 1;
            while (i2 < size) {
                offset = i2 + 1;
                items[offset] = seq.getTrain(i2);
                i2 = offset;
            }
        }
        // With before, first precedes second and limit is index; otherwise second precedes first
        // and limit is index + 1, and limit is passed to ofVarargs as its first argument.
        if (this.before) {
            items[index] = this.first;
            items[index + 1] = this.second;
            limit = index;
        }
        else {
            offset = index + 1;
            items[index] = this.second;
            items[offset] = this.first;
            limit = offset;
        }
        return TrainSequence.ofVarargs(limit, items);
    }
}
