/*
 * Holds a fixed 256-entry byte translation and its reverse, both built once when the class loads.
 * Indices 1 to 79 are computed by computeEntry from their base-3 digits, while index 0 and indices
 * 80 to 255 are set literally. The decode table is then filled by inverting every encode entry.
 * encode and decode are plain lookups that return 0 for an index outside 0 to 255.
 */
package galvenor.generator;

public final class MotorolaTables
{
    // The decode table is the inverse mapping of the encode table.
    private static final byte[] encodeTable = new byte[256];
    /**
     * Bytes that no encode entry produces keep the default 0, so decoding them gives 0.
     */
    private static final byte[] decodeTable = new byte[256];

    static
    {
        // Set literally because computeEntry(0) would give 0.
        encodeTable[0] = (byte) 0xaa;

        // Example: computeEntry(1) is 0xc0, and computeEntry(79), the last one computed, is 0xea.
        for (int i = 1; i < 80; i++) {
            encodeTable[i] = (byte) computeEntry(i);
        }

        // Indices 80 to 255 are assigned one by one; literals above 0x7f need the (byte) cast
        // because Java bytes are signed.
        encodeTable[80] = 0x00;
        encodeTable[81] = 0x40;
        encodeTable[82] = 0x60;
        encodeTable[83] = (byte) 0x97;
        encodeTable[84] = 0x70;
        encodeTable[85] = 0x48;
        encodeTable[86] = 0x68;
        encodeTable[87] = 0x58;
        encodeTable[88] = 0x78;
        encodeTable[89] = 0x44;
        encodeTable[90] = 0x64;
        encodeTable[91] = 0x54;
        encodeTable[92] = 0x74;
        encodeTable[93] = 0x4c;
        encodeTable[94] = 0x6c;
        encodeTable[95] = 0x5c;
        encodeTable[96] = 0x7c;
        encodeTable[97] = 0x42;
        encodeTable[98] = 0x62;
        encodeTable[99] = 0x52;
        encodeTable[100] = 0x72;
        encodeTable[101] = 0x4a;
        encodeTable[102] = 0x6a;
        encodeTable[103] = 0x5a;
        encodeTable[104] = 0x7a;
        encodeTable[105] = 0x46;
        encodeTable[106] = 0x66;
        encodeTable[107] = 0x56;
        encodeTable[108] = 0x76;
        encodeTable[109] = 0x4e;
        encodeTable[110] = 0x6e;
        encodeTable[111] = 0x5e;
        encodeTable[112] = 0x7e;
        encodeTable[113] = 0x41;
        encodeTable[114] = 0x61;
        encodeTable[115] = 0x51;
        encodeTable[116] = 0x71;
        encodeTable[117] = 0x49;
        encodeTable[118] = 0x69;
        encodeTable[119] = 0x59;
        encodeTable[120] = 0x79;
        encodeTable[121] = 0x45;
        encodeTable[122] = 0x65;
        encodeTable[123] = (byte) 0x9f;
        encodeTable[124] = 0x75;
        encodeTable[125] = 0x4d;
        encodeTable[126] = 0x6d;
        encodeTable[127] = 0x5d;
        encodeTable[128] = 0x7d;
        encodeTable[129] = 0x43;
        encodeTable[130] = 0x63;
        encodeTable[131] = 0x53;
        encodeTable[132] = 0x73;
        encodeTable[133] = 0x4b;
        encodeTable[134] = 0x6b;
        encodeTable[135] = 0x5b;
        encodeTable[136] = 0x7b;
        encodeTable[137] = 0x47;
        encodeTable[138] = 0x67;
        encodeTable[139] = 0x57;
        encodeTable[140] = 0x77;
        encodeTable[141] = 0x4f;
        encodeTable[142] = 0x6f;
        encodeTable[143] = 0x5f;
        encodeTable[144] = 0x7f;

        encodeTable[145] = 0x10;
        encodeTable[146] = 0x18;
        encodeTable[147] = 0x14;
        encodeTable[148] = 0x1c;
        encodeTable[149] = 0x12;
        encodeTable[150] = 0x1a;
        encodeTable[151] = 0x16;
        encodeTable[152] = 0x1e;
        encodeTable[153] = 0x11;
        encodeTable[154] = 0x19;
        encodeTable[155] = 0x15;
        encodeTable[156] = 0x1d;
        encodeTable[157] = 0x13;
        encodeTable[158] = 0x1b;
        encodeTable[159] = 0x17;
        encodeTable[160] = 0x1f;
        encodeTable[161] = (byte) 0xd0;
        encodeTable[162] = (byte) 0xd8;
        encodeTable[163] = (byte) 0xd4;
        encodeTable[164] = (byte) 0xdc;
        encodeTable[165] = (byte) 0xd2;
        encodeTable[166] = (byte) 0xda;
        encodeTable[167] = (byte) 0xd6;
        encodeTable[168] = (byte) 0xde;
        encodeTable[169] = (byte) 0xd1;
        encodeTable[170] = (byte) 0xd9;
        encodeTable[171] = (byte) 0xd5;
        encodeTable[172] = (byte) 0xdd;
        encodeTable[173] = (byte) 0xd3;
        encodeTable[174] = (byte) 0xdb;
        encodeTable[175] = (byte) 0xd7;
        encodeTable[176] = (byte) 0xdf;
        encodeTable[177] = (byte) 0x90;
        encodeTable[178] = (byte) 0x98;
        encodeTable[179] = (byte) 0x94;
        encodeTable[180] = (byte) 0x9c;
        encodeTable[181] = (byte) 0x92;
        encodeTable[182] = (byte) 0x9a;
        encodeTable[183] = (byte) 0x96;
        encodeTable[184] = (byte) 0x9e;
        encodeTable[185] = (byte) 0x91;
        encodeTable[186] = (byte) 0x99;
        encodeTable[187] = (byte) 0x95;
        encodeTable[188] = (byte) 0x9d;
        encodeTable[189] = (byte) 0x93;
        encodeTable[190] = (byte) 0x9b;
        encodeTable[191] = (byte) 0x50;
        encodeTable[192] = (byte) 0x55;
        encodeTable[193] = (byte) 0x04;
        encodeTable[194] = (byte) 0x06;
        encodeTable[195] = (byte) 0x05;
        encodeTable[196] = (byte) 0x07;
        encodeTable[197] = (byte) 0xc4;
        encodeTable[198] = (byte) 0xc6;
        encodeTable[199] = (byte) 0xc5;
        encodeTable[200] = (byte) 0xc7;
        encodeTable[201] = (byte) 0x84;
        encodeTable[202] = (byte) 0x86;
        encodeTable[203] = (byte) 0x85;
        encodeTable[204] = (byte) 0x87;
        encodeTable[205] = (byte) 0x34;
        encodeTable[206] = (byte) 0x36;
        encodeTable[207] = (byte) 0x35;
        encodeTable[208] = (byte) 0x37;
        encodeTable[209] = (byte) 0xf4;
        encodeTable[210] = (byte) 0xf6;
        encodeTable[211] = (byte) 0xf5;
        encodeTable[212] = (byte) 0xf7;
        encodeTable[213] = (byte) 0xb4;
        encodeTable[214] = (byte) 0xb6;
        encodeTable[215] = (byte) 0xb5;
        encodeTable[216] = (byte) 0xb7;
        encodeTable[217] = (byte) 0x24;
        encodeTable[218] = (byte) 0x26;
        encodeTable[219] = (byte) 0x25;
        encodeTable[220] = (byte) 0x27;
        encodeTable[221] = (byte) 0xe4;
        encodeTable[222] = (byte) 0xe6;
        encodeTable[223] = (byte) 0xe5;
        encodeTable[224] = (byte) 0xe7;
        encodeTable[225] = (byte) 0xa4;
        encodeTable[226] = (byte) 0xa6;
        encodeTable[227] = (byte) 0xa5;
        encodeTable[228] = (byte) 0xa7;
        encodeTable[229] = (byte) 0x01;
        encodeTable[230] = (byte) 0xc1;
        encodeTable[231] = (byte) 0x81;
        encodeTable[232] = 0x31;
        encodeTable[233] = (byte) 0xf1;
        encodeTable[234] = (byte) 0xb1;
        encodeTable[235] = 0x21;
        encodeTable[236] = (byte) 0xe1;
        encodeTable[237] = (byte) 0xa1;
        encodeTable[238] = 0x0d;
        encodeTable[239] = (byte) 0xcd;
        encodeTable[240] = (byte) 0x8d;
        encodeTable[241] = 0x3d;
        encodeTable[242] = (byte) 0xfd;
        encodeTable[243] = (byte) 0xbd;
        encodeTable[244] = 0x2d;
        encodeTable[245] = (byte) 0xed;
        encodeTable[246] = (byte) 0xad;
        encodeTable[247] = 0x09;
        encodeTable[248] = (byte) 0xc9;
        encodeTable[249] = (byte) 0x89;
        encodeTable[250] = 0x39;
        encodeTable[251] = (byte) 0xf9;
        encodeTable[252] = (byte) 0xb9;
        encodeTable[253] = 0x29;
        encodeTable[254] = (byte) 0xe9;
        encodeTable[255] = (byte) 0xa9;

        // Runs after all 256 encode entries are set; if two indices share an encoded byte, decode
        // returns the higher index.
        for (int i = 0; i < encodeTable.length; i++) {
            // The & 255 turns a negative byte into its unsigned table position, e.g. (byte) 0xc0
            // to 192.
            decodeTable[encodeTable[i] & 255] = (byte) i;
        }
    }

