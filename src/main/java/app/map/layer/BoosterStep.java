/*
 * Binds one Block2 to a map widget. It draws the block's status, limits and power reading, and
 * maps single clicks to block actions. It keeps one listener registered on whichever block is
 * bound. setBlock moves that listener and calls onCancel. The listener's disposal path hands a
 * CallbackTask to execute, and that task calls clearIfCurrent.
 */
package app.map.layer;

import app.railway.control.Block2;
import app.railway.control.BoosterLimits;
import app.railway.control.BoosterStatus;
import app.railway.control.PowerReading;
import app.railway.control.Attribute2;
import app.railway.control.ItemActions;
import app.util.Messages;

public final class BoosterStep extends BaseWidget implements ControlMarker {

	private static final String STATUS_NAME =
			Messages.translate("booster.status");
	
	private Block2         block;
	/**
	 * One instance serves the widget's whole life, so removeListener detaches exactly what
	 * addListener attached.
	 */
	private final BoosterListener listener = new BoosterListener(this);

	public Block2 getBlock() {
		return block;
	}

	@Override
	public void accept(ToolContext cb) {
		Block2 b = getBlock();

		BoosterStatus                    status;
		BoosterLimits slave;
		PowerReading                 load;
		if (b == null) {
			status = BoosterStatus.UNKNOWN;
			slave  = BoosterLimits.STANDARD;
			load   = PowerReading.EMPTY;
		} else {
			status = b.getStatus();
			slave  = b.getLimits();
			load   = b.getReading();
		}

		validate();
		cb.drawBooster(this, status, slave, load);
	}

	/**
	 * The identity check stops a disposal notice for a replaced block from unbinding the newer
	 * one.
	 */
	void clearIfCurrent(Block2 pb) {
		if (block == pb)
			setBlock((Block2) null);
	}

	@Override
	public boolean handleInput(InputState ds) {
		if (!ds.isSingleCount())
			return false;

		Block2 pb = getBlock();
		if (pb != null) {
			if (ds.isPrimary() && ds.isDoubleClick()) {
				pb.setStatus(BoosterStatus.ALARM);
			} else {
				ItemActions.toggleOnOff(pb);
			}
		}
		// Single-count input is consumed even when no block is bound.
		return true;
	}

	public void setBlock(Block2 element) {
		Attribute2 old = this.block;

		if (old == element)
			return;
		if (old != null) {
			old.removeListener(listener);
		}

		this.block = element;

		if (element != null) {
			element.addListener(listener);
		}

		onCancel();
	}

	@Override
	public void close() {
		Attribute2 prop = block;
		
		if (prop != null) {
			prop.removeListener(listener);
			block = null;
		}
		super.close();
	}

	@Override
	public Depth getDepth() {
		return Depth.BOOSTER;
	}
}
