/*
 * Builds immutable four-byte Motorola frames held in one int: the low byte comes from
 * MotorolaTables.encode, bits 8 to 15 hold mode and extended flags, the third byte holds function
 * and direction bit pairs, and the top byte is what getSpeed returns. Static factories compose
 * these bits, and withFunctionBits adds a pattern chosen by category. merge and withSpeed derive
 * new frames or return the same instance when nothing changes. setData writes the frame low byte
 * first, and equality and hash use only category and bits.
 */
package galvenor.generator;

import app.control.DecoderProtocol;
import app.control.Frame;
import app.railway.control.AccessoryState3;
import app.railway.control.Direction;
import app.util.TextFormatter;

/**
 * Motorola frame of four bytes: address and function bits in the lower three bytes, the speed
 * in the highest byte.
 */
public final class MotorolaState implements Frame {

  /**
   * Speed frame with bits 0xaa: getByte(0) gives 0xaa and getSpeed gives 0.
   */
  public static MotorolaState DEFAULT = new MotorolaState(Category.SPEED, 0xaa);

  private final Category type;
  private final int bits;

  /** Bit patterns for the lower four bits of a function code, placed in the third byte. */
  private static final byte[] BITFUNC =
    {0, 0x20, -0x60, 0x08, -0x78, 0x28, -0x58, 0x02,
   -0x7E, 0x22, -0x5E, 0x0A, -0x76, 0x2A, -0x56, 0x00};

  private MotorolaState(Category type, int bits) {
    this.type = type;
    this.bits = bits;
  }

  /**
   * The low four bits of funcIndex pick a BITFUNC pattern for bits 16 to 23, and mode sets bits 8
   * and 9. Bit 4 of funcIndex then flips bit 8. Example: funcIndex 16 with mode true gives 0x300 ^
   * 0x100 = 0x200 in the second byte.
   */
  private static int buildBits(int address, int funcIndex, boolean mode) {
    int bits = MotorolaTables.encode(address) | ((BITFUNC[funcIndex & 15]&255) << 16);
    if (mode) {
      bits |= 0x300;
    }
    return (funcIndex & 16) != 0 ? bits ^ 0x100 : bits;
  }

  /**
   * Bits 0 to 3 of funcBits each set one bit pair in the third byte, from bits 22 and 23 down to
   * bits 16 and 17. 0x8300 also sets bit 15, which hasExtended tests.
   */
  public static MotorolaState ofFunctions(int address, int funcBits) {
    int bits = MotorolaTables.encode(address) | 0x8300;
    if ((funcBits & 1) != 0) {
      bits |= 0xc00000;
    }
    if ((funcBits & 2) != 0) {
      bits |= 0x300000;
    }
    if ((funcBits & 4) != 0) {
      bits |= 0xc0000;
    }
    if ((funcBits & 8) != 0) {
      bits |= 0x30000;
    }
    bits |= 0x4000000;
    return new MotorolaState(Category.F1234, bits);
  }

  /**
   * Creates a frame for the category with the given index.
   *
   * @param index the category index (0..4)
   */
  public static MotorolaState ofType(int address, boolean mode, int funcBits, int index,
    boolean on) {
      // An index outside 0 to 4 gives UNKNOWN, and index 0 gives SPEED; withFunctionBits leaves
      // both unchanged. The top byte becomes 6.
      return withFunctionBits(Category.fromIndex(index),
        buildBits(address, funcBits, mode) | 0x6000000, on);
  }

  public static MotorolaState ofDirection(int address, boolean mode, int funcBits,
    Direction dir) {
      int bits = buildBits(address, funcBits, mode);
      if (dir.isBackward()) {
        // The pattern depends on whether the low nibble of funcBits is below 7. Example: funcBits
        // 3 with backward ORs 0x450000.
        bits |= (funcBits & 0xf) < 7 ? 0x450000 : 0x440000;
      } else {
        bits |= (funcBits & 0xf) < 7 ? 0x110000 : 0x100000;
      }
      return new MotorolaState(Category.SPEED, bits | 0x8000000);
  }

