/*
 * Reads a permissions element into an ItemFilter. start takes the access-forbidden flag and clears
 * old state, startChild looks up each block and its side, and endElement adds the pair once the
 * block element closes. The fields block, side and inBlock carry one block from its start to its
 * end, so block elements cannot nest.
 */
package app.layout.xml;

import app.railway.control.Block;
import app.railway.control.ColorChoice;
import app.railway.control.GroupSide;
import app.railway.control.ItemFilter;
import app.util.DequeList;
import app.xml.AttributeParser;

import java.util.logging.Logger;

import org.xml.sax.Attributes;

/**
 * Builds the block permissions of a locomotive, wagon, train or train type (the blocks it may
 * enter), in the form PermissionsParser reads the lane permissions of a car: a permissions
 * element with access-forbidden, holding one block element (name, side) per block.
 * @see ColorChoice
 * @see ItemFilter
 */
public final class BlockPermissionsParser extends BaseXmlParser<ItemFilter> {
    private static final Logger LOGGER = Logger.getLogger(BlockPermissionsParser.class.getName());

    private Block block;
    private GroupSide side;
    private boolean accessForbidden = true;
    /**
     * True between a block's start and its end. It tells endElement whether the closing tag
     * belongs to a block or to the permissions element itself.
     */
    private boolean inBlock;

    private final DequeList<ColorChoice> blockList = DequeList.empty();

    public BlockPermissionsParser(LayoutSource source) {
        super(source);
    }

    @Override
    public void endElement(String name, CharSequence chars) {
        if (!inBlock) {
            endTag(name);
            return;
        }
        // An unknown block name drops only this permission.
        if (block != null) {
            blockList.add(ColorChoice.of(block, side));
        }
        inBlock = false;
    }

    @Override
    public void startChild(String name, Attributes att) {
        // A block inside an open block, or any other child, is rejected.
        if (inBlock || !"block".equals(name)) {
            failNoSubtag(name);
            return;
        }
        inBlock = true;
        String blockName = AttributeParser.getString(name, att, "name");
        block = lookupBlock(blockName);
        // The side is read even when the block is missing; the pair is then dropped at the end
        // tag.
        side = AttributeParser.getEnumOrDefault(name, att, "side", GroupSide.BOTH);
        if (block == null) {
            LOGGER.warning("Block '" + blockName + "' does not exist so permission is dropped.");
        }
    }

    @Override
    public void start(Attributes att) {
        String name = getTagName();
        clear();
        // Defaults to true when the attribute is absent. The writer therefore writes it only as
        // false.
        accessForbidden = AttributeParser.getBoolOrDefault(name, att, "access-forbidden", true);
        inBlock = false;
    }

    @Override
    public ItemFilter getValue() {
        return buildPermissions();
    }

    @Override
    public String getTagName() {
        return "permissions";
    }

    @Override
    public void clear() {
        // accessForbidden and inBlock are left as they are here; start sets both.
        blockList.clear();
        block = null;
        side = GroupSide.BOTH;
    }

    public final ItemFilter buildPermissions() {
        return ItemFilter.of(blockList, accessForbidden);
    }
}
