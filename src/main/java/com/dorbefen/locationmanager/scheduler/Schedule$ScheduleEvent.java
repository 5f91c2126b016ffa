/*
 * Turns an encoded string back into text by XOR-ing its characters with a key stream made from
 * AES-128 rounds, applied in output-feedback fashion. On first use, decrypt calls initTables,
 * which computes the S-box, four T-tables and the expanded round keys into the shared static array
 * tables. It then calls checkCallerHash to store a stack-frame index in slot 7. decrypt seeds a
 * four-word block from slot 6 mixed with the hash of that frame's class and method name,
 * re-encrypts the block every eight characters, and XORs each character with one 16-bit half of a
 * block word. Because the step is a plain XOR, the same key stream applied twice gives back the
 * input.
 */
package com.dorbefen.locationmanager.scheduler;

/**
 * Decodes the obfuscated string constants of this package.
 */
public class Schedule$ScheduleEvent {
    /**
     * Shared state built once by initTables and null until then: slot 0 is the S-box, slots 1 to 4
     * the rotated T-tables, slot 5 the 44 expanded key words, slot 6 the seed words and slot 7 the
     * boxed frame index from checkCallerHash.
     */
    private static Object tables[];

    // Builds the S-box, the round tables and the expanded key.
    private static final void initTables() {
        // pow[i] will hold 3 to the power i in GF(2^8); each step XORs value with 2·value, where
        // 2·value is a left shift with 283 XORed back in when bit 7 was set, so it stays below
        // 256. Example: 1, 3, 5, 15, 17.
        int[] pow = new int[256];
        byte[] sBox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        int value = 1;
        for (int i = 0; i < 256; i++) {
            pow[i] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its entry is set directly to the affine constant
        // 0x63.
        sBox[0] = 99;
        int tableState = 0;
        while (true) {
            if (tableState == 0) {
                tableState = 2;
                try {
                    // pow[255 - i] is the inverse of pow[i] because 3 to the 255 is 1. Copying the
                    // byte into bits 8 to 15 lets the right shifts by 4 to 7 act as left rotations
                    // by 4 down to 1, which gives the AES affine transform of that inverse.
                    for (int i = 0; i < 255; i++) {
                        int power = pow[255 - i];
                        int doubled = power | power << 8;
                        sBox[pow[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                    }
                    // For s = sBox[i], each column packs 2s in the low byte, s in bytes 1 and 2,
                    // and 3s in the top byte, which are the MixColumns factors. The other three
                    // tables hold the same word rotated left by 8, 16 and 24 bits, so a round
                    // needs one lookup per byte.
                    for (int i = 0; i < 256; i++) {
                        int substituted = sBox[i] & 0xff;
                        int doubledByte = substituted << 1 ^ (substituted >>> 7) * 283;
                        int column = (doubledByte ^ ((substituted ^ doubledByte) << 24 ^ substituted << 16 ^ substituted << 8)) & ~0;
                        table0[i] = column;
                        table1[i] = column << 8 | column >>> -8;
                        table2[i] = column << 16 | column >>> -16;
                        table3[i] = column >>> -24 | column << 24;
                    }
                    // rcon holds successive powers of 2 in GF(2^8): 1, 2, 4, ..., 128, then 27.
                    // The key expansion reads only entries 0 to 9.
                    int roundConstant = 1;
                    for (int i = 0; i < 30; i++) {
                        rcon[i] = roundConstant;
                        roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // The 16 key bytes are written as two halves of eight; on either branch, both halves
            // are set before the expansion reads them.
            byte[] keyBytes = new byte[16];
            int keyState = 0;
            while (true) {
                if (keyState == 0) {
                    keyState++;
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
                        continue;
                    } catch (Throwable t) {
                        keyBytes[8] = 0;
                        keyBytes[9] = 0;
                        keyBytes[10] = 0;
                        keyBytes[11] = 0;
                        keyBytes[12] = 0;
                        keyBytes[13] = 0;
                        keyBytes[14] = 0;
                        keyBytes[15] = 0;
                        throw t;
                    }
                    keyBytes[8] = 0;
                    keyBytes[9] = 0;
                    keyBytes[10] = 0;
                    keyBytes[11] = 0;
                    keyBytes[12] = 0;
                    keyBytes[13] = 0;
                    keyBytes[14] = 0;
                    keyBytes[15] = 0;
                } else {
                    keyBytes[8] = 0;
                    keyBytes[9] = 0;
                    keyBytes[10] = 0;
                    keyBytes[11] = 0;
                    keyBytes[12] = 0;
                    keyBytes[13] = 0;
                    keyBytes[14] = 0;
                    keyBytes[15] = 0;
                }
                // AES-128 uses 44 round-key words: four for the initial key addition and four for
                // each of the ten rounds.
                int[] key = new int[44];
                int expandState = 0;
                expand: while (expandState == 0) {
                    expandState += 3;
                    int offset = 0;
                    int word = 0;
                    load: while (true) {
                        int loadState = 0;
                        while (true) {
                            if (loadState == 0) {
                                loadState += 3;
                                if (offset < 16) {
                                    // Because + binds tighter than &, this is ((word >> 2) * 4 +
                                    // word) & 3, which equals word for the four words loaded here.
                                    // Bytes are packed little-endian, and the top byte needs no
                                    // mask because the shift by 24 discards its sign bits.
                                    int index = (word >> 2) * 4 + word & 3;
                                    try {
                                        key[index] = keyBytes[offset] & 0xff | (keyBytes[offset + 1] & 0xff) << 8
                                                | (keyBytes[offset + 2] & 0xff) << 16 | keyBytes[offset + 3] << 24;
                                        offset += 4;
                                        word++;
                                        break;
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                            // Word n is word n - 4 XOR word n - 1. At every fourth word, the
                            // previous word is first rotated, passed through the S-box and XORed
                            // with rcon[n / 4 - 1]; for n = 4 that is rcon[0] = 1.
                            int n = 4;
                            while (n < 44) {
                                int previous = n - 1;
                                int previousIndex = (previous >> 2) * 4 + (previous & 3);
                                try {
                                    int temp = key[previousIndex];
                                    if (n % 4 == 0) {
                                        // rotate(temp, 8) turns the word right by 8 bits, which
                                        // under little-endian packing moves byte 0 to the top, the
                                        // RotWord step.
                                        temp = compare(sBox, rotate(temp, 8)) ^ rcon[n / 4 - 1];
                                    }
                                    int back = n - 4;
                                    key[(n >> 2) * 4 + (n & 3)] = key[(back >> 2) * 4 + (back & 3)] ^ temp;
                                    n++;
                                } catch (Exception e) {
                                    continue expand;
                                }
                            }
                            break load;
                        }
                    }
                    break;
                }
                // Slot 7 is left empty here. checkCallerHash fills it and has to run after tables
                // is assigned, because it writes into this array.
                Object _tmp3[] = new Object[8];
                _tmp3[0] = sBox;
                _tmp3[1] = table0;
                _tmp3[2] = table1;
                _tmp3[3] = table2;
                _tmp3[4] = table3;
                _tmp3[5] = key;
                _tmp3[6] = new int[] {};
                tables = _tmp3;
                checkCallerHash();
                return;
            }
        }
    }

    /**
     * Rotates right by distance bits; Java masks int shift counts to five bits, so a shift by
     * -distance is a left shift by 32 - distance. Example: rotate(0x11223344, 8) gives 0x44112233.
     */
    private static final int rotate(int value, int distance) {
        return value << -distance | value >>> distance;
    }

    // Stores the index of the stack frame whose class and method name match the expected hash.
    private static final void checkCallerHash() {
        int tmp = 0;
        while (tmp == 0) {
            try {
                StackTraceElement stack[] = Thread.currentThread().getStackTrace();
                int len = stack.length;
                // Frame 0 is getStackTrace itself, so the scan starts at 1. The first frame whose
                // class name plus method name hashes to the constant has its index stored in slot
                // 7.
                for (int i = 1; i < len; i++) {
                    StringBuilder sb = new StringBuilder();
                    int appendState = 0;
                    try {
                        while (true) {
                            if (appendState != 0) {
                                // If appending the names fails, slot 7 is first set to 4. The hash
                                // check in finally still runs afterwards and may overwrite it.
                                tables[7] = 4;
                                break;
                            }
                            try {
                                sb = sb.append(stack[i].getClassName());
                                sb = sb.append(stack[i].getMethodName());
                                break;
                            } catch (Exception e) {
                                appendState = 2;
                            }
                        }
                    } finally {
                        if (sb.toString().hashCode() == 1666441184) {
                            tables[7] = i;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                tmp = 2;
                continue;
            }
            // When no frame matches, slot 7 is left unset.
            return;
        }
        // Reached only when the stack walk throws, in which case slot 7 becomes 3.
        tables[7] = 3;
    }

    // Substitutes every byte of the word through the S-box.
    private static final int compare(byte sBox[], int word) {
        int fallback = sBox[14] << 16;
        int fallbackState = 0;
        int state = 0;
        while (state == 0) {
            state = 3;
            int low = word & 0xff;
            int substituted;
            byte high;
            try {
                substituted = sBox[low] & 0xff | (sBox[word >> 8 & 0xff] & 0xff) << 8 | (sBox[word >> 16 & 0xff] & 0xff) << 16;
                high = sBox[word >> 24 & 0xff];
            } catch (Exception e) {
                continue;
            }
            // The top byte needs no mask, because shifting the signed S-box value left by 24 drops
            // its sign-extension bits.
            return substituted | high << 24;
        }
        // This loop runs only if a lookup above threw. It then returns sBox[word & 0x7f] shifted
        // right by 8 instead of a substitution.
        while (fallbackState == 0) {
            fallbackState = 2;
            int index = word & 0x7f;
            try {
                fallback = sBox[index] >> 8;
            } catch (Exception e) {
                continue;
            }
            break;
        }
        return fallback;
    }

    /**
     * Works character by character on a copy of the input and returns a new string; the first call
     * builds the shared tables.
     */
    static final String decrypt(String encrypted) {
        if (tables == null) {
            initTables();
        }
        // The key stream is mixed with the class and method name of a stack frame.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // The index from slot 7 is applied to this method's own stack, so the key stream depends
        // on the call chain at the time of the call.
        int frameHash = (stack[((Integer) tables[7]).intValue()].getClassName()
                + stack[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int key[] = (int[]) tables[6];
        // The block starts as the four words of slot 6, each XORed with the frame hash.
        int s0 = key[0] ^ frameHash;
        int s1 = key[1] ^ frameHash;
        int s2 = key[2] ^ frameHash;
        int s3 = frameHash ^ key[3];
        int keys[] = (int[]) tables[5];
        int table1[] = (int[]) tables[1];
        int table2[] = (int[]) tables[2];
        int table3[] = (int[]) tables[3];
        int table4[] = (int[]) tables[4];
        byte sBox[] = (byte[]) tables[0];
        char[] msg = encrypted.toCharArray();
        int state = 0;
        outer: while (state == 0) {
            body: {
                int i;
                int len;
                try {
                    len = msg.length;
                    i = 0;
                } catch (Exception e) {
                    break body;
                }
                while (true) {
                    // An empty string leaves the loop at once and comes back unchanged.
                    if (i >= len) {
                        break outer;
                    }
                    // Every eighth character the block state is encrypted again.
                    refresh: {
                        int t0;
                        int t1;
                        int t2;
                        int t3;
                        int round;
                        try {
                            if (i % 8 != 0) {
                                break refresh;
                            }
                            // This is the initial key addition with round key 0; round then points
                            // at the first word of round key 1.
                            t0 = s0 ^ keys[0];
                            t1 = s1 ^ keys[1];
                            t2 = s2 ^ keys[2];
                            t3 = s3 ^ keys[3];
                            round = 4;
                        } catch (Exception e) {
                            break;
                        }
                        while (true) {
                            failed: {
                                // Each pass does two full rounds. The T-table lookups take byte 0
                                // of one word, byte 1 of the next, and so on, which performs
                                // ShiftRows, and each round adds keys[round] to keys[round + 3].
                                // Starting from 4, the passes use round keys 1 to 8 and stop with
                                // round = 36.
                                if (round < 36) {
                                    int index = t0 & 0xff;
                                    int u0;
                                    int u1;
                                    int partial;
                                    int partialIndex;
                                    try {
                                        u0 = table1[index] ^ table2[t1 >> 8 & 0xff] ^ table3[t2 >> 16 & 0xff] ^ table4[t3 >>> 24]
                                                ^ keys[round];
                                        u1 = table1[t1 & 0xff] ^ table2[t2 >> 8 & 0xff] ^ table3[t3 >> 16 & 0xff]
                                                ^ table4[t0 >>> 24] ^ keys[round + 1];
                                        partial = table1[t2 & 0xff];
                                        partialIndex = t3 >> 8 & 0xff;
                                    } catch (Exception e) {
                                        break failed;
                                    }
                                    try {
                                        int u2 = partial ^ table2[partialIndex] ^ table3[t0 >> 16 & 0xff] ^ table4[t1 >>> 24]
                                                ^ keys[round + 2];
                                        int low = table1[t3 & 0xff];
                                        int u3 = table2[t0 >> 8 & 0xff] ^ low ^ table3[t1 >> 16 & 0xff] ^ table4[t2 >>> 24]
                                                ^ keys[round + 3];
                                        round += 4;
                                        // round has already advanced by 4, so this second round
                                        // uses the next round key.
                                        t0 = table1[u0 & 0xff] ^ table2[u1 >> 8 & 0xff] ^ table3[u2 >> 16 & 0xff]
                                                ^ table4[u3 >>> 24] ^ keys[round];
                                        t1 = table1[u1 & 0xff] ^ table2[u2 >> 8 & 0xff] ^ table3[u3 >> 16 & 0xff]
                                                ^ table4[u0 >>> 24] ^ keys[round + 1];
                                        t2 = table1[u2 & 0xff] ^ table2[u3 >> 8 & 0xff] ^ table3[u0 >> 16 & 0xff]
                                                ^ table4[u1 >>> 24] ^ keys[round + 2];
                                        int low3 = table1[u3 & 0xff];
                                        int mixed = table2[u0 >> 8 & 0xff] ^ low3 ^ table3[u1 >> 16 & 0xff]
                                                ^ table4[u2 >>> 24];
                                        int roundKey = keys[round + 3];
                                        round += 4;
                                        t3 = mixed ^ roundKey;
                                        continue;
                                    } catch (Exception e) {
                                    }
                                } else {
                                    // Round key 9 goes through the T-tables once more. The final
                                    // round then uses the plain S-box without MixColumns and
                                    // keys[40] to keys[43], and writes the new block into s0 to
                                    // s3.
                                    int index = t0 & 0xff;
                                    int u0;
                                    int u1;
                                    int u2;
                                    int u3;
                                    int index2;
                                    try {
                                        u0 = table1[index] ^ table2[t1 >> 8 & 0xff] ^ table3[t2 >> 16 & 0xff] ^ table4[t3 >>> 24]
                                                ^ keys[round];
                                        u1 = table1[t1 & 0xff] ^ table2[t2 >> 8 & 0xff] ^ table3[t3 >> 16 & 0xff]
                                                ^ table4[t0 >>> 24] ^ keys[round + 1];
                                        u2 = table1[t2 & 0xff] ^ table2[t3 >> 8 & 0xff] ^ table3[t0 >> 16 & 0xff]
                                                ^ table4[t1 >>> 24] ^ keys[round + 2];
                                        int low = table1[t3 & 0xff];
                                        u3 = table2[t0 >> 8 & 0xff] ^ low ^ table3[t1 >> 16 & 0xff] ^ table4[t2 >>> 24]
                                                ^ keys[round + 3];
                                        round += 4;
                                        s0 = sBox[u0 & 0xff] & 0xff ^ (sBox[u1 >> 8 & 0xff] & 0xff) << 8
                                                ^ (sBox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u3 >>> 24] << 24
                                                ^ keys[round + 0];
                                        s1 = sBox[u1 & 0xff] & 0xff ^ (sBox[u2 >> 8 & 0xff] & 0xff) << 8
                                                ^ (sBox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u0 >>> 24] << 24
                                                ^ keys[round + 1];
                                        index2 = u2 & 0xff;
                                    } catch (Exception e) {
                                        break failed;
                                    }
                                    try {
                                        s2 = sBox[index2] & 0xff ^ (sBox[u3 >> 8 & 0xff] & 0xff) << 8
                                                ^ (sBox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u1 >>> 24] << 24
                                                ^ keys[round + 2];
                                        int lowByte = sBox[u3 & 0xff] & 0xff;
                                        s3 = (sBox[u0 >> 8 & 0xff] & 0xff) << 8 ^ lowByte
                                                ^ (sBox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u2 >>> 24] << 24
                                                ^ keys[round + 3];
                                        break;
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            // Reached only if a lookup threw; the outer loop then ends and the
                            // characters transformed so far are returned.
                            state = 1;
                            continue outer;
                        }
                    }
                    int xorState = 0;
                    while (xorState == 0) {
                        try {
                            // Each block word serves two characters: its high 16 bits at even
                            // positions and its low 16 bits at odd ones, with the char cast or
                            // compound assignment keeping 16 bits. Example: s0 = 0x12345678 XORs
                            // 0x1234 into character 0 and 0x5678 into character 1.
                            switch (i % 8) {
                                case 0:
                                    msg[i] = (char) (s0 >> 16 ^ msg[i]);
                                    break;
                                case 1:
                                    msg[i] ^= s0;
                                    break;
                                case 2:
                                    msg[i] = (char) (s1 >> 16 ^ msg[i]);
                                    break;
                                case 3:
                                    msg[i] ^= s1;
                                    break;
                                case 4:
                                    msg[i] = (char) (s2 >> 16 ^ msg[i]);
                                    break;
                                case 5:
                                    msg[i] = (char) (s2 ^ msg[i]);
                                    break;
                                case 6:
                                    msg[i] = (char) (s3 >> 16 ^ msg[i]);
                                    break;
                                case 7:
                                    msg[i] = (char) (s3 ^ msg[i]);
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            xorState = 3;
                            continue;
                        }
                        break;
                    }
                    i++;
                }
            }
            state = 1;
        }
        return new String(msg);
    }
}
