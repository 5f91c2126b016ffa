/*
 * Builds AES-128 style lookup tables and an expanded key once, then uses them to turn an encoded
 * string into text by XORing each character with a keystream. The first call to decrypt runs
 * run28293, which fills the shared keyTables array and then has findCallerIndex store a
 * stack-frame index in its last slot. decrypt seeds a 128-bit state from the hash of the calling
 * frame's class and method name, encrypts that state block after block, and spends each block on
 * eight characters. Because the seed comes from the caller, the same input yields different output
 * at different call sites.
 */
package com.dorbefen.locationmanager.http;

public class HttpResponse$HttpService {

    /**
     * Holds the S-box, four round tables, 44 expanded-key words, the four seed words and the
     * caller frame index, in that slot order; it stays null until decrypt first needs it.
     */
    private static Object[] keyTables;

    /**
     * Passes each byte of word through sbox and keeps it in the same byte position; for example
     * 0x00000001 gives sbox[1] in the low byte and sbox[0] in the other three bytes. The top byte
     * is shifted without masking, which gives the same result because shifting left by 24 drops
     * the sign-extension bits.
     */
    private static final int subWord(byte[] sbox, int word) {
        int ret = sbox[14] << 16;
        boolean retry = false;
        while (!retry) {
            retry = true;
            int low;
            byte high;
            try {
                low = (((int) sbox[word & 0xFF] & 0xFF))
                    | (((int) sbox[(word >> 8) & 0xFF] & 0xFF) << 8)
                    | (((int) sbox[(word >> 16) & 0xFF] & 0xFF) << 16);
                high = sbox[(word >> 24) & 0xFF];
            } catch (Exception e) {
                continue;
            }
            return low | (high << 24);
        }
        retry = false;
        while (!retry) {
            retry = true;
            try {
                ret = ((int) sbox[word & 0x7F]) >> 8;
            } catch (Exception e) {
                continue;
            }
            break;
        }
        return ret;
    }