    public static int decode(int index)
    {
        // A result of 0 can mean an out-of-range index, a byte no entry produces, or a real entry
        // for index 0.
        return index < 0 || index >= decodeTable.length ? 0 : Byte.toUnsignedInt(decodeTable[index]);
    }

    public static int encode(int index)
    {
        // Same guard as decode; in-range results are widened with Byte.toUnsignedInt, so they fall
        // between 0 and 255.
        return index < 0 || index >= encodeTable.length ? 0 : Byte.toUnsignedInt(encodeTable[index]);
    }

    /**
     * Turns the four lowest ternary digits of a value into bit pairs
     * (0 -> 00, 1 -> 11, 2 -> 10); the lowest digit ends up in the highest pair.
     * @param n value to convert
     * @return the resulting byte value
     */
    private static int computeEntry(int n) {
        int result = 0;
        // Only four digits are taken, so for n of 81 or more the higher digits are dropped; the
        // loop always shifts four times and fills all eight bits.
        for (int i = 0; i < 4; i++) {
            // Example for n = 5: digits come out as 2, 1, 0, 0, giving pairs 10, 11, 00, 00, which
            // is 0xb0.
            int digit = n % 3;
            n = n / 3;
            // Shifting before OR-ing pushes each earlier digit two places higher on every later
            // pass.
            result <<= 2;

            if (digit == 1) {
                result |= 0x03;
            } else if (digit == 2) {
                result |= 0x02;
            }
        }
        return result;
    }
}
