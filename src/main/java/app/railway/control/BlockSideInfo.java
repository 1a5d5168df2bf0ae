/*
 * Holds one side of a track block: up to three rolling-stock block references, four sensor
 * references, the front and back offsets and distances, entry info, speed-limit placement and a
 * set of block states, all attached to a node through NodeHolder. The withoutBlock and
 * withoutSensor methods never change the object in place; they return a copy with the matching
 * references cleared and the same node, or the same instance when nothing matches. A NaN back
 * distance means the side has no length. EMPTY shows the neutral values, and equals and hashCode
 * compare instances by content.
 */
package app.railway.control;

import c.a.m.e.node.GroupNode;
import c.a.m.e.node.Node;
import c.a.m.e.node.NodeHolder;
import app.util.Comparisons;
import app.util.EnumBitSet;

import java.util.Set;

public final class BlockSideInfo extends NodeHolder {
  /**
   * Shared empty state set, used as the states of EMPTY.
   */
  public static final EnumBitSet<BlockState2> STATES = EnumBitSet.noneOf(BlockState2.class);

  private final RollingStock frontBlock;
  private final RollingStock exitBlock;
  private final RollingStock sideBlock;
  private final boolean trailing;
  private final float frontOffset;
  private final float backOffset;
  private final Signal3 frontSensor;
  private final Signal3 exitSensor;
  private final Signal3 sideSensor;
  private final Signal3 backSensor;
  private final float frontDistance;
  private final float backDistance;
  private final Platform2 entryInfo;
  private final SpeedLimits placement;
  /**
   * Not final, but nothing in this class assigns it after the constructor.
   */
  private EnumBitSet<BlockState2> states;

  /**
   * All references are null and both distances are NaN, so hasLength, hasSettings and hasSecondary
   * are all false here; placement is SpeedLimits.ZERO rather than null.
   */
  public static final BlockSideInfo EMPTY = new BlockSideInfo(null, null, null,
      false, 0, 0, null, null, null, null, Float.NaN, Float.NaN, null, SpeedLimits.ZERO,
      STATES, GroupNode.EMPTY);

  /**
   * The four sensors follow the order front, exit, side, back; st is stored as entryInfo, and
   * placement is stored after states although it comes before them in the parameters.
   */
  public BlockSideInfo(
      final RollingStock frontBlock,
      final RollingStock exitBlock,
      final RollingStock sideBlock,
      final boolean trailing,
      final float frontOffset,
      final float backOffset,
      final Signal3 front,
      final Signal3 exit,
      final Signal3 side,
      final Signal3 back,
      final float frontDistance,
      final float backDistance,
      final Platform2 st, final SpeedLimits placement,
      final EnumBitSet<BlockState2> states,
      final Node gnode) {
    super(gnode);
    this.frontBlock = frontBlock;
    this.exitBlock = exitBlock;
    this.sideBlock = sideBlock;
    this.trailing = trailing;
    this.frontOffset = frontOffset;
    this.backOffset = backOffset;
    frontSensor = front;
    exitSensor = exit;
    sideSensor = side;
    backSensor = back;
    this.frontDistance = frontDistance;
    this.backDistance = backDistance;
    entryInfo = st;
    this.states = states;
    this.placement = placement;
  }

  /**
   * Adds only the non-null block slots; a block held in two slots appears once because the target
   * is a set.
   */
  public void collectBlocks(final Set<RollingStock> ss) {
    if (frontBlock != null) {
      ss.add(frontBlock);
    }
    if (exitBlock != null) {
      ss.add(exitBlock);
    }
    if (sideBlock != null) {
      ss.add(sideBlock);
    }
  }

  /**
   * Compares by identity, so passing null returns true whenever any block slot is empty.
   */
  public boolean containsBlock(final RollingStock block) {
    return (frontBlock == block || exitBlock == block || sideBlock == block);
  }

  /**
   * Every slot holding the given block is cleared, so one block in both front and side leaves both
   * null; a block that is not held returns this unchanged.
   */
  public BlockSideInfo withoutBlock(final RollingStock block) {
    if (!containsBlock(block)) {
      return this;
    }
    final RollingStock front = (frontBlock == block) ? null : frontBlock;
    final RollingStock exit = (exitBlock == block) ? null : exitBlock;
    final RollingStock side = (sideBlock == block) ? null : sideBlock;
    return new BlockSideInfo(front, exit, side, trailing, frontOffset, backOffset, frontSensor,
        exitSensor, sideSensor, backSensor, frontDistance, backDistance, entryInfo,
        placement, states, getNode());
  }

  /**
   * Adds only the non-null sensor slots, in the order front, exit, side, back.
   */
  public void collectSensors(final Set<Signal3> ss) {
    if (frontSensor != null) {
      ss.add(frontSensor);
    }
    if (exitSensor != null) {
      ss.add(exitSensor);
    }
    if (sideSensor != null) {
      ss.add(sideSensor);
    }
    if (backSensor != null) {
      ss.add(backSensor);
    }
  }

