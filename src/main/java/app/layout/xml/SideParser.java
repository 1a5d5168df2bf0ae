/*
 * Reads a side element of a lane into a LaneSideInfo. The direction comes from the start
 * attributes, and optional traffic-light, positions, speeds and side-lane children overwrite
 * values that clear() first takes from LaneSideInfo.DEFAULT. SideState tracks which child is open,
 * so that only speed may nest, inside speeds. A side-lane without attributes is handed to the
 * SideLaneParser, whose tree root comes back through reset(); a side-lane with attributes becomes
 * a single leaf at once. getValue assembles the stored fields.
 */
package app.layout.xml;

import app.railway.control.Controller;
import app.railway.control.GroupSide;
import app.railway.control.LaneSideInfo;
import app.railway.control.LaneSpeeds;
import app.railway.control.Signal3;
import app.railway.control.SpeedPoint;
import app.railway.control.Target;
import app.railway.control.TurnDirection;
import c.a.m.e.node.GroupSegment;
import c.a.m.e.node.Node;
import app.util.DequeList;
import app.util.LengthUnit;
import app.util.SpeedUnit;
import app.xml.AttributeParser;
import app.xml.ElementHandler;
import app.xml.XmlErrors;

import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

/**
 * One instance is reused for each side element, through start() or startSide(), and its fields
 * carry over until clear() resets them.
 */
public final class SideParser extends BaseXmlParser<LaneSideInfo> {
    /**
     * A logger for this class.
     */
    private static Logger LOGGER = Logger.getLogger(LanesParser.class.getName());

    /**
     * The direction of travel along a side of lane.
     * @see #getValue()
     */
    private TurnDirection direction;
    /**
     * The unit to convert the positions from.
     */
    private LengthUnit blinkSource;
    /**
     * The blink position.
     * @see #getValue()
     */
    private float blinkDistance;
    /**
     * The stop position.
     * @see #getValue()
     */
    private float stopDistance;
    /**
     * The switch position.
     * @see #getValue()
     */
    private float switchDistance;
    /**
     * {@code true} if first branch ends at signal.
     * @see #getValue()
     */
    private boolean firstTurnoutSight;
    /**
     * This lane's light.
     * @see #getValue()
     */
    private Signal3 signal;
    /**
     * The unit to parse max speeds from.
     */
    private SpeedUnit speedScale;
    /**
     * All speeds for this lane.
     * @see #getValue()
     */
    private DequeList<SpeedPoint> speeds;
    /**
     * The side lane node.
     */
    private Node sideLane;
    /**
     * The name of this element.
     * @see #getTagName()
     */
    private String sideName;

    /**
     * The default side for the side lane.
     */
    private GroupSide defaultSide = GroupSide.NONE;
    /**
     * The state of this parser.
     */
    private SideState state = SideState.NONE;

    /**
     * The parser for the side lane.
     */
    private final TrackLayoutParser sideLaneParser;

    public SideParser(LayoutSource source, ItemRegistry<Target> laneLookup) {
        super(source);

        // The side-lane parser is created once and shares the caller's lane registry, so lane
        // names resolve to the same Target instances.
        this.sideLaneParser = new SideLaneParser(this, "side-lane", source, laneLookup);
    }

    @Override
    public String getName() {
        return "side";
    }

    /**
     * Called when a nested handler hands control back. Only in GROUP_NODE, and only when that
     * handler is the side-lane parser, is its finished root taken as the side lane.
     */
    @Override
    public void reset(ElementHandler<?> source) {
        switch (state) {
        case GROUP_NODE:
            if (source == sideLaneParser) {
                sideLane = sideLaneParser.getRoot();
            }
            state = SideState.NONE;
            break;
        }

        super.reset(source);
    }

    @Override
    public void endElement(String name, CharSequence chars) {
        switch (state) {
        case NONE:
            endTag(name);
            break;
        // Closing a speed child returns to SPEEDS rather than NONE, so further speed siblings are
        // still accepted.
        case SPEED:
            state = SideState.SPEEDS;
            break;
        // Covers TRAFFIC_LIGHT, POSITIONS, SPEEDS and an inline GROUP_NODE leaf: closing any of
        // them returns to NONE.
        default:
            state = SideState.NONE;
            break;
        }
    }

