package app.layout.xml;

import app.railway.control.GroupSide;
import app.railway.control.LayoutBlockManager;
import app.railway.control.PermissionSet;
import app.railway.control.TrackPermission;
import app.railway.control.Target;
import app.util.DequeList;
import app.xml.AttributeParser;

import java.util.logging.Logger;

import org.xml.sax.Attributes;

/**
 * Builds track permissions.
 * @see TrackPermission
 * @see PermissionSet
 */
public final class PermissionsParser extends BaseXmlParser<PermissionSet> {
    /**
     * A logger for this class.
     */
    private static final Logger LOGGER = Logger.getLogger(PermissionsParser.class.getName());

    /**
     * The lane to add to the set.
     */
    private Target lane;
    /**
     * The side of the lane.
     */
    private GroupSide side;

    /**
     * {@code true} if access is forbidden by default.
     */
    private boolean accessForbidden = true;
    /**
     * The state of this parser.
     */
    private LaneState state = LaneState.NONE;

    /**
     * The contents of the permission set.
     */
    private final DequeList<TrackPermission> laneList = DequeList.empty();

    /**
     * A lookup for tracks in the layout.
     */
    private final LayoutBlockManager permissionSource;

    public PermissionsParser(LayoutSource source) {
        super(source);

        this.permissionSource = source.getModel().getCrossings();
    }

    @Override
    public void endElement(String name, CharSequence chars) {
        switch (state) {
        case NONE:
            endTag(name);
            break;
        case LANE:
            // The lane is null when its name was not found, so the element closes without adding a
            // permission.
            if (lane != null) {
                laneList.add(TrackPermission.of(lane, side));
            }

            // Returning to NONE lets the next lane child be read; a child nested inside a lane is
            // rejected by startChild.
            state = LaneState.NONE;
            break;
        }
    }

    @Override
    public void startChild(String name, Attributes att) {
        switch (state) {
        case NONE:
            if ("lane".equals(name)) {
                state = LaneState.LANE;

                String laneName = AttributeParser.getString(name, att, "name");
                Target current = permissionSource.getByName(laneName);
                if (current != null) {
                    lane = current;
                    // A missing side attribute means the permission applies to both sides.
                    side = AttributeParser.getEnumOrDefault(name, att, "side", GroupSide.BOTH);
                } else {
                    // the lane does not exist then we drop the permission
                    lane = null;
                    // An unknown lane name is not a parse error; only this permission is skipped,
                    // with a warning.
                    LOGGER.warning("Lane '" + laneName + "' does not exist so permission is dropped.");
                }
            } else {
                failNoSubtag(name);
            }
            break;
        case LANE:
            failNoSubtag(name);
            break;
        }
    }

    @Override
    public void start(Attributes att) {
        String name = getTagName();
        // The tag name is read before clearing the buffered lanes. The access flag is not reset by
        // clear, so it is set here for every permissions element.
        clear();
        
        // Without the attribute, access is forbidden by default.
        accessForbidden = AttributeParser.getBoolOrDefault(name, att, "access-forbidden", true);
        state = LaneState.NONE;
    }

    @Override
    public PermissionSet getValue() {
        return buildPermissions();
    }

    @Override
    public String getTagName() {
        return "permissions";
    }

    @Override
    public void clear() {
        laneList.clear();
        lane = null;
        side = GroupSide.BOTH;
    }

    /**
     * Creates a permission set from the lanes read so far and the access setting of this parser.
     * @return a permission set based on the settings of this parser
     */
    public final PermissionSet buildPermissions() {
        return PermissionSet.of(laneList, accessForbidden);
    }

    enum LaneState {
        NONE, LANE;
    }
}
