/*
 * Adapts ItemWriter's ChangeChance writer to the generic ValueWriter interface by casting each
 * value and passing it to writeChangeChance.
 */
package app.adapter;

import app.railway.control.ChangeChance;

class ChangeChanceHandler implements ItemWriter.ValueWriter {
    final ItemWriter target;

    ChangeChanceHandler(ItemWriter target) {
        this.target = target;
    }

    /**
     * Anything but a ChangeChance fails the cast; null reaches the writer unchanged.
     */
    @Override
    public void write(Object value) {
        this.target.writeChangeChance((ChangeChance)value);
    }
}
