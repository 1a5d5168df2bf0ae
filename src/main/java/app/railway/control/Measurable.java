/*
 * State holder that adds a crossing type, a count, length limits and a settable index.
 */
package app.railway.control;

public interface Measurable extends StateHolder {

    CrossingType getOptions2();

    int getCount();

    void setLength(LengthLimits lengthLimits);

    LengthLimits getLength();

    void setIndex(int index);
}
