/*
 * Does the same character-by-character XOR decoding as StringDecoder, but keeps its own tables
 * array and matches its stack frame by a different hash. LicenseChecker runs each literal through
 * this class first and then passes the result to StringDecoder. On first use, initTables fills a
 * substitution table, four word tables and 44 round keys, and checkStack stores a frame index in
 * slot 7. decrypt turns the names of that frame into four words and encrypts them once per eight
 * characters, each character taking half of one resulting word.
 */
package com.dorbefen.locationmanager.a;

public class StringDecoderHelper {

    /**
     * Kept apart from StringDecoder's array, so the two classes build and hold their tables
     * independently.
     */
    private static Object[] tables;

    /**
     * Rebuilds a word from four sBox lookups, one per byte, each landing in the byte position it
     * came from. An exception here yields a fallback taken from sBox.
     */
    private static final int subWord(byte[] sBox, int word) {
        int result = sBox[14] << 16;
        try {
            return (sBox[word & 0xff] & 0xff)
                    | ((sBox[(word >> 8) & 0xff] & 0xff) << 8)
                    | ((sBox[(word >> 16) & 0xff] & 0xff) << 16)
                    | (sBox[(word >> 24) & 0xff] << 24);
        } catch (Exception e) {
            try {
                result = sBox[word & 0x7f] >> 8;
            } catch (Exception e2) {
                // keep the first fallback value
            }
        }
        return result;
    }

