/*
 * Message filter for the database read in readLocList: LOC_DATABASE messages are collected as
 * entries, and ACK is the type it accepts.
 */
package app.command.session;

class ResponseFilter implements RmxMessageFilter {

    final LocSession owner;

    ResponseFilter(LocSession owner) {
        this.owner = owner;
    }

    @Override
    public boolean accepts(RmxMessage message) {
        return message.type() == RmxMessageType.ACK;
    }

    @Override
    public boolean collects(RmxMessage message) {
        return message.type() == RmxMessageType.LOC_DATABASE;
    }
}
