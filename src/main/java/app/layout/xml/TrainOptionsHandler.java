/*
 * Parses a train type's option flags, converting each value for TrainTypeOption with
 * EnumFlagsParser.parseEnum and keeping a reference to the owning TrainTypeHandler.
 */
package app.layout.xml;

import app.railway.control.TrainTypeOption;

class TrainOptionsHandler extends OptionsHandler<TrainTypeOption> {

	final TrainTypeHandler owner;
	
	TrainOptionsHandler(TrainTypeHandler owner, LayoutSource layout, Class<TrainTypeOption> type) {
		super(layout, type);
		this.owner = owner;
	}

	@Override
	protected TrainTypeOption convert(String attr) {
		return EnumFlagsParser.parseEnum(getType(), attr);
	}
}
