package app.booster;

import app.control.DatagramConnection;

/**
 * Common connection settings of the μCon devices.
 *
 */
public abstract class S88Base2 extends DatagramConnection {

    public S88Base2() {
        // Shared by both μCon device types, including the two-byte prefix written by
        // TwoByteEncoder.
        super(1024, new TwoByteEncoder(), "", 11082, 0, 2000);
    }

}
