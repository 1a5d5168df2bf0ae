package app.map.item;

import app.railway.control.Route;
import app.layout.xml.LayoutXmlWriter;
import app.util.Slot;
import app.xml.XmlOutput;

/** Map item that refers to an action. */
public final class ActionItem extends MapItem {
	/**
	 * The whole slot is replaced on every change, so other threads reading the volatile field see
	 * the latest slot.
	 */
	private volatile Slot<Route> actionRef;

	/**
	 * Creates a new instance.
	 *
	 * @param x The horizontal position in which the item is placed.
	 * @param y The vertical position in which the item is placed.
	 */
	public ActionItem(int x, int y) {
		super(x, y, -1);

		this.actionRef = Slot.empty();
	}

	/**
	 * Sets the action of this item.
	 *
	 * @param action The action or {@code null} to clear it.
	 */
	public void setAction(Route action) {
		// Null becomes an empty slot, so actionRef is never null and getAction needs no null
		// check.
		this.actionRef = action == null ? Slot.empty() : action.getProfile();
	}

	/** @see MapItem#matches(MapItem) */
	@Override
	protected boolean matches(MapItem item) {
		// The cast runs before super.matches, so a non-ActionItem argument throws instead of
		// returning false.
		ActionItem other = (ActionItem)item;

		// Actions are compared by identity, not by equals.
		return super.matches(item) &&
				getAction() == other
					.getAction();
	}

	/** @see MapItem#writeChild(XmlOutput) */
	@Override
	protected boolean writeChild(XmlOutput writer) {
		return LayoutXmlWriter.writeRef(writer, "action", getAction());
	}

	/** @see MapItem#getItemName() */
	@Override
	public String getItemName() {
		return "action-item";
	}

	/**
	 * Returns the action of this item.
	 *
	 * @return The action or {@code null} if none is set.
	 */
	public Route getAction() {
		return this.actionRef.get();
	}

}
