/*
 * Reads a "lane" element listing the cars standing on one named crossing lane, each with an
 * optional position and optionally grouped under a "feedback" element naming a rolling-stock
 * reference. Each car becomes a CarPosition when its end tag is seen, carrying the enclosing
 * feedback reference or null. getValue wraps the collected positions with the lane's direction.
 * The state moves NONE to CAR for a bare car, or NONE to FEEDBACK to FEEDBACK_CAR for a grouped
 * one, and steps back on each end tag; cars accept no children.
 */
package app.layout.xml;

import lombok.SneakyThrows;
import app.railway.control.GroupSide;
import app.railway.control.RollingStock;
import app.railway.control.TrackBlock;
import app.railway.control.Target;
import accessory.CarList;
import accessory.CarPosition;
import app.util.DequeList;
import app.xml.AttributeParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class LaneCarsParser extends BaseXmlParser<CarList> {
    private Target lane;
    private GroupSide direction;
    private RollingStock feedbackRef;
    private TrackBlock currentCar;
    private double carPosition;
    /**
     * Null after clear; start allocates it with a capacity from the "count" attribute, which is 0
     * when absent.
     */
    private DequeList<CarPosition> cars;
    private LaneCarState state = LaneCarState.NONE;

    enum LaneCarState {
        NONE,
        CAR,
        FEEDBACK,
        FEEDBACK_CAR
    }

    public LaneCarsParser(LayoutSource owner) {
        super(owner);
    }

    @Override
    public CarList getValue() {
        return buildLaneCars();
    }

    @Override
    public String getTagName() {
        return "lane";
    }

    @Override
    public void clear() {
        this.lane = null;
        this.direction = GroupSide.NONE;
        this.feedbackRef = null;
        this.cars = null;
        resetCar();
    }

    @Override
    @SneakyThrows
    public void start(Attributes attr) {
        String tagName = getTagName();
        int capacity = AttributeParser.getIntOrDefault(tagName, attr, "count", 0);
        this.lane = lookupNamedEntry(tagName, attr, getContext().getCrossings());
        // An absent direction means NEXT here, while clear leaves NONE.
        this.direction = AttributeParser.getEnumOrDefault(tagName, attr, "direction", GroupSide.NEXT);
        this.cars = DequeList.withCapacity(capacity);
        this.state = LaneCarState.NONE;
    }

    @Override
    public void endElement(String tag, CharSequence text) {
        LaneCarState nextState;
        switch (this.state) {
            case NONE:
                endTag(tag);
                return;
            case FEEDBACK:
                this.state = LaneCarState.NONE;
                // Leaving a feedback group drops its reference before any next group is read.
                this.feedbackRef = null;
                return;
            case CAR:
                // A bare car carries no feedback reference.
                this.cars.add(CarPosition.create(this.currentCar, null, this.carPosition));
                nextState = LaneCarState.NONE;
                break;
            case FEEDBACK_CAR:
                this.cars.add(CarPosition.create(this.currentCar, this.feedbackRef, this.carPosition));
                // After a grouped car the state returns to FEEDBACK, so further cars stay under
                // the same reference.
                nextState = LaneCarState.FEEDBACK;
                break;
            default:
                return;
        }
        this.state = nextState;
        // Clearing after each car keeps one car's target and position from leaking into the next.
        resetCar();
    }

    @Override
    public void startChild(String tag, Attributes attrs) throws SAXException {
        switch (this.state) {
            case NONE:
                if ("feedback".equals(tag)) {
                    this.state = LaneCarState.FEEDBACK;
                    String feedbackName = AttributeParser.getStringOrDefault(tag, attrs, "name", "");
                    // An empty or missing name leaves the reference null instead of looking up an
                    // empty name.
                    this.feedbackRef = feedbackName.length() > 0 ? lookupRollingStock(feedbackName) : null;
                } else if ("car".equals(tag)) {
                    this.state = LaneCarState.CAR;
                    this.currentCar = lookupNamedEntry(tag, attrs, getContext().getSettings());
                    readPosition(tag, attrs);
                } else {
                    failNoSubtag(tag);
                }
                return;
            case FEEDBACK:
                if ("car".equals(tag)) {
                    this.state = LaneCarState.FEEDBACK_CAR;
                    this.currentCar = lookupNamedEntry(tag, attrs, getContext().getSettings());
                    readPosition(tag, attrs);
                    return;
                } else {
                    failNoSubtag(tag);
                    return;
                }
            default:
                failNoSubtag(tag);
                return;
        }
    }

    public CarList buildLaneCars() {
        return CarList.fromCollection(this.cars, this.direction);
    }

    public Target getLane() {
        return this.lane;
    }

    private void readPosition(String tag, Attributes attrs) {
        float def = AttributeParser.getFloatOrDefault(tag, attrs, "position", Float.NaN);
        // A missing position is passed on as NaN; CarPosition.distanceFrom turns the raw value
        // into a distance for the current car.
        this.carPosition = CarPosition.distanceFrom(this.currentCar, def);
    }

    private void resetCar() {
        this.currentCar = null;
        // NaN marks that no position has been read yet.
        this.carPosition = Double.NaN;
    }
}
