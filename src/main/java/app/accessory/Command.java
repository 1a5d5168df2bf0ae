/*
 * Gives each LoDi command its byte code so that outgoing packets can carry it and incoming packets
 * can be resolved back to a constant. Packet writes getValue() into its second byte and, when
 * parsing, passes that byte masked to 0..255 to fromCode. The static lookup keyed by code holds
 * every constant, and both resolving methods read from it.
 */
package app.accessory;

import app.util.EnumValueMap;
import app.util.IntValued;

/**
 * Enumeration of the commands of LoDi devices.
 */
public enum Command implements IntValued<Command> {

    LISTEN(0x01), 
    INFO(0x0F), 
    GET_FEEDBACKS(0x30), 
    EVENT_FEEDBACKS(0x31), 
    GET_CONFIG_S88(0x35), 
    SET_CONFIG_S88(0x37), 
    SEND_CHANNELS(0x3A), 
    SEND_RAILCOM(0x3B), 
    SEND_ADDRESSES(0x3C), 
    GET_OUTPUTS(0x60), 
    GET_HANDLER_LIST(0x61), 
    GET_HANDLER_NAME(0x62), 
    GET_DEVICES(0x63), 
    GET_BUS_CONFIG(0x64), 
    GET_ACCESSORIES(0x66), 
    GET_ASPECTS(0x6A), 
    SET_ASPECTD(0x6B), 
    SET_ASPECT(0x6C), 
    SET_ASPECTS(0x6D), 
    SET_ACCESSORY_NAME(0x70), 
    GET_ACCESSORY_NAMES(0x71), 
    SET_OPERATOR_NAME(0x72), 
    GET_OPERATOR_NAME(0x73), 
    SET_LED(0x74), 
    SET_TIME(0x77), 
    SET_CONFIG_GENERATOR(0x80), 
    GET_CONFIG_GENERATOR(0x81), 
    GENERATE_TRACK_PACKET(0x82), 
    SET_ACTIVE_GENERATOR(0x83), 
    BOOSTER_ON(0x90), 
    BOOSTER_STATUS(0x91), 
    BOOSTER_DIAGNOSTICS(0x92), 
    GET_CONFIG_BOOSTER(0x93), 
    SET_CONFIG_BOOSTER(0x94), 
    SET_ADDRESS(0x95), 
    SET_REVERSE(0x96), 
    SET_SERIAL(0x97), 
    GET_SERIAL(0x98), 
    CONFIG_MANAGER(0x99), 
    SET_WATCHDOG(0x9A), 
    SET_CONFIG_RAILSPEED(0x9B), 
    SET_ACTIVE_RAILSPEED(0x9C), 
    EVENT_RAILSPEED(0x9D), 
    GET_CONFIG_RAILSPEED(0x9E), 
    SET_TEXT_RAILSPEED(0x9F), 
    GET_MODULES(0xA0), 
    SET_MODULE_ADDR(0xA1), 
    SET_MODULE_NAME(0xA2), 
    GET_MODULE_NAME(0xA3), 
    SET_CHANNEL_NAME(0xA4), 
    GET_CHANNEL_NAME(0xA5),
    GET_PROG_MODULES(0xA6),
    GET_ADDRESSES(0xA7),
    RELEASE(0xC0), 
    SET_SPEED(0xC1), 
    SET_FUNCTION(0xC2), 
    SET_BINARY(0xC3), 
    SET_STATE(0xC4), 
    CV_VEHICLE(0xC5), 
    CV_ACCESSORY(0xC6), 
    DIAGNOSE_SLOTS(0xCD), 
    INIT_PROTOCOLS(0xCE), 
    CLOSE_PROTOCOLS(0xCF), 

    /**
     * Holds -1, which no masked packet byte can equal, so resolving a received byte yields this
     * constant only as the fallback for codes not listed above.
     */
    UNKNOWN(-1);

    /** Enum lookup. */
    private static final EnumValueMap<Command> lookup = EnumValueMap.of(values());

    private final int code;

    Command(int code) {
        this.code = code;
    }

    /**
     * An unlisted code resolves to UNKNOWN; for example, 0x02 gives UNKNOWN and 0x0F gives INFO.
     */
    public static Command fromCode(int code) {
        return lookup.getOrDefault(code, UNKNOWN);
    }

    @Override
    public Command forValue(int value) {
        // Unlike fromCode, an unlisted value falls back to the constant this is called on, so
        // LISTEN.forValue(0x02) returns LISTEN.
        return lookup.getOrDefault(value, this);
    }

    @Override
    public int getValue() {
        return code;
    }
}
