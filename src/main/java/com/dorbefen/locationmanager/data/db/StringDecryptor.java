/*
 * Turns an encoded string into text by XOR-ing each character with a key stream made by a block
 * cipher whose tables are built on first use. initTables builds an S-box, four round lookup
 * tables, round constants and an expanded round key, stores them in the static tables array, then
 * calls findCallerIndex to record which stack frame to read. decrypt hashes that frame's class and
 * method name into the starting block, so the same input yields different output depending on the
 * call site. The shared tables are built lazily and without synchronization.
 */
package com.dorbefen.locationmanager.data.db;

public class StringDecryptor {
    /** S-box, round tables, expanded key, initial block and caller frame index. */
    private static Object[] tables;

    /**
     * Applies the S-box to each byte of a word.
     * @param   substTable substitution table
     * @param   word the word to be substituted
     * @return substituted word
     */
    private static final int subWord(byte[] substTable, int word) {
        // Holds the value returned when both lookups below fail.
        int dword = substTable[14] << 16;
        try {
            // The index masks keep every lookup in 0..255, so with a 256-byte table this path
            // returns. The top byte needs no 0xff mask because shifting left by 24 drops the
            // sign-extended bits.
            return (substTable[word & 0xff] & 0xff)
                    | ((substTable[(word >> 8) & 0xff] & 0xff) << 8)
                    | ((substTable[(word >> 16) & 0xff] & 0xff) << 16)
                    | (substTable[(word >> 24) & 0xff] << 24);
        } catch (Exception e) {
            // falls back to the masked lookup below
        }
        try {
            // Reached only if the first lookup threw, for example on a table shorter than 256
            // bytes.
            dword = substTable[word & 0x7f] >> 8;
        } catch (Exception e) {
            // keeps the previous value
        }
        return dword;
    }