  /**
   * References are compared by identity and offsets with ==, while distances use Float.compare so
   * that two NaN distances count as equal; EMPTY therefore equals a copy of itself with NaN
   * distances.
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final BlockSideInfo other = (BlockSideInfo) obj;
    return (isSame(other) && frontBlock == other.frontBlock
        && exitBlock == other.exitBlock && sideBlock == other.sideBlock
        && trailing == other.trailing && frontOffset == other.frontOffset
        && backOffset == other.backOffset && frontSensor == other.frontSensor
        && exitSensor == other.exitSensor && sideSensor == other.sideSensor
        && backSensor == other.backSensor && Float.compare(frontDistance, other.frontDistance) == 0
        && Float.compare(backDistance, other.backDistance) == 0
        && Comparisons.equalObjects(entryInfo, other.entryInfo)
        && placement.equals(other.placement) && states.equals(other.states));
  }

  /**
   * Leaves out states, which equals also checks, so objects that are equal still get the same
   * hash.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((frontBlock == null) ? 0 : frontBlock.hashCode());
    result = prime * result + ((exitBlock == null) ? 0 : exitBlock.hashCode());
    result = prime * result + ((sideBlock == null) ? 0 : sideBlock.hashCode());
    result = prime * result + Boolean.valueOf(trailing).hashCode();
    result = prime * result + Float.floatToIntBits(frontOffset);
    result = prime * result + Float.floatToIntBits(backOffset);
    result = prime * result + ((frontSensor == null) ? 0 : frontSensor.hashCode());
    result = prime * result + ((exitSensor == null) ? 0 : exitSensor.hashCode());
    result = prime * result + ((sideSensor == null) ? 0 : sideSensor.hashCode());
    result = prime * result + ((backSensor == null) ? 0 : backSensor.hashCode());
    result = prime * result + super.hashCode();
    result = prime * result + Float.floatToIntBits(frontDistance);
    result = prime * result + Float.floatToIntBits(backDistance);
    result = prime * result + ((entryInfo == null) ? 0 : entryInfo.hashCode());
    result = prime * result + ((placement == null) ? 0 : placement.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "Block side info";
  }

  /**
   * Compares by identity against all four slots; null matches any empty sensor slot.
   */
  public boolean containsSensor(final Signal3 sensor) {
    return (sideSensor == sensor || exitSensor == sensor || frontSensor == sensor
        || backSensor == sensor);
  }

  public boolean hasState(final BlockState2 state) {
    return states.hasElement(state);
  }

  /**
   * Clears every slot that holds the sensor and keeps blocks, distances, states and the node as
   * they are.
   */
  public BlockSideInfo withoutSensor(final Signal3 sensor) {
    if (!containsSensor(sensor)) {
      return this;
    }
    final Signal3 front = (frontSensor == sensor) ? null : frontSensor;
    final Signal3 exit = (exitSensor == sensor) ? null : exitSensor;
    final Signal3 side = (sideSensor == sensor) ? null : sideSensor;
    final Signal3 back = (backSensor == sensor) ? null : backSensor;
    return new BlockSideInfo(
        frontBlock, exitBlock, sideBlock, trailing, frontOffset, backOffset, front,
        exit, side, back, frontDistance, backDistance, entryInfo, placement, states,
        getNode());
  }

  /**
   * True if any setting differs from the plain case: a length is set, an exit block exists, the
   * front offset is non-zero, or the front and side blocks differ. With front = side = A and
   * everything else at EMPTY's values, the result is false.
   */
  public boolean hasSettings() {
    return (hasLength() || exitBlock != null || frontOffset != 0 || frontBlock != sideBlock);
  }

  /**
   * True when a length is set or a side block is present.
   */
  public boolean hasSecondary() {
    return (hasLength() || sideBlock != null);
  }

  public RollingStock getExitBlock() {
    return exitBlock;
  }

  public float getFrontDistance() {
    return frontDistance;
  }

  public float getFrontOffset() {
    return frontOffset;
  }

  public RollingStock getFrontBlock() {
    return frontBlock;
  }

  public Signal3 getSideSensor() {
    return sideSensor;
  }

  public EnumBitSet<BlockState2> getStates() {
    return states;
  }

  public Platform2 getEntryInfo() {
    return entryInfo;
  }

  public Signal3 getExitSensor() {
    return exitSensor;
  }

  public Signal3 getBackSensor() {
    return backSensor;
  }

  public SpeedLimits getPlacement() {
    return placement;
  }

  public RollingStock getSideBlock() {
    return sideBlock;
  }

  public float getBackDistance() {
    return backDistance;
  }

  public float getBackOffset() {
    return backOffset;
  }

  public Signal3 getFrontSensor() {
    return frontSensor;
  }

  public boolean isTrailing() {
    return trailing;
  }

  /**
   * Checks only the side and exit sensors; the front and back sensors are ignored.
   */
  public boolean hasAnySensor() {
    return isSignalActive(sideSensor) || isSignalActive(exitSensor);
  }

  /**
   * A NaN back distance, as in EMPTY, means no length is set.
   */
  public boolean hasLength() {
    return !Float.isNaN(backDistance);
  }

  /**
   * Returns the node content when it is a Block, and null otherwise.
   */
  public Block getConnection() {
    final Edge route = getContent();
    return route instanceof Block ? (Block) route : null;
  }
}
