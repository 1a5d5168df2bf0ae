/*
 * Package-private class with an empty body.
 */
package accessory;

class LightColorMap {

}