    /**
     * Walks the stack upward from index 1 and stores in keyTables[7] the first frame whose class
     * name plus method name has the given hash. With getStackTrace at index 0, a call from
     * run28293 inside decrypt stores 2, which is the index where decrypt, one frame shallower,
     * later finds its own caller.
     */
    private static final void findCallerIndex() {
        boolean retry = false;
        while (!retry) {
            try {
                StackTraceElement[] trace = Thread.currentThread().getStackTrace();
                for (int i = 1, l = trace.length; i < l; i++) {
                    boolean failed = false;
                    StringBuilder sb = new StringBuilder();
                    try {
                        while (true) {
                            if (failed) {
                                // If reading a frame's names throws, slot 7 falls back to 4.
                                keyTables[7] = 4;
                                break;
                            }
                            try {
                                sb = sb.append(trace[i].getClassName());
                                sb = sb.append(trace[i].getMethodName());
                                break;
                            } catch (Exception e) {
                                failed = true;
                            }
                        }
                    } finally {
                        // The hash check sits in finally, so it runs even for frames whose names
                        // could not be appended.
                        if (sb.toString().hashCode() == 243636235) {
                            keyTables[7] = i;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                retry = true;
                continue;
            }
            return;
        }
        keyTables[7] = 3;
    }

    /**
     * Any length is accepted, and an empty string comes back empty; characters are handled in
     * groups of eight per 128-bit block.
     */
    static final String decrypt(String encrypted) {
        boolean retry = false;
        if (keyTables == null) {
          run28293();
        }
        int[] state = new int[4];
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        // Both frame lookups use the index from slot 7, so the salt is the hash of the caller's
        // class name joined to its method name.
        String caller = ste[(int) keyTables[7]].getClassName() + ste[(int) keyTables[7]].getMethodName();
        int salt = caller.hashCode();
        int[] hash128 = (int[]) keyTables[6];
        // The salt is XORed into every seed word, so two call sites with different hashes start
        // from different states.
        state[0] = salt ^ hash128[0];
        state[1] = salt ^ hash128[1];
        state[2] = salt ^ hash128[2];
        state[3] = salt ^ hash128[3];
        // w[0..3] whiten the input, w[4..39] feed the nine table rounds, and w[40..43] feed the
        // final round.
        int[] w = (int[]) keyTables[5];
        int[] t0 = (int[]) keyTables[1];
        int[] t1 = (int[]) keyTables[2];
        int[] t2 = (int[]) keyTables[3];
        int[] t3 = (int[]) keyTables[4];
        byte[] sBox = (byte[]) keyTables[0];
        char[] ciphertext = encrypted.toCharArray();
        while (!retry) {
            try {
                for (int i = 0, l = ciphertext.length; i < l; i++) {
                    // Every eighth character, the previous state is encrypted again in place, so
                    // characters 8 to 15 use the encryption of the block that served characters 0
                    // to 7.
                    if (i % 8 == 0) {
                        int s0 = state[0] ^ w[0];
                        int s1 = state[1] ^ w[1];
                        int s2 = state[2] ^ w[2];
                        int s3 = state[3] ^ w[3];
                        // k advances by 8 per pass while below 36, so the passes start at 4, 12,
                        // 20 and 28, which gives eight rounds; one more table round follows, then
                        // the final round, ten rounds in all.
                        int k = 4;
                        // two table rounds per pass
                        while (k < 36) {
                            // Each output word takes one byte from each of the four input words,
                            // because t0..t3 fold the row shift and column mix into a single
                            // lookup.
                            int t4 = t0[(s0 & 0xFF)]
                                ^ t1[(s1 >> 8) & 0xFF]
                                ^ t2[(s2 >> 16) & 0xFF]
                                ^ t3[s3 >>> 24]
                                ^ w[k];

                            int t5 = t0[(s1 & 0xFF)]
                                ^ t1[(s2 >> 8) & 0xFF]
                                ^ t2[(s3 >> 16) & 0xFF]
                                ^ t3[s0 >>> 24]
                                ^ w[k + 1];

                            int t6 = t0[(s2 & 0xFF)]
                                ^ t1[(s3 >> 8) & 0xFF]
                                ^ t2[(s0 >> 16) & 0xFF]
                                ^ t3[s1 >>> 24]
                                ^ w[k + 2];

                            int t7 = t0[(s3 & 0xFF)]
                                ^ t1[(s0 >> 8) & 0xFF]
                                ^ t2[(s1 >> 16) & 0xFF]
                                ^ t3[s2 >>> 24]
                                ^ w[k + 3];

                            k += 4;

                            s0 = t0[(t4 & 0xFF)]
                                ^ t1[(t5 >> 8) & 0xFF]
                                ^ t2[(t6 >> 16) & 0xFF]
                                ^ t3[t7 >>> 24]
                                ^ w[k];

                            s1 = t0[(t5 & 0xFF)]
                                ^ t1[(t6 >> 8) & 0xFF]
                                ^ t2[(t7 >> 16) & 0xFF]
                                ^ t3[t4 >>> 24]
                                ^ w[k + 1];

                            s2 = t0[(t6 & 0xFF)]
                                ^ t1[(t7 >> 8) & 0xFF]
                                ^ t2[(t4 >> 16) & 0xFF]
                                ^ t3[t5 >>> 24]
                                ^ w[k + 2];

                            s3 = t0[(t7 & 0xFF)]
                                ^ t1[(t4 >> 8) & 0xFF]
                                ^ t2[(t5 >> 16) & 0xFF]
                                ^ t3[t6 >>> 24]
                                ^ w[k + 3];

                            k += 4;
                        }

                        int t4 = t0[(s0 & 0xFF)]
                            ^ t1[(s1 >> 8) & 0xFF]
                            ^ t2[(s2 >> 16) & 0xFF]
                            ^ t3[s3 >>> 24]
                            ^ w[k];

                        int t5 = t0[(s1 & 0xFF)]
                            ^ t1[(s2 >> 8) & 0xFF]
                            ^ t2[(s3 >> 16) & 0xFF]
                            ^ t3[s0 >>> 24]
                            ^ w[k + 1];

                        int t6 = t0[(s2 & 0xFF)]
                            ^ t1[(s3 >> 8) & 0xFF]
                            ^ t2[(s0 >> 16) & 0xFF]
                            ^ t3[s1 >>> 24]
                            ^ w[k + 2];

                        int t7 = t0[(s3 & 0xFF)]
                            ^ t1[(s0 >> 8) & 0xFF]
                            ^ t2[(s1 >> 16) & 0xFF]
                            ^ t3[s2 >>> 24]
                            ^ w[k + 3];

                        k += 4;

                        // final round: S-box only, no column mixing
                        state[0] = (sBox[t4 & 0xFF] & 0xFF)
                            ^ ((sBox[(t5 >> 8) & 0xFF] & 0xFF) << 8)
                            ^ ((sBox[(t6 >> 16) & 0xFF] & 0xFF) << 16)
                            ^ (sBox[t7 >>> 24] << 24)
                            ^ w[k + 0];
                        state[1] = (sBox[t5 & 0xFF] & 0xFF)
                            ^ ((sBox[(t6 >> 8) & 0xFF] & 0xFF) << 8)
                            ^ ((sBox[(t7 >> 16) & 0xFF] & 0xFF) << 16)
                            ^ (sBox[t4 >>> 24] << 24)
                            ^ w[k + 1];
                        state[2] = (sBox[t6 & 0xFF] & 0xFF)
                            ^ ((sBox[(t7 >> 8) & 0xFF] & 0xFF) << 8)
                            ^ ((sBox[(t4 >> 16) & 0xFF] & 0xFF) << 16)
                            ^ (sBox[t5 >>> 24] << 24)
                            ^ w[k + 2];
                        state[3] = (sBox[t7 & 0xFF] & 0xFF)
                            ^ ((sBox[(t4 >> 8) & 0xFF] & 0xFF) << 8)
                            ^ ((sBox[(t5 >> 16) & 0xFF] & 0xFF) << 16)
                            ^ (sBox[t6 >>> 24] << 24)
                            ^ w[k + 3];

                    }

                    // Each 32-bit word covers two characters: the high 16 bits for the even index
                    // and the low 16 bits for the odd one, and the char cast keeps the low 16
                    // bits. For example, i = 3 uses the low half of state[1].
                    switch (i % 8) {
                        case 0:
                            ciphertext[i] = (char) (state[0] >> 16 ^ ciphertext[i]);
                            break;
                        case 1:
                            ciphertext[i] = (char) (state[0] ^ ciphertext[i]);
                            break;
                        case 2:
                            ciphertext[i] = (char) (state[1] >> 16 ^ ciphertext[i]);
                            break;
                        case 3:
                            ciphertext[i] = (char) (state[1] ^ ciphertext[i]);
                            break;
                        case 4:
                            ciphertext[i] = (char) (state[2] >> 16 ^ ciphertext[i]);
                            break;
                        case 5:
                            ciphertext[i] = (char) (state[2] ^ ciphertext[i]);
                            break;
                        case 6:
                            ciphertext[i] = (char) (state[3] >> 16 ^ ciphertext[i]);
                            break;
                        case 7:
                            ciphertext[i] = (char) (state[3] ^ ciphertext[i]);
                            break;
                        default:
                            break;
                    }
                }
                retry = true;
            } catch (Exception e) {
                retry = true;
                continue;
            }
        }

        // XOR undoes itself, so running the result through decrypt again from the same caller
        // restores the input.
        return new String(ciphertext);
    }

    // rotates n right by r bits
    private static final int getStatus(int n, int r) {
        // Java masks shift counts to five bits, so n << -r shifts left by 32 - r; with r = 8,
        // 0x11223344 becomes 0x44112233.
        return (n << -r) | (n >>> r);
    }

    // findCallerIndex matches this method's class and method name by hash, so its name must not change
    private static final void run28293() {
        // pow[i] holds 3 raised to the i in the 256-element field reduced by 0x11B.
        int[] pow = new int[0x100];
        byte[] sBox = new byte[0x100];
        int[] t0 = new int[0x100];
        int[] t1 = new int[0x100];
        int[] t2 = new int[0x100];
        int[] t3 = new int[0x100];
        int[] rcon = new int[30];
        int x = 1;
        int xInv = 1;
        boolean retry = false;

        for (int i = 0; i < 0x100; i++) {
            pow[i] = x;
            // Multiplies x by 3 as 2x XOR x, reducing when bit 7 was set; x goes 1, 3, 5, 15.
            x ^= (x << 1) ^ (x >>> 7) * 0x11B;
        }

        // Zero has no inverse, so its S-box entry is set directly.
        sBox[0] = 0x63;

        int y;
        while (!retry) {
            try {
                for (int i = 0; i < 0xFF; i++) {
                    // 3 has order 255, so pow[255 - i] is the inverse of pow[i]; doubling y into
                    // 16 bits lets the right shifts act as rotations for the affine step.
                    y = pow[0xFF - i];
                    y |= y << 8;
                    sBox[pow[i]] = (byte) (y ^ (y >> 4) ^ (y >> 5) ^ (y >> 6) ^ (y >> 7) ^ 0x63);
                }

                for (int i = 0; i < 0x100; i++) {
                    y = sBox[i] & 0xFF;
                    // y2 is 2y and y3 is 3y, and the reduction keeps both within 8 bits; t0 packs
                    // 2y, y, y and 3y from the low byte up.
                    int y2 = y << 1 ^ (y >>> 7) * 0x11B;
                    int y3 = y2 ^ y;
                    t0[i] = (y3 << 24) ^ (y << 16) ^ (y << 8) ^ y2;
                    t0[i] &= ~0 >>> 0;
                    // t1, t2 and t3 are t0 rotated left by 8, 16 and 24 bits, one table per byte
                    // position.
                    t1[i] = (t0[i] << 8) | (t0[i] >>> (32 - 8));
                    t2[i] = (t0[i] << 16) | (t0[i] >>> (32 - 16));
                    t3[i] = (t0[i] << 24) | (t0[i] >>> (32 - 24));
                }

                for (int i = 0; i < 30; i++) {
                    // rcon runs 1, 2, 4 up to 0x80, then 0x1B, 0x36; expansion reads only indices
                    // 0 to 9.
                    rcon[i] = xInv;
                    xInv = (xInv >>> 7) * 0x11B ^ xInv << 1;
                }
                break;
            } catch (Exception e) {
                retry = true;
                continue;
            }
        }
        byte[] key = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        int w[] = new int[44];
        try {
            y = 0;
            int i = 0;
            while (i < 16) {
                // evaluates to y & 3, so the key words land in w[0..3]
                int p = (y >> 2) * 4 + y & 3;
                // Key bytes go into words least significant first, matching the byte order the
                // round code reads.
                w[p] = (key[i] & 0xFF)
                    | ((key[i + 1] & 0xFF) << 8)
                    | ((key[i + 2] & 0xFF) << 16)
                    | (key[i + 3] << 24);
                i += 4;
                y++;
            }
        } catch (Exception e) {
            // expansion still runs on whatever key words were loaded
        }
        try {
            for (int i = 4; i < 44; i++) {
                // For non-negative n, (n >> 2) * 4 + (n & 3) equals n, so q is i - 1 here and i -
                // 4 below, and s is i.
                int q = ((i - 1) >> 2) * 4 + ((i - 1) & 3);
                int r = w[q];

                // On every fourth word, the previous word is rotated, substituted and XORed with a
                // round constant; i = 4 uses rcon[0], and i = 40 uses rcon[9].
                if (i % 4 == 0) {
                    r = subWord(sBox, getStatus(r, 8)) ^ rcon[(i / 4) - 1];
                }

                q = ((i - 4) >> 2) * 4 + ((i - 4) & 3);
                int s = (i >> 2) * 4 + (i & 3);
                // Each new word is the word four places back XORed with r.
                w[s] = w[q] ^ r;
            }
        } catch (Exception e) {
            // keep the schedule computed so far
        }
        // slot 7 receives the caller frame index from findCallerIndex
        keyTables = new Object[]{sBox, t0, t1, t2, t3, w, new int[]{0, 0, 0, 0}, null};
        // This must follow the assignment above, because it writes slot 7 of the new array and
        // decrypt casts that slot to int.
        findCallerIndex();

    }

}
