/*
 * Adapts a Source to ValueReader: read ignores the given item and returns whatever readBitVector
 * yields.
 */
package app.adapter;

import app.railway.control.BitVector;
import app.railway.control.Typed;

class BitVectorProvider implements Source.ValueReader {
    final Source target;

    BitVectorProvider(Source target) {
        this.target = target;
    }

    @Override
    public BitVector read(Typed item) {
        return this.target.readBitVector();
    }
}