    /**
     * Builds the S-box, the round tables and the expanded key.
     */
    private static final void initTables()
    {
        int[] Logtable = new int[256];
        byte[] subst =   new byte[256];
        int[] T0 = new int[256];
        int[] T1 = new int[256];
        int[] T2 = new int[256];
        int[] T3 = new int[256];
        int[] rcon = new int[30];
        int d, f, x, y, z;

        // 0) Obtain exponent table.
        for (x = 0, f = 1; x < 256; x++) {
            // Fills Logtable[x] with 3 to the power x in GF(2^8): f ^ (f << 1) multiplies by 3,
            // and XOR with 0x11b reduces when bit 7 was set. The sequence starts 1, 3, 5, 15, 17.
            Logtable[x] = f;
            d = f << 1;
            f ^= d ^ ((f >>> 7) * 0x11b);
        }

        // 1) Obtain the S-box.
        subst[0] = 0x63;
        try {
            for (d = 0; d < 255; d++) {
                // 3^(255-d) is the inverse of 3^d, so each nonzero byte gets its inverse; zero has
                // none, which is why subst[0] is set directly above.
                x = Logtable[255 - d];
                // Copying the byte into bits 8 to 15 makes the right shifts that follow act as
                // rotations of the low byte.
                x |= x << 8;
                // Byte substituted:
                y = x ^ (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7) ^ 0x63;

                // The cast keeps only the low byte of y.
                subst[Logtable[d]] = (byte) y;
            }

            // 2) Round tables.
            for (d = 0; d < 256; d++) {
                y = subst[d] & 0xff;
                f = y << 1;
                // f becomes y times 2 in the field, so f ^ y is y times 3.
                f ^= (y >>> 7) * 0x11b;

                // Packs y*2, y, y and y*3 into bytes 0 to 3. T1 to T3 are the same word rotated by
                // 8, 16 and 24 bits, one table per byte position of a column.
                T0[d] = f ^ (((f ^ y) << 24) ^ (y << 16) ^ (y << 8));
                T0[d] &= 0xffffffff;
                T1[d] = (T0[d] << 8) | (T0[d] >>> 24);
                T2[d] = (T0[d] << 16) | (T0[d] >>> 16);
                T3[d] = (T0[d] >>> 8) | (T0[d] << 24);
            }
            f = 1;
            for (d = 0; d < 30; d++)
            {
                rcon[d] = f;
                // Each round constant doubles the last in the field: 1, 2, 4 up to 0x80, then
                // 0x1b.
                f = (f >>> 7) * 0x11b ^ (f << 1);
            }
        } catch(Exception e) {
            // the tables keep what was built so far
        }

        // Cipher key
        byte[] key = new byte[16];
        try {
            key[0] = (byte) 0x00;
            key[1] = (byte) 0x00;
            key[2] = (byte) 0x00;
            key[3] = (byte) 0x00;
            key[4] = (byte) 0x00;
            key[5] = (byte) 0x00;
            key[6] = (byte) 0x00;
            key[7] = (byte) 0x00;
        } catch(Exception e) {
            // the remaining key bytes are still set below
        } finally {
            // Bytes 8 to 15 are set in finally, so they are assigned even if the first block
            // threw.
            key[8] = (byte) 0x00;
            key[9] = (byte) 0x00;
            key[10] = (byte) 0x00;
            key[11] = (byte) 0x00;
            key[12] = (byte) 0x00;
            key[13] = (byte) 0x00;
            key[14] = (byte) 0x00;
            key[15] = (byte) 0x00;
        }

        // 3) Expand the cipher key into the round keys.
        int[] buffer = new int[44];

        try {
            for (x = 0, y = 0; x < 16; x += 4, y++) {
                // For y from 0 to 3 this index works out to y, so each group of four key bytes
                // fills the next word, lowest byte first.
                int k = ((y >> 2) * 4 + y) & 3;

                buffer[k] = (key[x] & 0xff) | ((key[x + 1] & 0xff) << 8)
                        | ((key[x + 2] & 0xff) << 16) | (key[x + 3] << 24);
            }
        } catch(Exception e) {
            // continues with the expansion
        }

        try {
            for (y = 4; y < 44; y++) {
                x = y - 1;
                // For these indices (x >> 2) * 4 + (x & 3) equals x, so the loop reads the
                // previous word and writes buffer[y] = buffer[y-4] ^ f.
                z = (x >> 2) * 4 + (x & 3);
                f = buffer[z];
                if (y % 4 == 0) {
                    // At the start of each four-word group the previous word is rotated by 8 bits,
                    // passed through the S-box and XOR-ed with a round constant; for example y = 8
                    // uses rcon[1], which is 2. The 44 words make 11 four-word round keys.
                    f = subWord(subst, rightShift(f, 8)) ^ rcon[y / 4 - 1];
                }
                x = y - 4;
                buffer[(y >> 2) * 4 + (y & 3)] = buffer[(x >> 2) * 4 + (x & 3)] ^ f;
            }
        } catch(Exception e) {
            // the round keys keep what was expanded so far
        }

        Object[] extra = new Object[8];
        extra[0] = subst;
        extra[1] = T0;
        extra[2] = T1;
        extra[3] = T2;
        extra[4] = T3;
        extra[5] = buffer;
        // Slot 6 gets an empty int array; slot 7 is left for findCallerIndex to fill.
        extra[6] = new int[] {};
        tables = extra;
        findCallerIndex();
    }

