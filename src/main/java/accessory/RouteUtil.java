package accessory;

import app.control.ControlInterface;
import app.control.DeviceType;
import app.control.InterfaceSlot;
import app.railway.control.AccessoryState3;
import app.railway.control.AddressChain;
import app.railway.control.Block;
import app.railway.control.BlockReservation;
import app.railway.control.Connection2;
import app.railway.control.DecoderProtocol;
import app.railway.control.Detection;
import app.railway.control.Direction;
import app.railway.control.GroupSide;
import app.railway.control.RouteUtils;
import app.railway.control.Segment;
import app.railway.control.TrainTarget;
import app.railway.control.Turntable;
import app.railway.control.TurntablePosition;
import app.railway.control.TurntableDirection;
import app.railway.control.TurntableTrack;
import c.a.m.e.node.Node;
import c.a.m.e.node.TurntableNode;
import app.util.ImmutableList2;

/** Utility methods for routing. */
public final class RouteUtil {

	/** Returns the index which is at 180 degree to a given index. */
	public static final int oppositeIndex(TurntableTrack layout, int index) {
		int slotCount = layout.getSlotCount();
		// With 48 slots, index 30 gives (30 + 24) % 48 = 6. With an odd count the half is rounded
		// down. Index must be non-negative.
		return (index + slotCount / 2) % slotCount;
	}

	/**
	 * Creates an absolute position for the given step index, including whether to
	 * rotate clockwise or counter-clockwise from the current step.
	 * At exactly half a circle the current rotation direction is kept.
	 * @return the target step together with the rotation direction
	 */
	public static final TurntablePosition getDirection(Turntable turntable, int stepIndex) {
		int slotCount = turntable.getSpec().getSlotCount();
		int halfCount = slotCount / 2;
		TurntablePosition currentPosition = turntable.getState();
		// Adding slotCount keeps the remainder non-negative when the target lies behind the
		// current step. With 48 slots, current 40 and target 5 give 13, so rotation is clockwise.
		// A distance of 0 also counts as clockwise.
		int distance = (stepIndex - currentPosition.getStep() + slotCount) % slotCount;
		boolean clockwise = (distance == halfCount) ? currentPosition.isClockwise() : (distance < halfCount);
		return TurntablePosition.of(stepIndex, clockwise);
	}

	/** Evaluates the direction of an object to be set onto a layout part.
	 * @param prevItem the preceding item on the track
	 * @param part the part to be checked for its outgoing directions
	 * @return the side of the turntable shape of {@code part} opposite to {@code prevItem},
	 * or {@link GroupSide#BOTH} if {@code part} is not shown as a turntable
	 */
	public static final GroupSide getOutgoingDirection(Block prevItem,
		Block part)
	{
		Node shape = part.getDisplay();
		if (shape instanceof TurntableNode) {
			TurntableNode turntable = (TurntableNode) shape;
			// The side facing the preceding item is the entry, so the exit is its opposite.
			GroupSide direction = turntable.directionTo(prevItem);
			return direction.opposite();
		}
		return GroupSide.BOTH;
	}
	
	/** Computes the current search direction of a locomotive.
	 * @param blockState the current state of the block to be checked for turntables
	 * @param connection the new connection from which the locomotive is entering the block
	 * @param itemType the kind of item the search is made for
	 */
	public static GroupSide getRouteDirection(Block blockState, Block connection, TrackItemType itemType) {
		TrainTarget searchItem = blockState.getState().getActiveTrain();
		GroupSide direction;
		if (searchItem != null) {
			direction = searchItem.getLocation();
		} else {
			direction = GroupSide.NONE;
		}
		
		// BOTH is returned unchanged. An unset side defaults to NEXT.
		if (direction.isBoth()) {
			return direction;
		} else if (!direction.isSet()) {
			direction = GroupSide.NEXT;
		}
		Node partShape = RouteUtils.getNodeAt(blockState, direction);
		Node nextPart = DirectionResolver.findAt(partShape, connection);
		
		// No branch leads from this part towards the connection, so there is no direction.
		if (nextPart == null) {
			return GroupSide.NONE;
		} else if (partShape instanceof TurntableNode) {
			// Walk up to the direct child of the turntable shape
			Node node;
			// getSlot is looked up by the turntable's direct child, so climb from the found branch
			// until the parent is the turntable shape.
			while ((node = nextPart.getParentNode()) != null && node != partShape) {
				nextPart = node;
			}
			TurntableNode turntable = (TurntableNode) partShape;
			Connection2 slot = turntable.getConnection(nextPart);
			if (slot != null) {
				TurntableDirection turnDir = slot.getDirection();
				if (turnDir != TurntableDirection.NONE) {
					// Without a search item there is no train to consult, so the current side is
					// kept.
					if (searchItem == null) {
						return direction;
					}
					Segment train = searchItem.getTrain();
					LocomotiveItem loco = (train != null) ? train.getConsist().getLead() : null;
					// Symmetrical or missing locomotives skip the direction rules and take the
					// side from the connection below.
					if (loco != null && !loco.getEngine().getOptions().contains(Detection.SYMMETRICAL)) {
						// The train continues depending on its direction
						switch (turnDir) {
						case TURN:
							if (itemType.isSignal()) {
								return direction;
							}
							break;
						case FORWARD:
							// The side flips when the route direction and the locomotive direction
							// disagree about forward.
							if (getSwitchRoute(train, itemType.isRoute()).isForward() ^ loco.getDirection().isForward()) {
								break;
							}
							return direction;
						case BACKWARD:
							if (getSwitchRoute(train, itemType.isRoute()).isBackward() ^ loco.getDirection().isForward()) {
								break;
							}
							return direction;
						default:
							return direction;
						}
						return direction.opposite();
					}
				}
				// Reached when the slot has no turn direction, or when the locomotive is missing
				// or symmetrical.
				direction = turntable.directionTo(connection);
			}
		}
		return direction;
	}
	
