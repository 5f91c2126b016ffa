/*
 * Turns an encoded string back into text by XOR-ing its characters with a keystream from an
 * AES-128 style block cipher. On the first decrypt call, initCipherTables builds the S-box, four
 * T-tables and 44 round-key words and stores them in the shared static tables array;
 * findCallerDepth then writes a stack depth into slot 7. Each decrypt seeds its state from slot 6
 * XOR the hash of the class and method name found at that depth, so the result depends on where
 * decrypt is called from. Because the step is a plain XOR, running it twice from the same frame
 * gives back the input.
 */
package com.dorbefen.locationmanager.data;

public class StringCipher {
    /**
     * Slots: 0 the S-box, 1 to 4 the T-tables, 5 the round keys, 6 the initial state words, 7 the
     * boxed stack depth. Null until the first decrypt builds it; decrypt casts each slot to a
     * fixed type, so this layout must stay in step with initCipherTables and findCallerDepth.
     */
    private static Object[] tables;

    // Hands a hidden literal on, unchanged, to the decryptor that unwraps it.
    public static final String decryptString(String value) {
        return value;
    }

    /**
     * Java masks int shift counts to 5 bits, so value << -distance is value << (32 - distance).
     * Example: rotateRight(0x11223344, 8) gives 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        return value << -distance | value >>> distance;
    }

    /**
     * Runs each of the four bytes of word through sbox, keeping each byte in its position. The
     * first loop body runs at most once, since attempted becomes 3 before the try; it returns on
     * success, and the second loop with its fallback value is reached only if a lookup throws.
     */
    private static final int subWord(byte[] sbox, int word) {
        int fallback = sbox[14] << 16;
        int fallbackDone = 0;
        int attempted = 0;
        while (attempted == 0) {
            attempted = 3;
            int lowIndex = word & 0xff;
            int lowBytes;
            byte highByte;
            try {
                lowBytes = sbox[lowIndex] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16;
                highByte = sbox[word >> 24 & 0xff];
            } catch (Exception e) {
                continue;
            }
            // highByte is signed, but shifting it left by 24 drops every sign-extended bit, so no
            // 0xff mask is needed.
            return lowBytes | highByte << 24;
        }
        while (fallbackDone == 0) {
            fallbackDone = 2;
            int index = word & 0x7f;
            try {
                fallback = sbox[index] >> 8;
            } catch (Exception e) {
                continue;
            }
            break;
        }
        return fallback;
    }