    /**
     * Decodes the given characters by XOR-ing them with an AES key stream
     * seeded from the calling class and method.
     * @param data encoded characters
     * @return decoded string
     */
    static final String decrypt(String data)
    {
        if (tables == null) initTables();

        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Slot 7 holds a boxed Integer, unboxed by the cast, naming which frame of this call's
        // stack supplies the class and method name.
        int seed = (stack[((int) tables[7])].getClassName() +
            stack[((int) tables[7])].getMethodName()).hashCode();

        int key0 = ((int[])tables[6])[0] ^ seed;
        int key1 = ((int[])tables[6])[1] ^ seed;
        int key2 = ((int[])tables[6])[2] ^ seed;
        int key3 = ((int[])tables[6])[3] ^ seed;
        // Slot 5 holds the expanded round key, slots 1 to 4 the round tables and slot 0 the S-box.
        int[] gamma = (int[]) tables[5];
        int[] matrix = (int[]) tables[1];
        int[] superscript = (int[]) tables[2];
        int[] inside = (int[]) tables[3];
        int[] patched = (int[]) tables[4];
        byte[] scram = (byte[]) tables[0];
        char[] blender = data.toCharArray();
        int mixer1, mixer2, mixer3, mixer4;
        int shred1, shred2, shred3, shred4;
        int n = blender.length;

        for (int i = 0; i < n; i++)
        {
            // Each encrypted block gives four 32-bit words, which is eight 16-bit chars, so a new
            // block is needed every eighth char. The output overwrites key0 to key3 and is
            // encrypted again for the next block.
            if (i % 8 == 0) {
                // Encrypts the current block to get the next eight characters of key stream.
                try {
                    // XOR-ing with the first round key comes before any round.
                    mixer1 = key0 ^ gamma[0];
                    mixer2 = key1 ^ gamma[1];
                    mixer3 = key2 ^ gamma[2];
                    mixer4 = key3 ^ gamma[3];

                    int r;
                    // Each pass runs two rounds with gamma[r..r+7]; four passes (r = 4, 12, 20,
                    // 28) make eight rounds and leave r at 36.
                    for (r = 4; r < 36; r += 8) {
                        // s0:
                        shred1 = matrix[mixer1 & 0xff]
                                ^ superscript[(mixer2 >> 8) & 0xff]
                                ^ inside[(mixer3 >> 16) & 0xff]
                                ^ patched[mixer4 >>> 24]
                                ^ gamma[r];

                        // s1:
                        shred2 = matrix[mixer2 & 0xff]
                                ^ superscript[(mixer3 >> 8) & 0xff]
                                ^ inside[(mixer4 >> 16) & 0xff]
                                ^ patched[mixer1 >>> 24]
                                ^ gamma[r + 1];

                        // s2:
                        shred3 = matrix[mixer3 & 0xff]
                                ^ superscript[(mixer4 >> 8) & 0xff]
                                ^ inside[(mixer1 >> 16) & 0xff]
                                ^ patched[mixer2 >>> 24]
                                ^ gamma[r + 2];

                        // s3:
                        shred4 = matrix[mixer4 & 0xff]
                                ^ superscript[(mixer1 >> 8) & 0xff]
                                ^ inside[(mixer2 >> 16) & 0xff]
                                ^ patched[mixer3 >>> 24]
                                ^ gamma[r + 3];

                        // u0:
                        mixer1 = matrix[shred1 & 0xff]
                                ^ superscript[(shred2 >> 8) & 0xff]
                                ^ inside[(shred3 >> 16) & 0xff]
                                ^ patched[shred4 >>> 24]
                                ^ gamma[r + 4];

                        // u1:
                        mixer2 = matrix[shred2 & 0xff]
                                ^ superscript[(shred3 >> 8) & 0xff]
                                ^ inside[(shred4 >> 16) & 0xff]
                                ^ patched[shred1 >>> 24]
                                ^ gamma[r + 5];

                        // u2:
                        mixer3 = matrix[shred3 & 0xff]
                                ^ superscript[(shred4 >> 8) & 0xff]
                                ^ inside[(shred1 >> 16) & 0xff]
                                ^ patched[shred2 >>> 24]
                                ^ gamma[r + 6];

                        // u3:
                        mixer4 = matrix[shred4 & 0xff]
                                ^ superscript[(shred1 >> 8) & 0xff]
                                ^ inside[(shred2 >> 16) & 0xff]
                                ^ patched[shred3 >>> 24]
                                ^ gamma[r + 7];
                    }

                    // A ninth round uses gamma[36..39]; the S-box-only round after it uses
                    // gamma[40..43], for ten rounds in all.
                    shred1 = matrix[mixer1 & 0xff]
                            ^ superscript[(mixer2 >> 8) & 0xff]
                            ^ inside[(mixer3 >> 16) & 0xff]
                            ^ patched[mixer4 >>> 24]
                            ^ gamma[r];

                    // s1 output intermediate:
                    shred2 = matrix[mixer2 & 0xff]
                            ^ superscript[(mixer3 >> 8) & 0xff]
                            ^ inside[(mixer4 >> 16) & 0xff]
                            ^ patched[mixer1 >>> 24]
                            ^ gamma[r + 1];

                    // s2 output intermediate:
                    shred3 = matrix[mixer3 & 0xff]
                            ^ superscript[(mixer4 >> 8) & 0xff]
                            ^ inside[(mixer1 >> 16) & 0xff]
                            ^ patched[mixer2 >>> 24]
                            ^ gamma[r + 2];

                    // s3 output intermediate:
                    shred4 = matrix[mixer4 & 0xff]
                            ^ superscript[(mixer1 >> 8) & 0xff]
                            ^ inside[(mixer2 >> 16) & 0xff]
                            ^ patched[mixer3 >>> 24]
                            ^ gamma[r + 3];

                    // final round through the S-box
                    key0 = (scram[shred1 & 0xff] & 0xff)
                            ^ ((scram[(shred2 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((scram[(shred3 >> 16) & 0xff] & 0xff) << 16)
                            ^ (scram[shred4 >>> 24] << 24) ^ gamma[r + 4];

                    key1 = (scram[shred2 & 0xff] & 0xff)
                            ^ ((scram[(shred3 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((scram[(shred4 >> 16) & 0xff] & 0xff) << 16)
                            ^ (scram[shred1 >>> 24] << 24) ^ gamma[r + 5];

                    key2 = (scram[shred3 & 0xff] & 0xff)
                            ^ ((scram[(shred4 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((scram[(shred1 >> 16) & 0xff] & 0xff) << 16)
                            ^ (scram[shred2 >>> 24] << 24) ^ gamma[r + 6];

                    key3 = (scram[shred4 & 0xff] & 0xff) ^ ((scram[(shred1 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((scram[(shred2 >> 16) & 0xff] & 0xff) << 16)
                            ^ (scram[shred3 >>> 24] << 24) ^ gamma[r + 7];
                } catch (Exception e) {
                    // stops decoding; the characters decoded so far are returned
                    break;
                }
            }

            try {
                // Even positions take the high 16 bits of a word and odd positions the low 16
                // bits; for example i = 5 uses the low half of key2.
                switch (i % 8)
                {
                    case 0:
                        blender[i] ^= (char) (key0 >> 16);
                        break;
                    case 1:
                        blender[i] ^= (char) key0;
                        break;
                    case 2:
                        blender[i] ^= (char) (key1 >> 16);
                        break;
                    case 3:
                        blender[i] ^= (char) key1;
                        break;
                    case 4:
                        blender[i] ^= (char) (key2 >> 16);
                        break;
                    case 5:
                        blender[i] ^= (char) key2;
                        break;
                    case 6:
                        blender[i] ^= (char) (key3 >> 16);
                        break;
                    case 7:
                        blender[i] ^= (char) key3;
                        break;
                }
            } catch (Exception e) {
                // leaves this character as it is
            }
        }
        // XOR with the same key stream undoes itself, so the chars changed in place form the
        // result.
        return new String(blender);
    }

    /** Rotates u right by n bits. */
    private static final int rightShift(int u, int n)
    {
        // A negative shift distance is masked to its low five bits, so u << -n is u << (32 - n);
        // with n = 8 this rotates right by eight bits.
        return u << -n | (u >>> n);
    }

    /**
     * Finds the stack frame index whose class and method name match the
     * expected caller and stores it in the tables.
     */
    private static final void findCallerIndex() {
        try {
            // Searches this method's own stack, and the index found is later applied to the stack
            // seen inside decrypt.
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            for (int i = 1, n = stack.length; i < n; i++) {
                StringBuilder str = new StringBuilder();
                try {
                    try {
                        str.append(stack[i].getClassName());
                        str.append(stack[i].getMethodName());
                    } catch (Exception e) {
                        // Sets a fallback index without leaving the loop; the check in finally
                        // still runs for this frame.
                        tables[7] = 4;
                    }
                } finally {
                    // The check runs in finally, so it also applies when an append threw, using
                    // the text appended so far. The first frame whose hash matches the fixed value
                    // is stored; if none matches and nothing throws, slot 7 is left as it was.
                    if (str.toString().hashCode() == 1716906915) {
                        tables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure outside the per-frame handling leaves a fixed index of 3.
            tables[7] = 3;
        }
    }
}
