/*
 * Combines signal handlers under a logical operator. A BoolOperator is an immutable description
 * holding a mode and an operand list. handle() builds an OperatorInstance, which opens one session
 * per operand and listens to all of them. Operand changes are filtered by the mode before they
 * reach the owning listener, and accept() evaluates a profile across the operand sessions.
 */
package app.railway.control;

import app.util.ImmutableList2;
import app.util.Slot;

public final class BoolOperator extends SignalHandler {

	private static final ImmutableList2<SignalHandler> EMPTY_OPERANDS = ImmutableList2.empty();

	/**
	 * Shared operand-less operators returned by of() for AND and OR.
	 */
	public static final BoolOperator OR_OPERATOR = new BoolOperator(LogicalOperator.OR, EMPTY_OPERANDS);
	public static final BoolOperator AND_OPERATOR = new BoolOperator(LogicalOperator.AND, EMPTY_OPERANDS);

	private final LogicalOperator mode;
	private final ImmutableList2<SignalHandler> operands;

    private BoolOperator(final LogicalOperator mode, final ImmutableList2<SignalHandler> operands) {
		this.mode = mode;
		this.operands = operands;
	}

	/**
	 * AND and OR return the shared singletons. Any other mode gets a new empty instance on each
	 * call.
	 */
	public static BoolOperator of(final LogicalOperator mode) {
		if (mode.isAnd()) {
			return AND_OPERATOR;
		} else if (mode.isOr()) {
			return OR_OPERATOR;
		}
		return new BoolOperator(mode, EMPTY_OPERANDS);
	}
	
	/**
	 * A null or empty varargs array falls back to the operand-less form.
	 */
	public static BoolOperator of(final LogicalOperator mode, final SignalHandler... operands) {
		if (operands == null || operands.length == 0) {
			return of(mode);
		}
		return new BoolOperator(mode, ImmutableList2.of(operands));
	}

	/**
	 * Returns this when the new operands match the current ones by content, so an unchanged edit
	 * keeps the same identity.
	 */
	public BoolOperator withOperands(final ImmutableList2<SignalHandler> operands) {
		if (this.operands.contentEquals(operands)) {
			return this;
		}
		return new BoolOperator(this.mode, operands);
	}

	@Override
	public SignalSession handle(ChangeListener parent) {
		return new OperatorInstance(parent);
	}

	@Override
	public Category getCategory() {
		return Category.OPERATOR;
	}

	public boolean sameAs(final BoolOperator other) {
        return mode == other.mode && operands.contentEquals(other.operands);
    }

	@Override
    public boolean isActive() {
	 	return !operands.isEmpty();
	}
	
	public ImmutableList2<SignalHandler> getOperands() {
		return operands;
	}
	
	public LogicalOperator getMode() {
		return mode;
	}

	@Override
	public boolean equals(final Object obj) {
	    if (this == obj) {
	        return true;
	    } else if (obj == null || BoolOperator.class != obj.getClass()) {
	        return false;
	    }
	    return sameAs((BoolOperator) obj);
	}

	@Override
	public int hashCode() {
		return (super.hashCode() * 31 + mode.hashCode()) * 31 + operands.hashCode();
	}
	
	@Override
	public String toString() {
		return mode.getLabel() + operands;
	}
	
	/**
	 * Live evaluation of one operator. The constructor creates a child session per operand with
	 * this instance as the listener, so operand changes come back through onChange.
	 */
	final class OperatorInstance implements SignalSession, ChangeListener {
	
		private final ChangeListener owner;
		private final SignalSession[] inputs;
		/**
		 * Slot of the profile last reported by the first operand in non-OR modes. currentValue
		 * reads it when another operand reports a change.
		 */
		private volatile Slot<? extends SpeedSource> cached;

		public OperatorInstance(final ChangeListener owner) {
			this.owner = owner;
			final ImmutableList2<SignalHandler> operands = getOperands();
			final int size = operands.size();
			final SignalSession[] inputs = new SignalSession[size];
			// Sessions are created in operand order, so inputs[0] always belongs to the first
			// operand; onChange and accept depend on that position.
			for (int i = 0; i < size; i++) {
				inputs[i] = operands.get(i).handle(this);
			}
			this.inputs = inputs;
		}
		
		private SpeedSource currentValue() {
			final Slot<? extends SpeedSource> slot = cached;
			return slot == null ? null : slot.get();
		}

		@Override
		public void onChange(final SignalSession context, SpeedSource profile) {
			// In OR mode every change passes straight to the owner. In other modes, a change from
			// the first operand is cached and must then be accepted by each other operand. A
			// change from any other operand is replaced by the cached first-operand value, which
			// is checked against the remaining operands. Any rejection drops the change silently.
			if (!getMode().isOr()) {
				if (inputs[0] == context) {
					// Stores the profile's slot rather than the profile itself, so currentValue
					// later returns whatever that slot holds at the time.
					cached = profile == null ? null : profile.getProfile();
					for (int i = 1, len = inputs.length; i < len; i++) {
						if (!inputs[i].accept(profile)) {
							return;
						}
					}
				} else {
					profile = currentValue();
					for (SignalSession input : inputs) {
						if (input == context) {
							continue;
						}
						if (!input.accept(profile)) {
							return;
						}
					}
				}
			}
			owner.onChange(this, profile);
		}

		@Override
		public boolean accept(final SpeedSource profile) {
			final int len = inputs.length;
			// With no operands nothing can accept, in any mode.
			if (len == 0) {
				return false;
			}
			if (getMode().isAnd()) {
				// In AND mode, a rejection by the first operand also clears the cache. A later
				// change from another operand then forwards null.
				if (!inputs[0].accept(profile)) {
					cached = null;
					return false;
				}
				for (int i = 1; i < len; i++) {
					if (!inputs[i].accept(profile)) {
						return false;
					}
				}
				return true;
			}
			// Every mode other than AND, OR included, accepts as soon as any single operand does.
			for (int i = 0; i < len; i++) {
				if (inputs[i].accept(profile)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void open() {
			// open and close are forwarded to the operand sessions in list order.
			for (SignalSession session : inputs) {
				session.open();
			}
		}
		
		@Override
		public void close() {
			for (SignalSession session : inputs) {
				session.close();
			}
		}
	}
}
