/*
 * Builds a list of Route entries from an "actions" element, one per "action" child. A state field
 * tracks the parser's position: NONE between actions, ACTION inside one, and one state for each
 * kind of child tag. Text-only children (description, comment, id) are read in endElement and
 * written to the last entry in the registry. Options, condition and items children go to dedicated
 * child handlers through pushChild, and reset applies their results once the matching handler
 * finishes. A name that is already registered reuses its existing entry instead of creating a new
 * one.
 */
package app.layout.xml;

import java.util.List;

import app.railway.control.AccessoryIndex;
import app.railway.control.ActionType2;
import app.railway.control.Route;
import app.railway.control.Switchable;
import app.xml.AttributeParser;
import app.xml.ElementHandler;

import org.xml.sax.Attributes;

public final class ActionListParser extends BaseXmlParser<List<Route>> {

	private final AccessoryIndex elementFactory;
	private final ItemRegistry<Route> actions;
	private final OptionsHandler<ActionType2> optionsParser;
	private final ConditionParser conditionParser;
	private final ItemsHandler itemsParser;

	/**
	 * Set by startChild and consumed by endElement and reset, so both know which child element is
	 * being closed.
	 */
	private ActionState state;

	public ActionListParser(LayoutSource marker) {
		super(marker);
		elementFactory = getContext().getConnections();
		actions = new LookupParser(this, elementFactory);
		optionsParser = new RollingStockParser(this, marker, ActionType2.class);
		conditionParser = new ConditionParser(marker);
		itemsParser = new ItemsHandler(marker);
	}

	/**
	 * Every setter in endElement and reset writes to this entry, the last item held by the
	 * registry.
	 */
	private Route currentAction() {
		return actions.getLast();
	}

	/**
	 * Apply the result of a finished options, condition or items handler to the current action.
	 * 
	 * @param handler
	 *            finished child handler
	 */
	@Override
	public void reset(ElementHandler<?> handler) {
		// The handler identity check applies a result only when the finished handler matches the
		// current state, but the state returns to ACTION either way.
		switch (state) {
			case ACTION: {
				break;
			}
			case OPTIONS: {
				if (handler == optionsParser) {
					currentAction().setOptions(optionsParser.build());
				}
				state = ActionState.ACTION;
				break;
			}
			case CONDITION: {
				if (handler == conditionParser) {
					currentAction().setHandler(conditionParser.getResult());
				}
				state = ActionState.ACTION;
				break;
			}
			case ITEMS: {
				if (handler == itemsParser) {
					currentAction().setActionItems(itemsParser.buildItems());
				}
				state = ActionState.ACTION;
				break;
			}
			default:
				break;
		}
		super.reset(handler);
	}

	@Override
	public void endElement(String tag, CharSequence text) {
		switch (state) {
			// In NONE the closing tag is the actions element itself.
			case NONE: {
				endTag(tag);
				break;
			}
			// Closing an action element leaves the parser ready for the next action.
			case ACTION: {
				state = ActionState.NONE;
				break;
			}
			case DESCRIPTION: {
				// the description text is the action's description, not its name
				currentAction().setDescription(AttributeParser.toText(tag, text));
				state = ActionState.ACTION;
				break;
			}
			case COMMENT: {
				currentAction().setComment(AttributeParser.asText(tag, text));
				state = ActionState.ACTION;
				break;
			}
			case ID: {
				currentAction().setId(AttributeParser.toId(tag, text));
				state = ActionState.ACTION;
				break;
			}
			// Any other state returns to ACTION.
			default:
				state = ActionState.ACTION;
				break;
		}
	}

	@Override
	public void startChild(String tag, Attributes attributes) {
		BaseXmlParser<?> next;
		switch (state) {
			case NONE: {
				// Only action children are allowed directly under actions.
				if (!"action".equals(tag)) {
					failNoSubtag(tag);
				}
				state = ActionState.ACTION;
				String actionName = AttributeParser.getString(tag, attributes, "name");
				// The "active" attribute defaults to true when it is missing.
				boolean onValue = AttributeParser.getBoolOrDefault(tag, attributes, "active", true);
				// A new name gets a fresh entry with an empty second argument; a known name is
				// looked up instead of being added again.
				if (actions.isUnregistered(actionName)) {
					Route action = elementFactory.newEntry(actionName, "", onValue);
					actions.add(action);
				} else {
					Switchable entry = actions.getOrCreate(actionName);
					// Only a false value is pushed to an existing entry, so a repeated action can
					// switch it off but never back on: active="false" followed by an action with
					// no attribute leaves it off.
					if (!onValue) {
						entry.setOn(onValue);
					}
				}
				break;
			}
			case ACTION: {
				// Description, comment and id only change the state, because their text arrives
				// later in endElement; the other three tags hand their content to child handlers.
				if ("description".equals(tag)) {
					state = ActionState.DESCRIPTION;
				} else if ("options".equals(tag)) {
					state = ActionState.OPTIONS;
					next = optionsParser;
					pushChild(next, attributes);
				} else if ("condition".equals(tag)) {
					state = ActionState.CONDITION;
					next = conditionParser;
					pushChild(next, attributes);
				} else if ("items".equals(tag)) {
					state = ActionState.ITEMS;
					next = itemsParser;
					pushChild(next, attributes);
				} else if ("comment".equals(tag)) {
					state = ActionState.COMMENT;
				} else if ("id".equals(tag)) {
					state = ActionState.ID;
				} else {
					failNoSubtag(tag);
				}
				break;
			}
			default:
				failNoSubtag(tag);
		}
	}

	/**
	 * Clear the parsed actions and reset the state.
	 */
	@Override
	public void start(Attributes attributes) {
		// Clearing here lets one parser instance be reused for another actions element.
		clear();
		state = ActionState.NONE;
	}

	@Override
	public List<Route> getValue() {
		return getActions();
	}

	@Override
	public String getTagName() {
		return "actions";
	}

	@Override
	public void clear() {
		actions.clear();
	}

	public List<Route> getActions() {
		return actions.getItems();
	}

	enum ActionState {
		NONE, ACTION, DESCRIPTION, ID, OPTIONS, CONDITION, ITEMS, COMMENT
	}

}
