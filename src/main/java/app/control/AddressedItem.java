package app.control;

/**
 * Generic item with an integer address.
 *
 * @param <T> item class
 *
 */
public abstract class AddressedItem<T extends AddressedItem<T>> {

    private final int number;
    private final int address;

    /**
     * Number and address are independent values, with no check that they differ.
     */
    public AddressedItem(int number, int address) {
        this.number = number;
        this.address = address;
    }

    /**
     * Get address.
     *
     * @return address value
     */
    public final int getAddress() {
        return address;
    }

    /**
     * Describe this item after the given prefix.
     *
     * @param prefix text to start with
     * @return prefix followed by number and address
     */
    public final String describe(String prefix) {
        // For example, describe("Item") with number 2 and address 17 gives "Item nr=2,
        // address=17".
        return prefix + " nr=" + number + ", address=" + address;
    }

    /**
     * Get item number.
     * 
     * @return the item number
     */
    public final int getNumber() {
        return number;
    }
}
