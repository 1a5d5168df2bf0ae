/*
 * Empty DeviceHelper subclass; Oc32Util keeps one instance in a static field.
 */
package app.accessory.feedback;

import app.control.DeviceHelper;

final class Oc32Placeholder extends DeviceHelper {
}
