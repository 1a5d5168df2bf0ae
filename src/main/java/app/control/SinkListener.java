/*
 * Event dispatcher that passes every emitted Motorola state to the MultiGenerator's enqueue, where
 * it is routed like any other frame.
 */
package app.control;

import galvenor.generator.EventDispatcher;
import galvenor.generator.MotorolaState;

class SinkListener extends EventDispatcher {

    final ProtocolDispatcher owner;
    final MultiGenerator generator;

    SinkListener(ProtocolDispatcher protocolDispatcher, MultiGenerator generator) {
        this.owner = protocolDispatcher;
        this.generator = generator;
    }

    @Override
    public void emit(MotorolaState motorolaState) {
        generator.enqueue(motorolaState);
    }
}
