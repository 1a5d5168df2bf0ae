/*
 * Reports DeviceType.ZS1 as its type and adds nothing else to its base.
 */
package c.a.m.d.selectrix;

import app.control.DeviceType;
import extended.slx.ExtendedSlxBase;

final public class Sx1Type extends ExtendedSlxBase {
    @Override
    public DeviceType getType() {
		return DeviceType.ZS1;
    }

}
