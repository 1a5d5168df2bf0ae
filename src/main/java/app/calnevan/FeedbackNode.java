/*
 * Describes a node's address block. Feedback addresses start at address and inputs follow right
 * after them. ElementIds are resolved to absolute addresses by category and index, with 0 returned
 * for indexes out of range. nextFreeAddress finds where the next node can start, aligned to 8 or
 * 16. The static helpers read sizes from a Node's Features, but only when certain NodeId flags are
 * set.
 */
package app.calnevan;

import app.railway.control.DeviceCategory;
import app.railway.control.ElementId;

public final class FeedbackNode {

    private final int address;
    private final int feedbackCount;
    private final int inputCount;

    public FeedbackNode(int address, int feedbackCount, int inputCount) {
        this.address = address;
        this.feedbackCount = feedbackCount;
        this.inputCount = inputCount;
    }

    /**
     * Rounds up with a bit mask, which is only correct when n is a power of two: alignUp(19,16)
     * has m=3 and gives 32. An n below 2 returns number unchanged.
     */
    private int alignUp(int number, int n) {
        if (n < 2) {
            return number;
        }
        int m = (number & (n - 1));
        return m == 0 ? number : ((n - m) + number);
    }

    public static int bmSize(Node node) {
        // Gives 0 unless id flag 64 is set; a missing BM_SIZE also gives 0.
        return node.getId().hasFlag64() ? node.getFeatures().valueOr(CalnevanAttribute.BM_SIZE, 0) : 0;
    }

    public static int inputNotifyCount(Node out) {
        // Needs id flag 1 and an active CTRL_INPUT_NOTIFY. A CTRL_INPUT_COUNT of 0 gives 0 even
        // when the port bytes are set.
        if (!out.getId().hasFlag1()) {
            return 0;
        }
        Features d = out.getFeatures();
        if (!d.isActive(CalnevanAttribute.CTRL_INPUT_NOTIFY)) {
            return 0;
        }
        // implemented inputs
        final int ports = d.valueOr(CalnevanAttribute.CTRL_INPUT_COUNT, 0);
        if (ports > 0) {
            final int byte0 = d.valueOr(CalnevanAttribute.CTRL_PORT_FLAT_MODEL, 0);
            final int byte1 = d.valueOr(CalnevanAttribute.CTRL_PORT_FLAT_MODEL_EXTENDED, 0);
            // Little-endian 16-bit count: byte1=1 and byte0=4 give 260. A result of 0 or less
            // falls back to ports.
            final int portCount = ((byte1 << 8) + byte0);
            if (portCount <= 0) {
                return ports;
            }
            return portCount;
        }
        return 0;
    }

    public int getAddress() {
        return this.address;
    }

    public int feedbackAddress(int index) {
        // Address 0 doubles as "no address" for indexes past the feedback range.
        return index < this.feedbackCount ? this.address + index : 0;
    }

    public int addressOf(ElementId id) {
        int index = id.getIndex();
        if (index < 0) {
            return 0;
        }
        // The first byte of the id gives the category. Ids that are neither feedback nor input
        // return their raw index.
        int packageFlag = id.byteAt(0);
        if (packageFlag == DeviceCategory.FEEDBACK.getCategoryFlag()) {
            return feedbackAddress(index);
        }
        if (packageFlag == DeviceCategory.INPUT.getCategoryFlag()) {
            return inputAddress(index);
        }
        return index;
    }

    public int getSize() {
        return this.feedbackCount + this.inputCount;
    }

    public int inputAddress(int index) {
        // Inputs follow the feedbacks: address 100 with 8 feedbacks puts input 2 at 110.
        return index < this.inputCount ? this.address + this.feedbackCount + index : 0;
    }

    public int getFeedbackCount() {
        return feedbackCount;
    }

    public int nextFreeAddress(int block) {
        int count = getSize();
        // 8-bit blocksize vs 16bit.
        int alignSize = Math.max(count, block) > 8 ? 16 : 8;
        int coming = this.address + count - 1;
        int align = alignUp(coming, alignSize);
        // Address 1 and size 8 give last address 8, aligned to 8, so 9. Size 10 gives 10, aligned
        // to 16, so 17.
        return align + 1;
    }

    public int getInputCount() {
        return inputCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final FeedbackNode that = (FeedbackNode) o;
        return this.address == that.address
                && this.feedbackCount == that.feedbackCount
                && this.inputCount == that.inputCount;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal nodes hash the same.
        return this.address ^ getSize();
    }

    @Override
    public String toString() {
        return "Feedback node: address=" + this.address + ", feedbackCount=" + this.feedbackCount
                + ", inputCount=" + this.inputCount;
    }
}
