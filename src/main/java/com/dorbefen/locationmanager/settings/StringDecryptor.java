/*
 * Masks a string by XORing each char with an AES-128 keystream whose seed is the hash of one stack
 * frame's class and method names. On the first decrypt call, initTables fills the static tables
 * array with the S-box, round tables, expanded key and a stack index; every later call reuses
 * them. Each 128-bit block encrypts the block before it, starting from the seed, and supplies the
 * mask for eight chars. The XOR makes the operation its own inverse for a fixed seed.
 */
package com.dorbefen.locationmanager.settings;

public class StringDecryptor
{
    /**
     * Slot 0 is the S-box, 1 to 4 the round tables, 5 the expanded key of 44 words, 6 the four
     * start words and 7 the boxed stack index; all empty until decrypt first runs.
     */
    static private Object[] tables;

    /**
     * XORs the input with an AES keystream whose start block depends on the calling frame.
     */
    static final String decrypt(String input) {
        // Initialization happens even for an empty input, which is returned empty since no char is
        // processed.
        if (tables == null) {
            initTables();
        }
        final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // Seed from the frame at the stored index: the hash of its class name concatenated with
        // its method name; another frame at that depth changes the whole keystream.
        int i0 = (trace[(((Integer)tables[7]).intValue())].getClassName() + trace[(((Integer)tables[7]).intValue())].getMethodName()).hashCode();
        int k[] = (int[])tables[6];
        // Each of the four words begins as that hash XORed with one start word from slot 6.
        int i1 = i0 ^ k[0];
        int i2 = i0 ^ k[1];
        int i3 = i0 ^ k[2];
        int i4 = i0 ^ k[3];
        int ek[] = (int[])tables[5];
        int t0[] = (int[])tables[1];
        int t1[] = (int[])tables[2];
        int t2[] = (int[])tables[3];
        int t3[] = (int[])tables[4];
        byte sbox[] = (byte[])tables[0];
        char[] chars = input.toCharArray();
        for (int i = 0, n = chars.length; i < n; i++) {
            // New block at every eighth char, two chars per 32-bit word; i = 16 starts the third
            // block and i = 22 takes the high half of i4.
            if (i % 8 == 0) {
                // Adds round key 0, ek[0] to ek[3], before the rounds.
                int t1_ = i1 ^ ek[0];
                int t2_ = i2 ^ ek[1];
                int t3_ = i3 ^ ek[2];
                int t4_ = i4 ^ ek[3];
                int ek_ = 0x4;
                try {
                    // Two full rounds per pass with ek_ moving by 8; passes at 4, 12, 20 and 28
                    // make eight rounds, ending at ek_ = 36.
                    for (; ek_ < 0x24; ) {
                        int a1 = t0[(t1_ & 0xff) >> 0] ^ t1[(t2_ & 0xff00) >> 8] ^ t2[(t3_ & 0xff0000) >> 16] ^ t3[(t4_ & 0xff000000) >>> 24] ^ ek[ek_];
                        int a2 = t0[(t2_ & 0xff) >> 0] ^ t1[(t3_ & 0xff00) >> 8] ^ t2[(t4_ & 0xff0000) >> 16] ^ t3[(t1_ & 0xff000000) >>> 24] ^ ek[ek_ + 1];
                        int a3 = t0[(t3_ & 0xff) >> 0] ^ t1[(t4_ & 0xff00) >> 8] ^ t2[(t1_ & 0xff0000) >> 16] ^ t3[(t2_ & 0xff000000) >>> 24] ^ ek[ek_ + 2];
                        t4_ = t0[(t4_ & 0xff) >> 0] ^ t1[(t1_ & 0xff00) >> 8] ^ t2[(t2_ & 0xff0000) >> 16] ^ t3[(t3_ & 0xff000000) >>> 24] ^ ek[ek_ + 3];
                        ek_ += 4;
                        t1_ = t0[(a1 & 0xff) >> 0] ^ t1[(a2 & 0xff00) >> 8] ^ t2[(a3 & 0xff0000) >> 16] ^ t3[(t4_ & 0xff000000) >>> 24] ^ ek[ek_];
                        t2_ = t0[(a2 & 0xff) >> 0] ^ t1[(a3 & 0xff00) >> 8] ^ t2[(t4_ & 0xff0000) >> 16] ^ t3[(a1 & 0xff000000) >>> 24] ^ ek[ek_ + 1];
                        t3_ = t0[(a3 & 0xff) >> 0] ^ t1[(t4_ & 0xff00) >> 8] ^ t2[(a1 & 0xff0000) >> 16] ^ t3[(a2 & 0xff000000) >>> 24] ^ ek[ek_ + 2];
                        t4_ = t0[(t4_ & 0xff) >> 0] ^ t1[(a1 & 0xff00) >> 8] ^ t2[(a2 & 0xff0000) >> 16] ^ t3[(a3 & 0xff000000) >>> 24] ^ ek[ek_ + 3];
                        ek_ += 4;
                    }
                    // The ninth full round consumes ek[36] to ek[39] and leaves ek_ at 40.
                    int a1 = t0[(t1_ & 0xff) >> 0] ^ t1[(t2_ & 0xff00) >> 8] ^ t2[(t3_ & 0xff0000) >> 16] ^ t3[(t4_ & 0xff000000) >>> 24] ^ ek[ek_];
                    int a2 = t0[(t2_ & 0xff) >> 0] ^ t1[(t3_ & 0xff00) >> 8] ^ t2[(t4_ & 0xff0000) >> 16] ^ t3[(t1_ & 0xff000000) >>> 24] ^ ek[ek_ + 1];
                    int a3 = t0[(t3_ & 0xff) >> 0] ^ t1[(t4_ & 0xff00) >> 8] ^ t2[(t1_ & 0xff0000) >> 16] ^ t3[(t2_ & 0xff000000) >>> 24] ^ ek[ek_ + 2];
                    t4_ = t0[(t4_ & 0xff) >> 0] ^ t1[(t1_ & 0xff00) >> 8] ^ t2[(t2_ & 0xff0000) >> 16] ^ t3[(t3_ & 0xff000000) >>> 24] ^ ek[ek_ + 3];
                    ek_ += 4;
                    // Closing round: S-box substitution without column mixing, then ek[40] to
                    // ek[43]; the output replaces i1 to i4 and seeds the next block.
                    i1 = ek[ek_ + 0] ^ (sbox[(a1 & 255) >> 0] & 255) ^ ((sbox[(a2 & 65280) >> 8] & 255) << 8) ^ ((sbox[(a3 & 16711680) >> 16] & 255) << 16) ^ ((sbox[(t4_ & -16777216) >>> 24] << 24));
                    i2 = ek[ek_ + 1] ^ (sbox[(a2 & 255) >> 0] & 255) ^ ((sbox[(a3 & 65280) >> 8] & 255) << 8) ^ ((sbox[(t4_ & 16711680) >> 16] & 255) << 16) ^ ((sbox[(a1 & -16777216) >>> 24] << 24));
                    i3 = ek[ek_ + 2] ^ (sbox[(a3 & 255) >> 0] & 255) ^ ((sbox[(t4_ & 65280) >> 8] & 255) << 8) ^ ((sbox[(a1 & 16711680) >> 16] & 255) << 16) ^ ((sbox[(a2 & -16777216) >>> 24] << 24));
                    i4 = ek[ek_ + 3] ^ (sbox[(t4_ & 255) >> 0] & 255) ^ ((sbox[(a1 & 65280) >> 8] & 255) << 8) ^ ((sbox[(a2 & 16711680) >> 16] & 255) << 16) ^ ((sbox[(a3 & -16777216) >>> 24] << 24));
                } catch (Exception ex) {
                    // An exception stops the char loop entirely, so later chars keep their input
                    // values.
                    break;
                }
            }
            // Even positions use a word's upper 16 bits through the shift, odd ones its lower 16
            // bits, kept by the char cast.
            switch (i % 8) {
                case 0:
                    chars[i] = (char)(chars[i] ^ (i1 >> 16)); break;
                case 1:
                    chars[i] = (char)(chars[i] ^ i1); break;
                case 2:
                    chars[i] = (char)(chars[i] ^ (i2 >> 16)); break;
                case 3:
                    chars[i] = (char)(chars[i] ^ i2); break;
                case 4:
                    chars[i] = (char)(chars[i] ^ (i3 >> 16)); break;
                case 5:
                    chars[i] = (char)(chars[i] ^ i3); break;
                case 6:
                    chars[i] = (char)(chars[i] ^ (i4 >> 16)); break;
                case 7:
                    chars[i] = (char)(chars[i] ^ i4); break;
            }
        }
        return new String(chars);
    }
    /**
     * S-box lookup on each byte of a word; all indices are masked into 0 to 255 and the table
     * holds 256 bytes, so the first return applies.
     */
    private static final int subWord(byte[] sbox, int a){try{return sbox[a & 0xff] & 0xff | ((sbox[(a & 0xff00) >> 8] & 0xff) << 8) | ((sbox[(a & 0xff0000) >> 16] & 0xff) << 16) | (sbox[(a & 0xff000000) >>> 24] << 24);}catch(Exception ex){} try{return sbox[a & 0x7f] >> 8;}catch(Exception e){}return sbox[14] << 16;}
    /**
     * Java masks the shift count to 5 bits, so n << -8 is n << 24 and this rotates right by shift.
     */
    private static final int rotateRight(int n, int shift){return (n << -shift) | (n >>> shift);}
    /**
     * Stores the stack index of the frame whose class and method name hash to the expected value.
     */
    private static final void locateCallerFrame() {
        try {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            // Scanning from index 1, the first frame with the matching name hash sets slot 7 and
            // ends the search; with no match slot 7 is left unchanged.
            for (int i = 1; i < trace.length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(trace[i].getClassName());
                    builder.append(trace[i].getMethodName());
                } catch (Exception ex) {
                    // Stores 4 when a frame's name cannot be read, yet keeps scanning so a later
                    // match replaces it.
                    tables[7] = 4;
                }
                if (builder.toString().hashCode() == -1451100914) {
                    tables[7] = i;
                    return;
                }
            }
        } catch (Exception ex2) {
            // Falls back to index 3 if getting the trace throws.
            tables[7] = 3;
        }
    }
    private static final void initTables() {
        int[] a_exp = new int[256];
        byte[] sbox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        int input = 1;
        // a_exp[i] is 3 to the power i in GF(2^8): x times 3 is x ^ 2x, with 283 clearing an
        // overflow bit, e.g. 1, 3, 5, 15, 17.
        for (int i = 0; i < 256; ++i) {
            a_exp[i] = input;
            input ^= (input << 1) ^ (283 * (input >>> 7));
        }
        sbox[0] = 99;
        try {
            for (int i = 0; i < 255; ++i) {
                // a_exp[255 - i] inverts a_exp[i] because 3 to the 255th is 1; zero has no
                // inverse, hence sbox[0] is set separately.
                int inv = a_exp[255 - i];
                // The doubled 16-bit copy lets plain shifts act as 8-bit rotations in the affine
                // step with constant 99.
                int bt = inv | (inv << 8);
                sbox[a_exp[i]] = (byte)(bt ^ (((bt >> 4) ^ (bt >> 5)) ^ (bt >> 6) ^ (bt >> 7)) ^ 99);
            }
            for (int j = 0; j < 256; ++j) {
                int s = sbox[j] & 255;
                // s_ doubles s in GF(2^8); the word's bytes, low to high, are 2s, s, s, 3s, the
                // column-mixing product for S-box value s.
                int s_ = (s << 1) ^ (283 * (s >>> 7));
                int m0 = ((((s ^ s_) << 24) ^ (s << 16)) ^ (s << 8)) ^ s_;
                m0 &= -1;
                t0[j] = m0;
                // The other three tables are t0 rotated left by 8, 16 and 24 bits, one per byte
                // position of the state.
                t1[j] = (m0 << 8) | (m0 >>> -8);
                t2[j] = (m0 << 16) | (m0 >>> -16);
                t3[j] = (m0 >>> -24) | (m0 << 24);
            }
            int r = 1;
            // Constants by repeated doubling in GF(2^8); only the first ten feed key expansion.
            for (int j = 0; j < 30; ++j) {
                rcon[j] = r;
                r = (r << 1) ^ (283 * (r >>> 7));
            }
        } catch (Exception ex) {
        }
        // AES-128 key bytes
        byte[] key = new byte[16];
        int[] tk = new int[44];
        try {
            // Key bytes go into four words in little-endian order.
            for (int i = 0, w = 0; i < 16; i += 4, w++) {
                tk[w] = (key[i] & 0xff) | ((key[i + 1] & 0xff) << 8) | ((key[i + 2] & 0xff) << 16) | (key[i + 3] << 24);
            }
        } catch (Exception ex) {
        }
        // key expansion into 11 round keys
        try {
            // Expands to 44 words: each word with i divisible by 4 first rotates and substitutes
            // its predecessor and XORs rcon[i / 4 - 1].
            for (int i = 4; i < 44; ++i) {
                int t = tk[i - 1];
                if (i % 4 == 0) {
                    t = subWord(sbox, rotateRight(t, 8)) ^ rcon[(i / 4) - 1];
                }
                tk[i] = tk[i - 4] ^ t;
            }
        } catch (Exception ex) {
        }
        Object[] built = new Object[8];
        built[0] = sbox;
        built[1] = t0;
        built[2] = t1;
        built[3] = t2;
        built[4] = t3;
        built[5] = tk;
        // start block words, mixed with the caller's hash
        built[6] = new int[]{0, 0, 0, 0};
        // Publishing tables before locateCallerFrame matters because that method stores its result
        // in slot 7.
        tables = built;
        locateCallerFrame();
    }
}
