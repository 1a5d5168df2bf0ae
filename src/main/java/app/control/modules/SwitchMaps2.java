package app.control.modules;

/**
 * Declares an empty package-private class with no fields or methods.
 */
class SwitchMaps2 {
}
