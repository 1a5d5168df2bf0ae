package app.control;

/**
 * Shared helper for devices.
 */
public class DeviceHelper {}
