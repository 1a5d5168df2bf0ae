/*
 * Static helpers with no I/O that turn raw CalneVan device values into usable numbers. They cover
 * slot and port counts, polarity-tagged location links, booster states, default threshold curves,
 * and decoders for voltage, duration, temperature and current.
 */
package app.calnevan;

import app.drawing.Color2;
import app.device.model.ChannelInfo;
import app.railway.control.BoosterStatus;
import app.railway.control.LocationRef;
import app.railway.control.MeasureUnit;
import app.railway.control.Polarity;
import app.util.ImmutableList2;

/**
 * Reine Berechnungen (ohne I/O) für CalneVan-Geräte.
 */
public final class FeedbackMath {

    /**
     * Count 0 gives 0 and count 1 gives -1. With flags 0, count 20 gives 18/9+1 = 3. With flags 2,
     * count 20 gives 36/9+1 = 5. Any other flags give count-1. requiredPorts reverses this: flags
     * 0 with 3 gives 20, and -1 gives 1.
     */
    public static int slotCount(int flags, int count) {
        return count == 0 ? 0 : count == 1 ? -1 : flags == 0 ? (count - 2) / 9 + 1
                : flags == 2 ? ((count - 2) << 1) / 9 + 1 : count - 1;
    }

    public static LocationRef withPolarity(int polCode, LocationRef chain, boolean isAllowedNormal) {
        // The low 14 bits are the id and bits 14–15 choose the polarity. For example 0x8005 gives
        // id 5 with pol 2, which is inverted. Pol 1 and 3 return chain without adding a link.
        final int id = polCode & 0x3FFF;
        final int pol = (polCode >> 14) & 3;
        final Polarity polarity;
        switch (pol) {
            case 0:
                polarity = isAllowedNormal ? Polarity.NORMAL : Polarity.UNKNOWN;
                break;
            case 2:
                polarity = isAllowedNormal ? Polarity.INVERTED : Polarity.UNKNOWN;
                break;
            default:
                return chain;
        }
        return LocationRef.createChained(id, polarity, chain);
    }

    public static BoosterStatus accessoryState(int state) {
        // Bit 7 set means ON whatever the other bits are, for example 0x81. Otherwise 1 or 2 means
        // ALARM, and any other value means OFF.
        return (state & 0x80) != 0 ? BoosterStatus.ON
                : state == 1 || state == 2 ? BoosterStatus.ALARM : BoosterStatus.OFF;
    }

    /**
     * Standard-Grenzwertkurven für Spannung/Strom/Temperatur.
     */
    public static ImmutableList2<ChannelInfo> voltageCurves(float maxCurrentCueValue) {
        // Each value array pairs with its color array by index. The current curve sits at 75%,
        // 87.5% and 100% of maxCurrentCueValue, so 8 gives 6, 7 and 8.
        final float[] values = {10, 12, 19, 24, 28};
        final Color2[] colors = {Color2.CRIMSON, Color2.GOLDENROD, Color2.DEFAULT_GREEN, Color2.GOLDENROD, Color2.CRIMSON};
        final float[] values1 = {maxCurrentCueValue * 0.75f, maxCurrentCueValue * 0.875f, maxCurrentCueValue};
        final Color2[] colors1 = {Color2.DEFAULT_GREEN, Color2.GOLDENROD, Color2.CRIMSON};
        final float[] values2 = {40, 60, 100};
        final Color2[] colors2 = {Color2.AZURE, Color2.BRIGHT_ORANGE, Color2.DEFAULT_RED};
        return ImmutableList2.of(new ChannelInfo[]{
                ChannelInfo.createDefault(1, MeasureUnit.VOLTAGE, values, colors),
                ChannelInfo.createDefault(0, MeasureUnit.CURRENT, values1, colors1),
                ChannelInfo.createDefault(2, MeasureUnit.TEMPERATURE, values2, colors2)});
    }

    /**
     * Piecewise scale where each range uses a bigger shift. Subtraction binds tighter than <<, so
     * 100 gives (100-51)<<4 = 784, which is 0.784. 20 gives 8<<2 = 32, which is 0.032. 254 gives
     * 100.0, and 251–253 or above 254 give NaN.
     */
    public static float decodeVoltage(int encoded) {
        final int result;
        if (encoded < 16) {
            result = encoded;
        } else if (encoded < 64) {
            result = ((encoded - 12) << 2);
        } else if (encoded < 128) {
            result = ((encoded - 51 << 4));
        } else if (encoded <= 192) {
            result = (encoded - 108 << 6);
        } else if (encoded <= 250) {
            result = (encoded - 171 << 8);
        } else if (encoded == 254) {
            result = 100000;
        } else {
            return Float.NaN;
        }
        return result / 1000.0f;
    }

    public static int requiredPorts(int flags, int count) {
        if (count == 0) {
            return 0;
        }
        if (count < 0) {
            return 1;
        }
        // Flags 0 with count 3 gives 2+2*9 = 20. Flags 2 with count 5 gives 2+((36+1)>>1) = 20.
        return flags == 0 ? 2 + (count - 1) * 9 : flags == 2 ? 2 + (((count - 1) * 9 + 1) >> 1) : count + 1;
    }

    public static int portKind(int maxChipCounter) {
        // Maps 14→0, 27→1, 28→2 and 126→3; any other input gives 15.
        return maxChipCounter == 28 ? 2 : maxChipCounter == 27 ? 1
                : maxChipCounter == 126 ? 3
                        : maxChipCounter == 14 ? 0 : 15;
    }

    public static int decodeDuration(int value) {
        // Bit 7 set scales the low 7 bits by 1000, so 0x85 gives 5000. Otherwise the value is
        // scaled by 100, so 20 gives 2000.
        return value == 0 ? 0 : (value & 0x80) != 0 ? (value & 0x7f) * 1000 : value * 100;
    }

    public static float decodeTemperature(int encoded) {
        // For byte input, 0–127 is returned as is and 226–255 is read as negative, so 250 gives
        // -6. The range 128–225 gives NaN.
        if (encoded < 128) {
            return encoded;
        }
        if (encoded > 225) {
            return encoded - 256;
        }
        return Float.NaN;
    }

    public static float decodeCurrent(int current) {
        // Tenths: 123 gives 12.3, and anything above 250 gives NaN.
        return current <= 250 ? current / 10.0f : Float.NaN;
    }

}