    @Override
    @SneakyThrows
    public void startChild(String name, Attributes att) {
        switch (state) {
        case NONE:
            if ("traffic-light".equals(name)) {
                state = SideState.TRAFFIC_LIGHT;

                String signalName = AttributeParser.getString(name, att, "name");
                Controller light = lookupComponent(signalName);
                // Only a Signal3 is accepted. A component of another type and a missing name both
                // log a severe message and throw a wrong-attribute-value error.
                if (light instanceof Signal3) {
                    signal = (Signal3) light;
                    firstTurnoutSight = AttributeParser.getBoolOrDefault(name, att, "first-turnout-branch-sight", false);
                } else if (light != null) {
                    LOGGER.severe("'" + signalName + "' is not a Signal.");
                    throw XmlErrors.wrongAttributeValue(name, "name", signalName);
                } else {
                    LOGGER.severe("Signal '" + signalName + "' does not exist.");
                    throw XmlErrors.wrongAttributeValue(name, "name", signalName);
                }
            } else if ("positions".equals(name)) {
                state = SideState.POSITIONS;

                // The one unit parsed from this element converts all three distances.
                blinkSource = BaseXmlParser.parseDefaultUnit(name, att);
                // Each distance is replaced only when its attribute is present. For example,
                // positions with only blink leaves stop and switch at their clear() defaults, or
                // at the values from an earlier positions child.
                blinkDistance = att.getValue("blink") == null ? blinkDistance : blinkSource.apply(AttributeParser.getFloat(name, att, "blink"));
                stopDistance = att.getValue("stop") == null ? stopDistance : blinkSource.apply(AttributeParser.getFloat(name, att, "stop"));
                switchDistance = att.getValue("switch") == null ? switchDistance : blinkSource.apply(AttributeParser.getFloat(name, att, "switch"));
            } else if ("speeds".equals(name)) {
                state = SideState.SPEEDS;

                // count only sets the list's initial capacity and defaults to 1. The speed unit
                // read here also applies to every nested speed child.
                int speedsCount = AttributeParser.getIntOrDefault(name, att, "count", 1);
                speedScale = BaseXmlParser.parseSpeedUnit(name, att);
                speeds = DequeList.withCapacity(speedsCount);

                // an optional max speed at position 0
                final float position = 0;
                // max is optional. Absent or 0 adds nothing, while max="50" adds a point at
                // position 0 with speedScale applied to 50.
                float maxSpeed = AttributeParser.getFloatOrDefault(name, att, "max", 0);
                if (maxSpeed > 0) {
                    speeds.add(SpeedPoint.of(position, speedScale.apply(maxSpeed)));
                }
            } else if ("side-lane".equals(name)) {
                state = SideState.GROUP_NODE;

                // With no attributes, the side lane is a tree: the side-lane parser takes over the
                // following elements and starts from an empty root using this side's defaultSide.
                if (att.getLength() == 0) {
                    processor.consume(sideLaneParser);
                    sideLaneParser.startRoot(att, GroupSegment.EMPTY, defaultSide);
                } else {
                    // With attributes, the element is itself a single leaf. Its end tag then comes
                    // back here and resets the state to NONE.
                    sideLane = sideLaneParser.createLeaf(name, att);
                }
            } else {
                failNoSubtag(name);
            }
            break;
        case SPEED:
            failNoSubtag(name);
            break;
        case SPEEDS:
            if ("speed".equals(name)) {
                state = SideState.SPEED;

                // Both position and max are required here. The position is stored as given, and
                // only the speed is converted.
                float position = AttributeParser.getFloat(name, att, "position");
                float maxSpeed = AttributeParser.getFloat(name, att, "max");
                speeds.add(SpeedPoint.of(position, speedScale.apply(maxSpeed)));
            } else {
                failNoSubtag(name);
            }
            break;
        default:
            failNoSubtag(name);
            break;
        }
    }

    /**
     * Starts a side element with the given tag name and the default side for its side lane.
     */
    public void startSide(String name, Attributes att, GroupSide defaultSide) {
        // sideName is assigned after super.start(), so getTagName() reports the given name.
        super.start(att);

        sideName = name;
        direction = AttributeParser.getEnumOrDefault(name, att, "direction", TurnDirection.DEPENDENT);
        state = SideState.NONE;
        // defaultSide is used only when a side-lane without attributes starts a tree, and clear()
        // leaves it unchanged.
        this.defaultSide = defaultSide;
    }

    @Override
    public void start(Attributes att) {
        // A plain side element uses the "side" tag and NONE as the default side.
        startSide(getName(), att, GroupSide.NONE);
    }

    @Override
    public LaneSideInfo getValue() {
        // speeds stays null unless a speeds child appeared, and that null is what reaches
        // LaneSpeeds.ofList.
        return new LaneSideInfo(direction,
                blinkDistance,
                stopDistance,
                switchDistance,
                signal,
                firstTurnoutSight,
                LaneSpeeds.ofList(speeds),
                sideLane);
    }

    @Override
    public String getTagName() {
        return sideName;
    }

    @Override
    public void clear() {
        // Reverting to "side" means a name given to startSide() lasts only until the next clear().
        sideName = getName();
        LaneSideInfo defaults = LaneSideInfo.DEFAULT;

        direction = TurnDirection.DEPENDENT;
        blinkSource = LengthUnit.DEFAULT;
        // The DEFAULT values map width to blink, offset A to stop, and offset B to switch.
        blinkDistance = defaults.getWidth();
        stopDistance = defaults.getOffsetA();
        switchDistance = defaults.getOffsetB();
        firstTurnoutSight = false;
        signal = null;
        speedScale = SpeedUnit.DEFAULT_UNIT;
        speeds = null;
        // A side without side-lane takes the default, not the previous side's.
        sideLane = defaults.getNode();
    }
    /**
     * SPEED is the only nested state, inside SPEEDS. GROUP_NODE is left either through reset() or,
     * for an inline leaf, through endElement.
     */
    enum SideState { NONE, TRAFFIC_LIGHT, POSITIONS, SPEEDS, SPEED, GROUP_NODE }
}
