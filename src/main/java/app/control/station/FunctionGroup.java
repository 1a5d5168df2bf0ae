package app.control.station;

/**
 * The different function groups of the command station. The constant names
 * are used to assign a function group to a system. 
 * 
 */
public enum FunctionGroup {

    /** Modules controlling locomotives. */
    CONTROL, 
    /** Modules with accessories. */
    SWITCH, 
    /** The feedback buses. */
    FEEDBACK, 
    /** Program track. */
    PROGRAM, 
    /** Module to turn the power on or off. */
    POWER;
}
