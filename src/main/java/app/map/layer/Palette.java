/*
 * Set of drawing styles, colours, strokes and fonts that drawing code asks for instead of fixed
 * values; the colorFor overloads pick a colour from a runtime value such as a timed reading, a
 * booster status or a flag, and the pad values place text inside its box.
 */
package app.map.layer;

import app.drawing.Color2;
import app.drawing.Font;
import app.drawing.Stroke;
import app.railway.control.BoosterStatus;
import app.railway.control.TimedValue;

public interface Palette {

	Stroke getStroke();

	Color2 getTextColor();

	Color2 getBorderColor();

	Color2 getHighlightColor();

	Stroke getThickStroke();

	Color2 getSelectedColor();

	Color2 getErrorColor();

	Stroke getDashedStroke();

	Font getFont();

	Color2 getAccentColor();

	Color2 getMutedColor();

	Font getSmallFont();

	Color2 getLabelColor();

	Color2 getBackgroundColor();

	Color2 getPrimaryColor();

	/**
	 * Each colorFor overload turns a state value into its display colour.
	 */
	Color2 colorFor(TimedValue value);

	Color2 colorFor(BoosterStatus value);

	Color2 colorFor(Boolean value);

	Color2 getSecondaryColor();

	Stroke getDefaultStroke();

	Color2 getNeutralColor();

	Color2 getOffColor();

	Color2 getOnColor();

	Color2 getWarningColor();

	Color2 getAlarmColor();

	Color2 getIdleColor();

	Color2 getHoverColor();

	Color2 getPressedColor();

	Stroke getBorderStroke();

	Font getBoldFont();

	Color2 getTitleColor();

	Color2 getShadowColor();

	Color2 getGridColor();

	Color2 getLineColor();

	Color2 getRailColor();

	Color2 getSleeperColor();

	Color2 getBallastColor();

	Color2 getSignalColor();

	Color2 getStatusColor();

	Color2 getCaptionColor();

	Stroke getTrackStroke();

	Color2 getFrameColor();

	Color2 getPanelColor();

	/** Distance of text from the left edge of its box. */
	double getPadX();

	/** Distance of text from the top edge of its box. */
	double getPadY();
	
}
