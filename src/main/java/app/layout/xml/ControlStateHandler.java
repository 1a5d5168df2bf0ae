/*
 * Applies a saved control-state element onto the live LayoutController rather than building a new
 * object, so getValue just returns the model taken from the processor in start. A state machine
 * follows the nesting of the blocks, trains, lanes, locomotives and zombies sections. Block and
 * lane entries, and the blocks lists under a train or locomotive, are delegated to child parsers,
 * while zombie blocks are marked directly. After each end tag or child hand-back the state moves
 * one level up, which is how the next start tag is checked against what may appear there.
 */
package app.layout.xml;

import app.railway.control.LayoutController;
import app.railway.control.Locomotive2;
import app.railway.control.Segment;
import app.railway.control.TrainSequence;
import app.xml.ElementHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class ControlStateHandler extends BaseXmlParser<LayoutController> {
	
	enum ControlState {
		NONE,
		BLOCKS,
		BLOCK,
		TRAINS,
		TRAIN,
		TRAIN_BLOCKS,
		ZOMBIES,
		ZOMBIE_BLOCKS,
		ZOMBIE_BLOCK,
		LANES,
		LANE,
		LOCS,
		LOC,
		LOC_BLOCKS
	}
	
	private ControlState state = ControlState.NONE;
	/**
	 * Records whether the open zombies section sits inside trains or at top level, so that its end
	 * tag returns to TRAINS or NONE respectively.
	 */
	private boolean zombiesInTrains;
	/**
	 * Shared by train and locomotive entries; its context is switched to the matching segment each
	 * time before it is pushed.
	 */
	private final BlockParser trainBlocks;
	private final BlockParser2 blockHandler;
	private final LaneCarsParser laneHandler;
	
	private LayoutController model;
	
	public ControlStateHandler(LayoutSource layout) {
		super(layout);
		trainBlocks = new BlockParser(layout);
		blockHandler = new BlockParser2(layout);
		laneHandler = new LaneCarsParser(layout);
	}

	/**
	 * Takes a finished child handler. For a block or lane it copies the child parser's built list
	 * into the block or lane that parser holds. For the blocks list under a train or locomotive it
	 * only steps back up, since trainBlocks was given its segment as context beforehand.
	 */
	@Override
	public void reset(ElementHandler<?> handler) {
		switch (state) {
		case BLOCK:
			blockHandler.getBlock().setState(blockHandler.buildBlockList());
			state = ControlState.BLOCKS;
			break;
	
		case LANE:
			laneHandler.getLane().setBlock(laneHandler.buildLaneCars());
			state = ControlState.LANES;
			break;
	
		case LOC_BLOCKS:
			state = ControlState.LOC;
			break;
			
		case TRAIN_BLOCKS:
			state = ControlState.TRAIN;
			break;
	
		default:
			break;
		}
		super.reset(handler);
	}
	
	@Override
	public void endElement(String localName, CharSequence chars) {
		switch (state) {		
		case NONE:
			endTag(localName);
			return;
		case BLOCK:
			state = ControlState.BLOCKS;
			break;
		case TRAIN_BLOCKS:
			state = ControlState.TRAIN;
			break;
		case ZOMBIE_BLOCK:
			state = ControlState.ZOMBIE_BLOCKS;
			break;
		case LANE:
			state = ControlState.LANES;
			break;
		case LOC_BLOCKS:
			state = ControlState.LOC;
			break;
		case BLOCKS:
		case LANES:
		case LOCS:
		case TRAINS:
			state = ControlState.NONE;
			break;
		case LOC:
			state = ControlState.LOCS;
			break;
		case TRAIN:
			state = ControlState.TRAINS;
			break;
		case ZOMBIES:
			state = zombiesInTrains ? ControlState.TRAINS : ControlState.NONE;
			break;
		case ZOMBIE_BLOCKS:
			state = ControlState.ZOMBIES;
			break;
		default:
			return;
		}
		
	}

	@Override
	public void startChild(String qName, Attributes atts) throws SAXException {
		Segment segment;
		
		switch (state) {
		case NONE:
			if ("blocks".equals(qName))
				state = ControlState.BLOCKS;
			else if ("trains".equals(qName))
				state = ControlState.TRAINS;
			else if ("lanes".equals(qName))
				state = ControlState.LANES;
			else if ("zombies".equals(qName)) {
				zombiesInTrains = false;
				state = ControlState.ZOMBIES;
			} else if ("locomotives".equals(qName))
				state = ControlState.LOCS;
			else {
				failNoSubtag(qName);
				throw null;
			}
			break;
			
		case BLOCKS:
			if ("block".equals(qName)) {
				state = ControlState.BLOCK;
				pushChild(blockHandler, atts);
			} else {
				failNoSubtag(qName);
				throw null;
			}
			break;
			
		case TRAINS:
			if ("train".equals(qName)) {
				state = ControlState.TRAIN;
				// The train's name attribute selects an existing segment in the layout state,
				// which becomes the context for the blocks list that follows.
				segment = lookupNamedEntry(qName, atts, getContext().getLayoutState());
				trainBlocks.setContext(segment);
				
			} else if ("zombies".equals(qName)) {
				zombiesInTrains = true;
				state = ControlState.ZOMBIES;
			} else {
				failNoSubtag(qName);
				throw null;
			}
			break;
		
		case ZOMBIES:
			if ("blocks".equals(qName))
				state = ControlState.ZOMBIE_BLOCKS;
			else {
				failNoSubtag(qName);
				throw null;
			}
			break;
		
		case ZOMBIE_BLOCKS:
			if ("block".equals(qName))
			{
				state = ControlState.ZOMBIE_BLOCK;
				// Zombie blocks get no child parser: each one is looked up by name in the
				// timetable and marked ZOMBIE at once, and its end tag only steps back to
				// ZOMBIE_BLOCKS.
				lookupNamedEntry(qName, atts, getContext().getTimetable()).setState(TrainSequence.ZOMBIE);
			} else {
				failNoSubtag(qName);
				throw null;
			}
			break;
			
		case LANES:
			if ("lane".equals(qName)) {
				state = ControlState.LANE;
				pushChild(laneHandler, atts);
			} else {
				failNoSubtag(qName);
				throw null;
			}
			break;
			
		case TRAIN:
			if ("blocks".equals(qName)) {
				state = ControlState.TRAIN_BLOCKS;
				pushChild(trainBlocks, atts);
			} else {
				failNoSubtag(qName);
				throw null;
			}
			break;
			
		case LOCS:
			if ("locomotive".equals(qName))
			{
				state = ControlState.LOC;
				Locomotive2 loco = lookupNamedEntry(qName, atts, getContext().getSensors());
				// Locomotive block lists use the locomotive's function segment as context, reusing
				// the same trainBlocks parser that trains use.
				segment = loco.getFunctions2();
				trainBlocks.setContext(segment);
			} else {
				failNoSubtag(qName);
				throw null;
			}
			break;
		
		case LOC:
			if ("blocks".equals(qName))
			{
				state = ControlState.LOC_BLOCKS;
				pushChild(trainBlocks, atts);
			} else {
				failNoSubtag(qName);
				throw null;
			}
			break;
			
		default:
			failNoSubtag(qName);
			throw null;
		}
	}	

	@Override
	public void start(Attributes atts) {
		super.start(atts);
		model = processor.getModel();
		state = ControlState.NONE;
	}
	
	@Override
	public LayoutController getValue() {		
		return model;
	}

	@Override
	public String getTagName() {
		return "control-state";
	}

	@Override
	public void clear() {
		model = null;
	}

}
