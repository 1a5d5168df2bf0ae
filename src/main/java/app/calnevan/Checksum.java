/*
 * Shared CRC-8 used to sign escaped frames when writing and to check them when reading.
 */
package app.calnevan;

import app.util.Crc8;

public final class Checksum
{
   public final static Crc8 CHECKSUM = Crc8.create(0x131, 0);
}
