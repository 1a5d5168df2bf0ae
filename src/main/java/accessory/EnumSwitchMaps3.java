/*
 * Empty package-private class with no fields, methods or constructors declared.
 */
package accessory;

class EnumSwitchMaps3 {
}