	/**
	 * Retrieves the intended drive direction of a train in the current block.
	 * @param train the train ask about its current direction
	 * @param routeSet defines whether to use the direction of a reserved
	 * route which has not been entered yet
	 * @return the train's driving direction
	 */
	private static Direction getSwitchRoute(Segment train, boolean routeSet) {
		Direction result = train.getDirection();
		if (routeSet) {
			BlockReservation res = train.getReservation();
			Block control = res.getControl();
			// Terminal control blocks and trains without a reserved block keep the train's own
			// direction.
			if (control != null && !control.getType().isTurntableLike()) {
				ImmutableList2<Block> next = res.getReserved();
				if (!next.isEmpty()) {
					TrainTarget index = control.getState().getTrainOnBlock(train);
					// The direction is reversed when the first reserved block cannot be reached
					// from the side where the train's target sits.
					if (index != null && DirectionResolver.findAt(RouteUtils.getSideItems(control, index.getLocation()).getNode(), next.first()) == null) {
						result = result.reverse();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Adds to an address chain the configuration of a series of two-output accessories.
	 * @param address the first address of the first accessory to be updated
	 * @param bitfield a series of binary values indicating which lines of the accessory field have been changed.
	 * @param count the total number of available lines
	 * @param tail a linked list of commands to be sent earlier than those inserted by this method
	 * @return the updated list
	 */
	public static final AddressChain appendSignalColors(int address, int bitfield, int count, AddressChain tail) {
		// Each accessory has two lines. An even bit maps to RED and an odd bit to GREEN at address
		// + i / 2. Clear bits add nothing. Prepending while counting down puts the lowest bit
		// first. For example, address 10 with bitfield 0b0110 gives (10, GREEN), then (11, RED),
		// then tail. Shift distances wrap at 32, so count must not exceed 32.
		for (int i = count - 1; i >= 0; i--) {
			boolean on = (1<<i & bitfield) != 0;
			if (on) {
				AccessoryState3 state = (i % 2 == 0) ? AccessoryState3.RED : AccessoryState3.GREEN;
				tail = AddressChain.of(address + i / 2, state, tail);
			}
		}
		return tail;
	}

	public static void updateSignalType(Turntable turntable) {
		if (turntable.getTrackData().isKnown()) {
			// Already initialized
			return;
		}
		InterfaceSlot slot = turntable.getTarget();
		// Without a slot or an interface the protocol stays unknown, so a later call can still set
		// it.
		if (slot == null) {
			return;
		}
		ControlInterface device = slot.getInterface();
		if (device != null) {
			DeviceType type = device.getType();
			// DTC devices use DTC. Other devices use RSLX when their features are extended, and
			// M7687 otherwise.
			turntable.setTrackDataValue(type == DeviceType.DTC ? DecoderProtocol.DTC
					: type.getDefaultAccessoryProtocol().isSelectrix() ? DecoderProtocol.RSLX : DecoderProtocol.M7687);
		}
	}

	/** Returns the index opposite to the turntable's current step. */
	public static final int getStateIndex(Turntable turntable) {
		TurntableTrack model = turntable.getSpec();
		int trackPos = turntable.getState().getStep();
		int index = RouteUtil.oppositeIndex(model, trackPos);
		return index;
	}

	/**
	 * Adds to an address chain a series of two-output accessories.
	 * @param address the first address of the first accessory to be updated
	 * @param color a series of binary values indicating the red and green lines of all accessories
	 * @param count the total number of available accessories
	 * @param tail a linked list of commands to be sent earlier than those inserted by this method
	 * @return the updated list
	 */
	public static final AddressChain appendColors(int address, int color, int count, AddressChain tail) {
		for (int i = count - 1; i >= 0; i--) {
			boolean on = (1<<i & color) != 0;
			// Every accessory gets a command: a set bit sends RED, a clear bit sends GREEN.
			// Address 5 with color 0b01 and count 2 gives (5, RED), then (6, GREEN), then tail.
			tail = AddressChain.of(address + i, on ? AccessoryState3.RED : AccessoryState3.GREEN, tail);
		}
		return tail;
	}

}
