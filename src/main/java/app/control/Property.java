/*
 * Each interface property names the class of its value and of its elements, and the one-argument
 * constructor uses one class for both. OPTIONS and CONTROL_TYPES hold an EnumBitSet whose elements
 * are InterfaceOption and ControlType values. isName, isId and isControlTypes each test for
 * exactly one constant.
 */
package app.control;

import app.device.model.ModuleGroup;
import app.device.model.NodeList;
import app.discovery.HostPort;
import app.railway.control.ControlType;
import app.railway.control.DelayTimes;
import app.railway.control.DeviceList;
import app.railway.control.ElementId;
import app.railway.control.ImageFile;
import app.railway.control.InterfaceOption;
import app.railway.control.NamedProperty;
import train.net.protocol.DecoderProtocol;
import app.util.EnumBitSet;
import nl.gallafen.communication.serial.SerialSettings;

/**
 * Possible interface properties.
 */
public enum Property implements NamedProperty {
	NAME(String.class),
	DESCRIPTION(String.class),
	COMMENT(String.class),
	ID(ElementId.class),
	OPTIONS(EnumBitSet.class, InterfaceOption.class),
	ACTIVE(Boolean.class),
	CONTROL_TYPES(EnumBitSet.class, ControlType.class),
	ACCESSORY_PROTOCOL(DecoderProtocol.class),
	SWITCH_TIME(Integer.class),
	FEEDBACK_DELAY(DelayTimes.class),
	IMAGE(ImageFile.class),
	NODES(NodeList.class),
	DEVICE_DATA(ModuleGroup.class),
	MAX_FUNCTION_COUNT(Integer.class),
	TIMEOUT(Integer.class),
	/**
	 * SerialConnection stores its default SerialSettings under this key when constructed and reads
	 * them back here each time it opens a port.
	 */
	SERIAL(SerialSettings.class),
	NETWORK(HostPort.class),
	/** Device specifics */
	SPECIFICS(Specifics.class),
	MEASUREMENT_DEVICES(DeviceList.class);
	private final Class<?> valueClass;
	private final Class<?> elementClass;
	private Property(final Class<?> cls) {
		this(cls, cls);
	}
	private Property(final Class<?> valueClass, final Class<?> elementClass) {
		this.valueClass = valueClass;
		this.elementClass = elementClass;
	}
	@Override
	public boolean isName() {
		return this == NAME;
	}
	@Override
	public boolean isId() {
		return this == ID;
	}
	public boolean isControlTypes() {
		return this == CONTROL_TYPES;
	}
	@Override
	public Class<?> getElementType() {
		return elementClass;
	}
	@Override
	public Class<?> getValueType() {
		return valueClass;
	}
}
