/*
 * Adapts a Source to ValueReader: read ignores the item and returns the HttpStatus from
 * readStatusMessage.
 */
package app.adapter;

import app.railway.control.Typed;
import app.util.HttpStatus;

class HttpStatusProvider implements Source.ValueReader {
    final Source target;

    HttpStatusProvider(Source target) {
        this.target = target;
    }

    @Override
    public HttpStatus read(Typed item) {
        return this.target.readStatusMessage();
    }
}