    /**
     * Decoding with this class and then with StringDecoder uses two different key streams, because
     * each class takes its frame names and tables separately.
     */
    static final String decrypt(String encrypted) {
        if (tables == null) {
            initTables();
        }
        // The key depends on the class and method of the stack frame found by checkStack()
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String className = stackTrace[((Integer) tables[7]).intValue()].getClassName();
        String methodName = stackTrace[((Integer) tables[7]).intValue()].getMethodName();
        // The key stream is tied to the caller's class and method names, so renaming or moving the
        // calling code changes the result.
        int keyHash = (className + methodName).hashCode();
        int[] xorKey = (int[]) tables[6];
        int keyOne = keyHash ^ xorKey[0];
        int keyTwo = keyHash ^ xorKey[1];
        int keyThree = keyHash ^ xorKey[2];
        int keyFour = keyHash ^ xorKey[3];
        int[] roundKeys = (int[]) tables[5];
        int[] t0 = (int[]) tables[1];
        int[] t1 = (int[]) tables[2];
        int[] t2 = (int[]) tables[3];
        int[] t3 = (int[]) tables[4];
        byte[] sBox = (byte[]) tables[0];
        char[] charArray = encrypted.toCharArray();
        try {
            for (int i = 0; i < charArray.length; i++) {
                // Block boundaries fall at every eighth character, so an 8-character string uses
                // one block and a 9-character string uses two.
                if ((i % 8) == 0) {
                    // Encrypt the key words to get the key stream for the next eight characters
                    int xord0 = keyOne ^ roundKeys[0];
                    int xord1 = keyTwo ^ roundKeys[1];
                    int xord2 = keyThree ^ roundKeys[2];
                    int xord3 = keyFour ^ roundKeys[3];
                    int round;
                    // round runs 4, 8 up to 36, covering roundKeys 4 to 39. On exit it holds 40,
                    // which the final substitution step below relies on.
                    for (round = 4; round < 40; round += 4) {
                        int next0 = t0[xord0 & 0xff] ^ t1[(xord1 >> 8) & 0xff] ^ t2[(xord2 >> 16) & 0xff]
                                ^ t3[xord3 >>> 24] ^ roundKeys[round];
                        int next1 = t0[xord1 & 0xff] ^ t1[(xord2 >> 8) & 0xff] ^ t2[(xord3 >> 16) & 0xff]
                                ^ t3[xord0 >>> 24] ^ roundKeys[round + 1];
                        int next2 = t0[xord2 & 0xff] ^ t1[(xord3 >> 8) & 0xff] ^ t2[(xord0 >> 16) & 0xff]
                                ^ t3[xord1 >>> 24] ^ roundKeys[round + 2];
                        int next3 = t0[xord3 & 0xff] ^ t1[(xord0 >> 8) & 0xff] ^ t2[(xord1 >> 16) & 0xff]
                                ^ t3[xord2 >>> 24] ^ roundKeys[round + 3];
                        xord0 = next0;
                        xord1 = next1;
                        xord2 = next2;
                        xord3 = next3;
                    }
                    // The final step swaps table lookups for single substitutions plus roundKeys
                    // 40 to 43. The four words it produces feed the next block.
                    keyOne = (sBox[xord0 & 0xff] & 0xff) ^ ((sBox[(xord1 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sBox[(xord2 >> 16) & 0xff] & 0xff) << 16) ^ (sBox[xord3 >>> 24] << 24)
                            ^ roundKeys[round];
                    keyTwo = (sBox[xord1 & 0xff] & 0xff) ^ ((sBox[(xord2 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sBox[(xord3 >> 16) & 0xff] & 0xff) << 16) ^ (sBox[xord0 >>> 24] << 24)
                            ^ roundKeys[round + 1];
                    keyThree = (sBox[xord2 & 0xff] & 0xff) ^ ((sBox[(xord3 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sBox[(xord0 >> 16) & 0xff] & 0xff) << 16) ^ (sBox[xord1 >>> 24] << 24)
                            ^ roundKeys[round + 2];
                    keyFour = (sBox[xord3 & 0xff] & 0xff) ^ ((sBox[(xord0 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sBox[(xord1 >> 16) & 0xff] & 0xff) << 16) ^ (sBox[xord2 >>> 24] << 24)
                            ^ roundKeys[round + 3];
                }
                // Slot i % 8 selects a key word and a half: even slots take bits 16 to 31 and odd
                // slots take bits 0 to 15, the latter by char narrowing. For example, i = 4 uses
                // the high half of keyThree.
                switch (i % 8) {
                    case 0:
                        charArray[i] ^= keyOne >> 16;
                        break;
                    case 1:
                        charArray[i] ^= keyOne;
                        break;
                    case 2:
                        charArray[i] ^= keyTwo >> 16;
                        break;
                    case 3:
                        charArray[i] ^= keyTwo;
                        break;
                    case 4:
                        charArray[i] ^= keyThree >> 16;
                        break;
                    case 5:
                        charArray[i] ^= keyThree;
                        break;
                    case 6:
                        charArray[i] ^= keyFour >> 16;
                        break;
                    case 7:
                        charArray[i] ^= keyFour;
                        break;
                }
            }
        } catch (Exception e) {
            // Decoding stops; the characters handled so far are kept
        }
        return new String(charArray);
    }

    /**
     * Shifting left by -distance is shifting left by 32 - distance, so this rotates right. With
     * distance 8, 0xAABBCCDD becomes 0xDDAABBCC.
     */
    private static final int rotateLeft(int i, int distance) {
        return (i << (-distance)) | (i >>> distance);
    }

    /**
     * Produces the same kinds of tables as StringDecoder.initTables and assigns them before
     * calling checkStack, which needs the array in place to write slot 7.
     */
    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        int tmp = 1;
        // Starting from 1, each step XORs the value with itself shifted left by one and with 283
        // when bit 7 overflows, so the sequence begins 1, 3, 5, 15.
        for (int i = 0; i < 256; i++) {
            powers[i] = tmp;
            tmp ^= (tmp << 1) ^ (tmp >>> 7) * 283;
        }
        // powers never fills index 0 in the loop below, which is why it is set here.
        sBox[0] = 0x63;
        try {
            for (int i = 0; i < 255; i++) {
                int value = powers[255 - i];
                // The copy into the upper byte turns the right shifts by 4 to 7 into rotations
                // within the low byte, and the byte cast discards everything else.
                value |= value << 8;
                sBox[powers[i]] = (byte) (value ^ ((value >> 4) ^ (value >> 5) ^ (value >> 6) ^ (value >> 7)) ^ 0x63);
            }
            for (int i = 0; i < 256; i++) {
                int value = sBox[i] & 0xff;
                int tmp2 = (value << 1) ^ (value >>> 7) * 283;
                tmp2 = tmp2 ^ ((value ^ tmp2) << 24 ^ value << 16 ^ value << 8);
                tmp2 &= -1;
                t0[i] = tmp2;
                // A shift of -8 on an int acts as 24, so t1, t2 and t3 hold t0 rotated left by 8,
                // 16 and 24 bits.
                t1[i] = tmp2 << 8 | tmp2 >>> -8;
                t2[i] = tmp2 << 16 | tmp2 >>> -16;
                t3[i] = (tmp2 >>> -24) | (tmp2 << 24);
            }
            tmp = 1;
            // Doubling with 283 folded in once bit 7 is carried: after 128 comes 0x1b, then 0x36.
            for (int i = 0; i < 30; i++) {
                rcon[i] = tmp;
                tmp = ((tmp >>> 7) * 283) ^ (tmp << 1);
            }
        } catch (Exception e) {
            // continue with the tables built so far
        }

        // 128-bit key
        byte[] keyBytes = new byte[16];
        try {
            keyBytes[0] = 0;
            keyBytes[1] = 0;
            keyBytes[2] = 0;
            keyBytes[3] = 0;
            keyBytes[4] = 0;
            keyBytes[5] = 0;
            keyBytes[6] = 0;
            keyBytes[7] = 0;
        } catch (Exception e) {
            // the second half is still set below
        } finally {
            keyBytes[8] = 0;
            keyBytes[9] = 0;
            keyBytes[10] = 0;
            keyBytes[11] = 0;
            keyBytes[12] = 0;
            keyBytes[13] = 0;
            keyBytes[14] = 0;
            keyBytes[15] = 0;
        }

        int[] roundKeys = new int[44];
        try {
            // Bytes are packed four at a time with the first byte lowest, making roundKeys 0 to 3.
            for (int i = 0; i < 16; i += 4) {
                roundKeys[i / 4] =
                        (keyBytes[i] & 0xff) |
                                ((keyBytes[i + 1] & 0xff) << 8) |
                                ((keyBytes[i + 2] & 0xff) << 16) |
                                (keyBytes[i + 3] << 24);
            }
        } catch (Exception e) {
            // go on with the key expansion
        }
        try {
            // roundKeys[i] = roundKeys[i - 4] XOR the previous word. When i is a multiple of four,
            // that previous word is rotated, substituted and XOR-ed with rcon first, using rcon[0]
            // at i = 4 through rcon[9] at i = 40.
            for (int i = 4; i < 44; i++) {
                tmp = roundKeys[i - 1];
                if ((i % 4) == 0) {
                    tmp = subWord(sBox, rotateLeft(tmp, 8)) ^ rcon[i / 4 - 1];
                }
                roundKeys[i] = roundKeys[i - 4] ^ tmp;
            }
        } catch (Exception e) {
            // keep the round keys expanded so far
        }

        // Slot 6 supplies the words mixed into the start state in decrypt, and slot 7 stays null
        // until checkStack fills it.
        tables = new Object[]{sBox, t0, t1, t2, t3, roundKeys, new int[]{}, null};
        checkStack();
    }

    /**
     * Finds the stack frame whose class and method names hash to the expected value.
     */
    private static final void checkStack() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int traceLength = stackTrace.length;
            // Scans from index 1 and records in tables[7] the first frame whose joined class and
            // method names hash to the value below. It differs from StringDecoder's value, so the
            // two classes can pick different frames.
            for (int i = 1; i < traceLength; i++) {
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    stringBuilder = stringBuilder.append(stackTrace[i].getClassName());
                    stringBuilder = stringBuilder.append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    tables[7] = 4;
                }
                if (stringBuilder.toString().hashCode() == -2077567598) {
                    tables[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            tables[7] = 3;
        }
    }
}