  public static MotorolaState ofAccessory(int address, boolean mode, AccessoryState3 state) {
      // Turns the 1-based address into groups of four that share one encoded base, with the two
      // low bits in bits 20 and 18. Example: address 6 becomes 5, base (5 >> 2) + 1 = 2, bit 0
      // set, so 0x300000 is ORed. getAddress reverses this.
      --address;
      int bits = MotorolaTables.encode((address >> 2) + 1) | 0x8000;
      if (state.isGreen()) {
        bits |= 0xc00000;
      }
      if ((address & 1) != 0) {
        bits |= 0x300000;
      }
      if ((address & 2) != 0) {
        bits |= 0xc0000;
      }
      if (mode) {
        bits |= 0x30000;
      }
      bits |= 0x4000000;
      return new MotorolaState(Category.ACCESSORY, bits);
  }

  /**
   * active is the third byte read as a signed byte, so it is compared against negative constants.
   * even chooses one of two patterns, and only F1 to F4 change the bits.
   */
  private static MotorolaState withFunctionBits(Category type, int bits, boolean even) {
    byte active = (byte)(bits >>> 16);
    switch (type) {
      case F1:
        bits |= even ? (active == -94 ? 0x110000 : 0x510000)
            : (active == -96 ? 0x440000 : 0x500000);
        break;
      case F2:
        bits |= even ? (active == 10 ? 0x110000 : 0x50000)
            : (active == 8 ? 0x440000 : 0x40000);
        break;
      case F3:
        bits |= even ? (active == 42 ? 0x110000 : 0x150000)
            : (active == 40 ? 0x440000 : 0x140000);
        break;
      case F4:
        bits |= even ? (active == -86 ? 0x110000 : 0x550000)
           : (active == -88 ? 0x440000 : 0x540000);
        break;
    }
    return new MotorolaState(type, bits);
  }

  @Override
  public int count() {
    return 4;
  }

  /**
   * @param index the byte index
   * @return the byte of the frame at the index
   */
  public int getByte(int index) {
    // The mask keeps the top byte positive. Example: index 3 shifts by 24.
    return bits >> (index << 3) & 255;
  }

  public MotorolaState merge(MotorolaState other) {
    int b1 = bits;
    int b2 = other.bits;
    // Ignores bits 16, 18, 20 and 22, so frames that differ only there count as equal and this
    // same instance is returned. Otherwise this frame's bit 16 and category rebuild those bits on
    // top of other's.
    if ((b1 & 0xaa03ff) == (b2 & 0xaa03ff)) {
      return this;
    }
    boolean even = (b1 & 0x10000) != 0;
    b2 &= ~0x550000;
    return withFunctionBits(type, b2, even);
  }

  /**
   * Put bytes in an array.
   */
  @Override
  public final void setData(byte[] buffer, int offset, int length) {
    for (int i = 0; i < length; ++i) {
      buffer[offset + i] = (byte) getByte(i);
    }
  }

  public int getSpeed() {
      // The arithmetic shift makes a top byte of 0x80 or more negative.
      return bits >> 24;
  }

  public MotorolaState withSpeed(int value) {
    if (getSpeed() == value) {
	return this;
    }
    // Replaces only the top byte and keeps the lower three bytes.
    return new MotorolaState(type, (value << 24) | (bits & 0xffffff));
  }

  public boolean hasExtended() {
    return (bits & 0x8000) != 0;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final MotorolaState other = (MotorolaState) obj;
    return type == other.type && bits == other.bits;
  }

  @Override
  public DecoderProtocol getProtocol() {
    return DecoderProtocol.MOTOROLA;
  }

  @Override
  public Category getType() {
    return type;
  }

  @Override
  public int getAddress() {
    int adr = MotorolaTables.decode(0xff & bits);
    if (hasExtended()) {
      // Bit 20 holds the lowest address bit and bit 18 the next. Example: decoded 2 with bit 20 set
      // gives 5 + 1 = 6.
      return ((adr - 1) << 2) + 1 + (((bits >> 20) & 1) | ((bits >> 17) & 2));
    } else {
      return adr;
    }
  }

  @Override
  public int hashCode() {
    // Consistent with equals, since equal frames have equal bits.
    return bits;
  }

  @Override
  public int getSize() {
    boolean accessory = hasExtended();
    int v0 = accessory ? 208 : 416;
    int v1 = accessory ? 713 : 1525;
    int speed = getSpeed();
    // Example: speed 8 without the extended bit gives 8 * (1525 + 1025 + 416 * 18) = 80304.
    return speed * (v1 + 1025 + v0 * 18);
  }

  @Override
  public String toString() {
    int val = bits;
    return TextFormatter.toBinary(val, 10, TextFormatter.toBinary(val >> 16, 8, "Motorola: "));
  }
}