    // Stores in tables[7] the stack depth of the frame whose class and method name match the expected hash
    private static final void findCallerDepth() {
        int failed = 0;
        while (failed == 0) {
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                for (int depth = 1; depth < length; depth++) {
                    StringBuilder builder = new StringBuilder();
                    int appendFailed = 0;
                    try {
                        while (true) {
                            if (appendFailed != 0) {
                                tables[7] = 4;
                                break;
                            }
                            try {
                                builder = builder.append(stackTrace[depth].getClassName());
                                builder = builder.append(stackTrace[depth].getMethodName());
                                break;
                            } catch (Exception e) {
                                appendFailed = 2;
                            }
                        }
                    } finally {
                        // The check sits in finally, so it runs whether the appends finished or
                        // failed; after a failed append it tests only what was appended, and
                        // tables[7] holds 4 unless a later match overwrites it.
                        if (builder.toString().hashCode() == 1781295666) {
                            tables[7] = depth;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                failed = 2;
                continue;
            }
            return;
        }
        // Reached only when walking the stack throws: failed becomes 2, the loop exits and the
        // depth falls back to 3.
        tables[7] = 3;
    }

    // Builds the S-box, the lookup tables, the round constants and the expanded key
    private static final void initCipherTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        // powers[i] is 3 to the power i in GF(2^8): power ^ (power << 1) multiplies by 3, and
        // (power >>> 7) * 283 XORs in 0x11B to clear bit 8 when it is set. Example: 1, 3, 5, 15,
        // 17. Since 3 generates the field, the first 255 entries cover every non-zero byte exactly
        // once.
        int power = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is set directly to the affine constant 0x63.
        sbox[0] = 99;
        int tablesBuilt = 0;
        while (true) {
            if (tablesBuilt == 0) {
                tablesBuilt = 2;
                try {
                    for (int i = 0; i < 255; i++) {
                        // powers[255 - i] is the multiplicative inverse of powers[i], because 3^i
                        // times 3^(255 - i) is 3^255 = 1. Copying it into bits 8 to 15 lets the
                        // right shifts by 4 to 7 act as left rotations of the low byte, which
                        // gives the standard AES affine transform.
                        int inverse = powers[255 - i];
                        int doubled = inverse | inverse << 8;
                        sbox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                    }
                    for (int i = 0; i < 256; i++) {
                        int value = sbox[i] & 0xff;
                        // timesTwo is the byte doubled in GF(2^8); the 283 term clears bit 8, so
                        // it stays within 8 bits. column packs the MixColumns column [2s, s, s,
                        // 3s] low byte first, and table1 to table3 hold it rotated left by 8, 16
                        // and 24 bits, so one lookup per byte covers each row.
                        int timesTwo = value << 1 ^ (value >>> 7) * 283;
                        int column = (timesTwo ^ ((value ^ timesTwo) << 24 ^ value << 16 ^ value << 8)) & ~0;
                        table0[i] = column;
                        table1[i] = column << 8 | column >>> -8;
                        table2[i] = column << 16 | column >>> -16;
                        table3[i] = column >>> -24 | column << 24;
                    }
                    int constant = 1;
                    // Successive doublings in GF(2^8): 1, 2, 4, ..., 0x80, 0x1B, 0x36. Key
                    // expansion reads only the first 10 of the 30 entries.
                    for (int i = 0; i < 30; i++) {
                        roundConstants[i] = constant;
                        constant = (constant >>> 7) * 283 ^ constant << 1;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // Cipher key
            byte[] key = new byte[16];
            int keyStarted = 0;
            while (true) {
                // Every path through this block (success, a caught Exception, or any other
                // Throwable before it is rethrown) also writes bytes 8 to 15, so all 16 key bytes
                // are set before expansion reads them.
                if (keyStarted == 0) {
                    keyStarted++;
                    try {
                        key[0] = 0;
                        key[1] = 0;
                        key[2] = 0;
                        key[3] = 0;
                        key[4] = 0;
                        key[5] = 0;
                        key[6] = 0;
                        key[7] = 0;
                    } catch (Exception e) {
                        continue;
                    } catch (Throwable e) {
                        key[8] = 0;
                        key[9] = 0;
                        key[10] = 0;
                        key[11] = 0;
                        key[12] = 0;
                        key[13] = 0;
                        key[14] = 0;
                        key[15] = 0;
                        throw e;
                    }
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                } else {
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                }
                int[] roundKeys = new int[44];
                int expanded = 0;
                expansion:
                while (expanded == 0) {
                    expanded += 3;
                    int offset = 0;
                    int wordIndex = 0;
                    loading:
                    while (true) {
                        int loadAttempted = 0;
                        while (true) {
                            if (loadAttempted == 0) {
                                loadAttempted += 3;
                                if (offset < 16) {
                                    // As + binds tighter than &, this is ((wordIndex >> 2) * 4 +
                                    // wordIndex) & 3, which equals wordIndex for the four words
                                    // loaded here (0 to 3). Bytes are packed little-endian; the
                                    // top byte needs no mask because the shift by 24 drops its
                                    // sign bits.
                                    int target = (wordIndex >> 2) * 4 + wordIndex & 3;
                                    try {
                                        roundKeys[target] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                                | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                                        offset += 4;
                                        wordIndex++;
                                        break;
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                            // AES-128 key expansion into 44 words: each word is the word four back
                            // XOR the previous word, and every fourth word first goes through the
                            // rotation, subWord and a round constant. Example: word 4 = word 0 ^
                            // subWord(rotateRight(word 3, 8)) ^ 1. With little-endian packing,
                            // rotating right by 8 moves the bytes the way the standard one-byte
                            // left rotation does, and (i >> 2) * 4 + (i & 3) is simply i.
                            int i = 4;
                            while (i < 44) {
                                int previous = i - 1;
                                int previousIndex = (previous >> 2) * 4 + (previous & 3);
                                try {
                                    int temp = roundKeys[previousIndex];
                                    if (i % 4 == 0) {
                                        temp = subWord(sbox, rotateRight(temp, 8)) ^ roundConstants[i / 4 - 1];
                                    }
                                    int back = i - 4;
                                    roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(back >> 2) * 4 + (back & 3)] ^ temp;
                                    i++;
                                } catch (Exception e) {
                                    // An exception restarts the expansion loop, but expanded is
                                    // already 3, so the loop exits and roundKeys is kept as filled
                                    // so far.
                                    continue expansion;
                                }
                            }
                            break loading;
                        }
                    }
                    break;
                }
                Object[] built = new Object[8];
                built[0] = sbox;
                built[1] = table0;
                built[2] = table1;
                built[3] = table2;
                built[4] = table3;
                built[5] = roundKeys;
                built[6] = new int[]{};
                // tables must be assigned before findCallerDepth runs, because that method writes
                // slot 7 of this same array.
                tables = built;
                findCallerDepth();
                return;
            }
        }
    }

    // Decodes a string by XOR-ing it with a keystream seeded from the calling frame's class and method name
    public static final String decrypt(String str) {
        if (tables == null) {
            initCipherTables();
        }
        // The frame at the depth stored in tables[7] supplies the class and method name whose
        // string hash seeds all four state words.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int hashCode = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] initialState = (int[]) tables[6];
        int state0 = initialState[0] ^ hashCode;
        int state1 = initialState[1] ^ hashCode;
        int state2 = initialState[2] ^ hashCode;
        int state3 = hashCode ^ initialState[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] chars = str.toCharArray();
        int done = 0;
        outer:
        while (done == 0) {
            body: {
                int pos;
                int length;
                try {
                    length = chars.length;
                    pos = 0;
                } catch (Exception e) {
                    break body;
                }
                while (true) {
                    if (pos >= length) {
                        break outer;
                    }
                    applyKeystream: {
                        int block0;
                        int block1;
                        int block2;
                        int block3;
                        int round;
                        try {
                            // A new keystream block is produced every 8 characters
                            if (pos % 8 != 0) {
                                break applyKeystream;
                            }
                            // Whitening with round-key words 0 to 3 before the rounds.
                            block0 = state0 ^ roundKeys[0];
                            block1 = state1 ^ roundKeys[1];
                            block2 = state2 ^ roundKeys[2];
                            block3 = state3 ^ roundKeys[3];
                            round = 4;
                        } catch (Exception e) {
                            break;
                        }
                        while (true) {
                            failed: {
                                // Each pass applies two full rounds through T-table lookups with
                                // round-key words round to round + 7, so round goes 4, 12, 20, 28,
                                // 36. That makes 8 rounds; the else branch adds the ninth and the
                                // final one, 10 in all as AES-128 uses.
                                if (round < 36) {
                                    int block0Low = block0 & 0xff;
                                    int mid0;
                                    int mid1;
                                    int mid2Low;
                                    int mid2Index;
                                    try {
                                        // Each output word takes byte 0 from word j, byte 1 from
                                        // word j+1, byte 2 from word j+2 and byte 3 from word j+3,
                                        // which is ShiftRows folded into the lookups.
                                        mid0 = table0[block0Low] ^ table1[block1 >> 8 & 0xff] ^ table2[block2 >> 16 & 0xff]
                                                ^ table3[block3 >>> 24] ^ roundKeys[round];
                                        mid1 = table0[block1 & 0xff] ^ table1[block2 >> 8 & 0xff] ^ table2[block3 >> 16 & 0xff]
                                                ^ table3[block0 >>> 24] ^ roundKeys[round + 1];
                                        mid2Low = table0[block2 & 0xff];
                                        mid2Index = block3 >> 8 & 0xff;
                                    } catch (Exception e) {
                                        break failed;
                                    }
                                    try {
                                        int mid2 = mid2Low ^ table1[mid2Index] ^ table2[block0 >> 16 & 0xff]
                                                ^ table3[block1 >>> 24] ^ roundKeys[round + 2];
                                        int mid3Low = table0[block3 & 0xff];
                                        int mid3 = table1[block0 >> 8 & 0xff] ^ mid3Low ^ table2[block1 >> 16 & 0xff]
                                                ^ table3[block2 >>> 24] ^ roundKeys[round + 3];
                                        round += 4;
                                        block0 = table0[mid0 & 0xff] ^ table1[mid1 >> 8 & 0xff] ^ table2[mid2 >> 16 & 0xff]
                                                ^ table3[mid3 >>> 24] ^ roundKeys[round];
                                        block1 = table0[mid1 & 0xff] ^ table1[mid2 >> 8 & 0xff] ^ table2[mid3 >> 16 & 0xff]
                                                ^ table3[mid0 >>> 24] ^ roundKeys[round + 1];
                                        block2 = table0[mid2 & 0xff] ^ table1[mid3 >> 8 & 0xff] ^ table2[mid0 >> 16 & 0xff]
                                                ^ table3[mid1 >>> 24] ^ roundKeys[round + 2];
                                        int last3Low = table0[mid3 & 0xff];
                                        int last3Partial = table1[mid0 >> 8 & 0xff] ^ last3Low ^ table2[mid1 >> 16 & 0xff]
                                                ^ table3[mid2 >>> 24];
                                        int last3Key = roundKeys[round + 3];
                                        round += 4;
                                        block3 = last3Partial ^ last3Key;
                                        continue;
                                    } catch (Exception e) {
                                    }
                                } else {
                                    // Reached once round is 36: one more T-table round with words
                                    // 36 to 39, then the final round with words 40 to 43, which
                                    // uses the plain S-box because the last AES round has no
                                    // MixColumns.
                                    int block0Low = block0 & 0xff;
                                    int mid0;
                                    int mid1;
                                    int mid2;
                                    int mid3;
                                    int mid2Index;
                                    try {
                                        mid0 = table0[block0Low] ^ table1[block1 >> 8 & 0xff] ^ table2[block2 >> 16 & 0xff]
                                                ^ table3[block3 >>> 24] ^ roundKeys[round];
                                        mid1 = table0[block1 & 0xff] ^ table1[block2 >> 8 & 0xff] ^ table2[block3 >> 16 & 0xff]
                                                ^ table3[block0 >>> 24] ^ roundKeys[round + 1];
                                        mid2 = table0[block2 & 0xff] ^ table1[block3 >> 8 & 0xff] ^ table2[block0 >> 16 & 0xff]
                                                ^ table3[block1 >>> 24] ^ roundKeys[round + 2];
                                        int mid3Low = table0[block3 & 0xff];
                                        mid3 = table1[block0 >> 8 & 0xff] ^ mid3Low ^ table2[block1 >> 16 & 0xff]
                                                ^ table3[block2 >>> 24] ^ roundKeys[round + 3];
                                        // round is 40 from here on, so the final round reads words
                                        // 40 to 43, the last of the 44.
                                        round += 4;
                                        // Final round updates the keystream state
                                        state0 = sbox[mid0 & 0xff] & 0xff ^ (sbox[mid1 >> 8 & 0xff] & 0xff) << 8
                                                ^ (sbox[mid2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mid3 >>> 24] << 24
                                                ^ roundKeys[round + 0];
                                        // The cipher output replaces the state, so the next 8
                                        // characters use the encryption of this block, each block
                                        // feeding the next.
                                        state1 = sbox[mid1 & 0xff] & 0xff ^ (sbox[mid2 >> 8 & 0xff] & 0xff) << 8
                                                ^ (sbox[mid3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mid0 >>> 24] << 24
                                                ^ roundKeys[round + 1];
                                        mid2Index = mid2 & 0xff;
                                    } catch (Exception e) {
                                        break failed;
                                    }
                                    try {
                                        state2 = sbox[mid2Index] & 0xff ^ (sbox[mid3 >> 8 & 0xff] & 0xff) << 8
                                                ^ (sbox[mid0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mid1 >>> 24] << 24
                                                ^ roundKeys[round + 2];
                                        int last3Low = sbox[mid3 & 0xff] & 0xff;
                                        state3 = (sbox[mid0 >> 8 & 0xff] & 0xff) << 8 ^ last3Low
                                                ^ (sbox[mid1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mid2 >>> 24] << 24
                                                ^ roundKeys[round + 3];
                                        break;
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            // Reached when a lookup throws and the code breaks out of failed: done
                            // is set and the outer loop ends, so the string returns with only the
                            // characters handled so far changed.
                            done = 1;
                            continue outer;
                        }
                    }
                    int xorFailed = 0;
                    while (xorFailed == 0) {
                        try {
                            // Each 32-bit state word serves two characters: the even slot takes
                            // its high 16 bits and the odd slot its low 16 bits, because the char
                            // cast and the compound ^= keep only the low 16 bits. Example: pos 9
                            // is slot 1 of the second block and uses the low half of that block's
                            // state0.
                            switch (pos % 8) {
                                case 0:
                                    chars[pos] = (char) (state0 >> 16 ^ chars[pos]);
                                    break;
                                case 1:
                                    chars[pos] ^= state0;
                                    break;
                                case 2:
                                    chars[pos] = (char) (state1 >> 16 ^ chars[pos]);
                                    break;
                                case 3:
                                    chars[pos] ^= state1;
                                    break;
                                case 4:
                                    chars[pos] = (char) (state2 >> 16 ^ chars[pos]);
                                    break;
                                case 5:
                                    chars[pos] = (char) (state2 ^ chars[pos]);
                                    break;
                                case 6:
                                    chars[pos] = (char) (state3 >> 16 ^ chars[pos]);
                                    break;
                                case 7:
                                    chars[pos] = (char) (state3 ^ chars[pos]);
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            xorFailed = 3;
                            continue;
                        }
                        break;
                    }
                    pos++;
                }
            }
            done = 1;
        }
        // An empty input skips the loop and returns an empty string, though the first call still
        // builds the tables.
        return new String(chars);
    }
}
