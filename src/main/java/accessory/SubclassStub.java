/*
 * Concrete AbstractSerialNetworkSource that only passes its TaskHost to the superclass.
 */
package accessory;

public final class SubclassStub extends AbstractSerialNetworkSource {
  
  public SubclassStub(TaskHost host) {
    super(host);
  }

}
