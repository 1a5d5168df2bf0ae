/*
 * Collects the train-type children of a train-types element into an ordered list and exposes it as
 * StationTrainTypes. For each train-type, the optional name is resolved to a Vehicle2, and
 * optional wait and direction-change children set the waiting and direction chances. When the
 * train-type ends, one TrainType is built from those three fields, which are then reset to their
 * defaults for the next entry. The state field tracks how deep parsing is: NONE, inside a
 * train-type, or inside one of its two settings.
 */
package app.layout.xml;

import app.railway.control.ChangeChance;
import app.railway.control.StationTrainTypes;
import app.railway.control.TrainType;
import app.railway.control.Vehicle2;
import app.railway.control.WaitingChance;
import app.util.DequeList;
import app.xml.AttributeParser;
import app.xml.XmlErrors;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

public final class TrainTypeHandler2 extends BaseXmlParser<StationTrainTypes> {

    private final DequeList<TrainType> trainTypes = DequeList.empty();
    private State state = State.NONE;
    private Vehicle2 trainType;
    private WaitingChance wait;
    private ChangeChance direction;

    public TrainTypeHandler2(LayoutSource layout) {
        super(layout);
    }

    /**
     * Restores the per-entry defaults: no vehicle, WaitingChance.NEVER and ChangeChance.NONE.
     * Entries that omit wait or direction-change get these values.
     */
    private void reset() {
        this.trainType = null;
        this.wait = WaitingChance.NEVER;
        this.direction = ChangeChance.NONE;
    }

    /**
     * Closing a wait or direction-change returns to TRAIN_TYPE, so further settings may follow.
     * Closing a train-type adds the finished entry and returns to NONE. Example: a train-type
     * holding only direction-change chance="30" gives (vehicle, NEVER, ChangeChance.of(30,
     * false)).
     */
    @Override
    public void endElement(String tag, CharSequence data) {
        switch (state) {
            case NONE:
                endTag(tag);
                break;
            case TRAIN_TYPE:
                trainTypes.add(TrainType.create(this.trainType, this.wait, this.direction));
                this.state = State.NONE;
                reset();
                break;
            case DIRECTION:
            case WAIT:
                this.state = State.TRAIN_TYPE;
                break;
        }
    }

    @SneakyThrows
    @Override
    public void startChild(String tag, Attributes attributes) {
        switch (state) {
            case NONE:
                if ("train-type".equals(tag)) {
                    this.state = State.TRAIN_TYPE;
                    Vehicle2 trainType = null;
                    // Without a name the entry's vehicle is null. A name that lookupVehicle2
                    // cannot resolve throws invalidAttributeValue.
                    String name = AttributeParser.getStringOrDefault(tag, attributes, "name", null);
                    if (name != null) {
                        trainType = lookupVehicle2(name);
                    }
                    if (trainType == null && name != null) {
                        throw XmlErrors.invalidAttributeValue(tag, name);
                    }
                    this.trainType = trainType;
                } else {
                    failNoSubtag(tag);
                }
                break;
            case TRAIN_TYPE:
                if ("wait".equals(tag)) {
                    this.state = State.WAIT;
                    this.wait = parseRandomChance(tag, attributes);
                } else if ("direction-change".equals(tag)) {
                    this.state = State.DIRECTION;
                    // The chance attribute defaults to 100 and force defaults to false.
                    int chance = AttributeParser.getIntOrDefault(tag, attributes, "chance", 100);
                    boolean force = AttributeParser.getBoolOrDefault(tag, attributes, "force", false);
                    this.direction = ChangeChance.of(chance, force);
                } else {
                    failNoSubtag(tag);
                }
                break;
            // Inside wait or direction-change no child tag is accepted.
            default:
                failNoSubtag(tag);
        }
    }

    /**
     * Empties the list, so each train-types element starts without the entries of an earlier one.
     */
    @Override
    public void start(Attributes attributes) {
        clear();
        this.state = State.NONE;
    }

    enum State {
        NONE,
        TRAIN_TYPE,
        WAIT,
        DIRECTION,
    }

    @Override
    public StationTrainTypes getValue() {
        return getTrainTypes();
    }

    @Override
    public String getTagName() {
        return "train-types";
    }

    @Override
    public void clear() {
        trainTypes.clear();
        reset();
    }

    public StationTrainTypes getTrainTypes() {
        return StationTrainTypes.of(trainTypes);
    }

}
