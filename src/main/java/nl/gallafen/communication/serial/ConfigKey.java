/*
 * Names the six serial settings, from the port through to flow control.
 */
package nl.gallafen.communication.serial;

public enum ConfigKey {
    PORT,
    BAUDRATE,
    DATABITS,
    STOPBITS,
    PARTIY,
    FLOWCONTROL
}
