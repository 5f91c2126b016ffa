/*
 * Keeps one process-wide SQLite helper at schema version 4 and creates, upgrades or downgrades its
 * schema. Every SQL statement, log text and the database name are recovered at runtime by passing
 * text through StringDecryptor.decryptString and then StringCipher.decrypt. getInstance hands out
 * a single instance built under the class lock, so all callers share one helper. The nested
 * decoder lazily builds AES lookup tables and an expanded key on its first call. It then XORs the
 * input characters with a key stream derived from that key and from the name of one frame on the
 * current stack. The static fields are decoded when the class loads, and that is the first call
 * that builds the tables.
 */
package com.dorbefen.locationmanager.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.data.StringCipher;
import com.dorbefen.locationmanager.logger.TSLog;

/**
 * SQLite Database Helper.
 */
public class LocationDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Held volatile so a thread that reads it without the lock in getInstance sees a fully
     * constructed helper once another thread has published it.
     */
    private static volatile LocationDatabaseHelper instance;

    /**
     * Passed to SQLiteOpenHelper: when the stored version is lower the framework calls onUpgrade
     * with the stored value as oldVersion, and when it is higher it calls onDowngrade.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * Decoded once during class initialisation, so the decoder's tables are built before any
     * instance exists; this value and the next are public and so readable by other classes.
     */
    public static final String FIRST_DECODED_VALUE = StringCipher.decrypt(StringDecryptor.decryptString(""));

    public static final String SECOND_DECODED_VALUE = StringCipher.decrypt(StringDecryptor.decryptString(""));

    private static final String THIRD_DECODED_VALUE = StringCipher.decrypt(StringDecryptor.decryptString(""));

    private static final String FOURTH_DECODED_VALUE   = StringCipher.decrypt(StringDecryptor.decryptString(""));

    private static final String FIFTH_DECODED_VALUE    = StringCipher.decrypt(StringDecryptor.decryptString(""));

    private static final String SIXTH_DECODED_VALUE    = StringCipher.decrypt(StringDecryptor.decryptString(""));

    private static final String SEVENTH_DECODED_VALUE  = StringCipher.decrypt(StringDecryptor.decryptString(""));
    private static final String EIGHTH_DECODED_VALUE   = StringCipher.decrypt(StringDecryptor.decryptString(""));
    private static final String NINTH_DECODED_VALUE    = StringCipher.decrypt(StringDecryptor.decryptString(""));

    private static final String TENTH_DECODED_VALUE    = StringCipher.decrypt(StringDecryptor.decryptString(""));
    private static final String ELEVENTH_DECODED_VALUE = StringCipher.decrypt(StringDecryptor.decryptString(""));

    private LocationDatabaseHelper(Context context) {
        // The database name also comes from the decoder; the null cursor factory gives default
        // cursors.
        super(context, StringCipher.decrypt(StringDecryptor.decryptString("")), null, DATABASE_VERSION);
    }

    /**
     * Thread-safe factory method to get DB instance.
     * @param context  Context for constructing instance.
     * @return Database helper instance.
     */
    public static LocationDatabaseHelper getInstance(final Context context) {
        // Unlocked fast path: after the first creation, every call returns the cached helper
        // without taking the class lock.
        if (instance == null) {
            // Uses the application context so the singleton does not keep a short-lived Activity
            // or Service context alive.
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Thread-safe factory method for constructing the DB singleton.
     * @param context  Context for constructing instance.
     * @return Singleton database.
     */
    private synchronized static LocationDatabaseHelper createInstance(Context context) {
        // Checked again under the lock because two threads can both see null in getInstance; only
        // the first to enter builds the helper, and the second reuses it.
        if (instance == null) {
            instance = new LocationDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs two decoded statements to build the schema, then logs two decoded messages;
        // onDowngrade also calls this after its own statements.
        sqLiteDatabase.execSQL(StringCipher.decrypt(StringDecryptor.decryptString("")));
        sqLiteDatabase.execSQL(StringCipher.decrypt(StringDecryptor.decryptString("")));
        TSLog.logger.debug(StringCipher.decrypt(StringDecryptor.decryptString("")));
        TSLog.logger.debug(StringCipher.decrypt(StringDecryptor.decryptString("")));
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Cases fall through: a downgrade to version 1 runs both statements, a downgrade to 2 runs
        // only the second, and any other target runs neither; every path then rebuilds through
        // onCreate.
        switch(newVersion) {
            case 1:
                sqLiteDatabase.execSQL(StringCipher.decrypt(StringDecryptor.decryptString("")));
            case 2:
                sqLiteDatabase.execSQL(StringCipher.decrypt(StringDecryptor.decryptString("")));
                break;
            default:
                break;
        }

        onCreate(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Logs the old and new version numbers between decoded text fragments before migrating.
        Log.i(StringCipher.decrypt(StringDecryptor.decryptString("")), StringCipher.decrypt(StringDecryptor.decryptString("")) + oldVersion + StringCipher.decrypt(StringDecryptor.decryptString("")) + newVersion);
        // Steps chain by fall-through: from version 1 both statements run, from 2 only the second,
        // and from 3 neither. Versions 1 to 3 then reach the two statements after the switch,
        // while any other oldVersion returns without changes. Example: 1 to 4 runs four
        // statements, and 3 to 4 runs only the last two.
        switch (oldVersion) {
            case 1:
                sqLiteDatabase.execSQL(StringCipher.decrypt(StringDecryptor.decryptString("")));
            case 2:
                // A failure of this statement is logged and swallowed, so the upgrade still goes
                // on to the shared steps below.
                try {
                    sqLiteDatabase.execSQL(StringCipher.decrypt(StringDecryptor.decryptString("")));
                } catch (SQLiteException e) {
                    Log.i(StringCipher.decrypt(StringDecryptor.decryptString("")), StringCipher.decrypt(StringDecryptor.decryptString("")) + e.getMessage());
                }
                break;
            case 3:
                break;
            default:
                return;
        }
        sqLiteDatabase.execSQL(StringCipher.decrypt(StringDecryptor.decryptString("")));
        // As in the version-2 step, an SQLiteException here is logged instead of propagating, so
        // onUpgrade still returns normally.
        try {
            sqLiteDatabase.execSQL(StringCipher.decrypt(StringDecryptor.decryptString("")));
        } catch (SQLiteException e) {
            Log.i(StringCipher.decrypt(StringDecryptor.decryptString("")), StringCipher.decrypt(StringDecryptor.decryptString("")) + e.getMessage());
        }
    }

    /**
     * Decodes text by XORing its characters with an AES key stream. The cipher tables and expanded
     * key are built once into the shared tables array, and each call mixes the hash of one stack
     * frame's class and method name into the starting block.
     */
    static public class StringDecryptor {

        /**
         * Slots 0 to 4 hold the S-box and four round tables, slot 5 the 44 expanded key words,
         * slot 6 the seed words and slot 7 the stack-frame index; the field is null until
         * initTables runs.
         */
        private static Object[] tables;

        static final String decryptString(String encoded)
        {
            // Tables are built lazily on the first call, which happens during this helper's static
            // initialisation.
            if (tables == null)
            {
                initTables();
            }

            // The key stream is seeded with the class and method name of a stack frame
            StackTraceElement[] stackTrace = Thread.currentThread()
                    .getStackTrace();
            // Uses the frame index chosen by findCallerIndex. The hash is XORed into all four seed
            // words, so the same input yields different characters depending on which class and
            // method sit at that depth.
            int callerHash =
                    (stackTrace[((Integer) tables[7]).intValue()]
                            .getClassName()
                            + stackTrace[((Integer) tables[7])
                            .intValue()].getMethodName()).hashCode();

            int[] seed = ((int[]) tables[6]);
            int key0 = seed[0] ^ callerHash;
            int key1 = seed[1] ^ callerHash;
            int key2 = seed[2] ^ callerHash;
            int key3 = callerHash ^ seed[3];
            int[] roundKeys = ((int[]) tables[5]);
            int[] t0 = ((int[]) tables[1]);
            int[] t1 = ((int[]) tables[2]);
            int[] t2 = ((int[]) tables[3]);
            int[] t3 = ((int[]) tables[4]);
            byte[] sbox = ((byte[]) tables[0]);
            // Decoding works on a copy of the input characters, so the caller's string is
            // untouched.
            char[] chars = encoded.toCharArray();
            boolean finished = false;
            // The loop body runs at most once; the flag and the outer catch only make any
            // exception end decoding with whatever characters were already changed.
            while (finished == false)
            {
                try
                {
                    for (int index = 0, length = chars.length; index < length; ++index)
                    {
                        // Every eight characters the key block is encrypted again
                        if ((index % 8) == 0)
                        {
                            // The block is XORed with key words 0 to 3, run through nine table
                            // rounds using words 4 to 39, then through a final S-box round with
                            // words 40 to 43. The result replaces the key block, so each block
                            // encrypts the previous one, and each 128-bit block yields eight
                            // 16-bit characters.
                            int state0 = key0 ^ roundKeys[0];
                            int state1 = key1 ^ roundKeys[1];
                            int state2 = key2 ^ roundKeys[2];
                            int state3 = key3 ^ roundKeys[3];

                            int round = 4;

                            while (round < 40)
                            {
                                // Each output word combines one byte from each state word, taking
                                // each byte from the next state word along, which folds the S-box,
                                // row shift and column mixing into four table lookups.
                                int next0 = t0[state0 & 0xff]
                                        ^ t1[state1 >> 8 & 0xff]
                                        ^ t2[state2 >> 16 & 0xff]
                                        ^ t3[state3 >>> 24]
                                        ^ roundKeys[round];

                                int next1 = t0[state1 & 0xff]
                                        ^ t1[state2 >> 8 & 0xff]
                                        ^ t2[state3 >> 16 & 0xff]
                                        ^ t3[state0 >>> 24]
                                        ^ roundKeys[round + 1];

                                int next2 = t0[state2 & 0xff]
                                        ^ t1[state3 >> 8 & 0xff]
                                        ^ t2[state0 >> 16 & 0xff]
                                        ^ t3[state1 >>> 24]
                                        ^ roundKeys[round + 2];

                                state3 = t0[state3 & 0xff]
                                        ^ t1[state0 >> 8 & 0xff]
                                        ^ t2[state1 >> 16 & 0xff]
                                        ^ t3[state2 >>> 24]
                                        ^ roundKeys[round + 3];

                                // Assigned only after all four new words exist, because each is
                                // computed from the old values of every state word; state3 can be
                                // overwritten early since its old value was already read for next0
                                // to next2.
                                state0 = next0;
                                state1 = next1;
                                state2 = next2;

                                round += 4;
                            }

                            // The last round skips column mixing and uses plain S-box bytes; the
                            // top byte is not masked because shifting it left by 24 discards its
                            // sign extension.
                            key0 = sbox[state0 & 0xff] & 0xff
                                    ^ (sbox[state1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[state2 >> 16 & 0xff] & 0xff) << 16
                                    ^ sbox[state3 >>> 24] << 24
                                    ^ roundKeys[round];

                            key1 = sbox[state1 & 0xff] & 0xff
                                    ^ (sbox[state2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[state3 >> 16 & 0xff] & 0xff) << 16
                                    ^ sbox[state0 >>> 24] << 24
                                    ^ roundKeys[round + 1];

                            key2 = sbox[state2 & 0xff] & 0xff
                                    ^ (sbox[state3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[state0 >> 16 & 0xff] & 0xff) << 16
                                    ^ sbox[state1 >>> 24] << 24
                                    ^ roundKeys[round + 2];

                            key3 = sbox[state3 & 0xff] & 0xff
                                    ^ (sbox[state0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[state1 >> 16 & 0xff] & 0xff) << 16
                                    ^ sbox[state2 >>> 24] << 24
                                    ^ roundKeys[round + 3];
                        }

                        try
                        {
                            // Each 32-bit key word covers two characters: the even position takes
                            // its upper 16 bits and the odd one its lower 16, since the compound
                            // XOR narrows to char. Example: key0 = 0x12345678 changes character 0
                            // by 0x1234 and character 1 by 0x5678.
                            switch (index % 8)
                            {
                                case 0 :
                                {
                                    chars[index] ^= ((key0 >> 16));
                                    break;
                                }

                                case 1 :
                                {
                                    chars[index] ^= ((key0));
                                    break;
                                }

                                case 2 :
                                {
                                    chars[index] ^= ((key1 >> 16));
                                    break;
                                }

                                case 3 :
                                {
                                    chars[index] ^= ((key1));
                                    break;
                                }

                                case 4 :
                                {
                                    chars[index] ^= ((key2 >> 16));
                                    break;
                                }

                                case 5 :
                                {
                                    chars[index] ^= ((key2));
                                    break;
                                }

                                case 6 :
                                {
                                    chars[index] ^= ((key3 >> 16));
                                    break;
                                }

                                case 7 :
                                {
                                    chars[index] ^= ((key3));
                                    break;
                                }
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }

                    finished = true;
                }
                catch (Exception e)
                {
                    finished = true;
                }
            }

            return new String(chars);
        }

        /**
         * Applies the S-box to each byte of a word independently, keeping byte positions, for the
         * key schedule's substitution step. Example: a low byte of 0 becomes 0x63, the value set
         * for sbox[0].
         */
        private static final int substituteWord(byte[] sbox,
                                                int word)
        {
            int result = sbox[14] << 16;

            boolean substituted = false;
            while (substituted == false)
            {
                substituted = true;
                try
                {
                    return sbox[word & 0xff] & 0xff
                            | (sbox[word >> 8 & 0xff] & 0xff) << 8
                            | (sbox[word >> 16 & 0xff] & 0xff) << 16
                            | sbox[word >> 24 & 0xff] << 24;
                }
                catch (Exception e)
                {
                }
            }

            boolean fallbackTried = false;
            while (fallbackTried == false)
            {
                fallbackTried = true;
                try
                {
                    result = sbox[word & 0x7f] >> 8;
                }
                catch (Exception e)
                {
                }
            }

            return result;
        }

        /**
         * Scans the current stack from frame 1 for the frame whose class name plus method name
         * hashes to the fixed constant, and stores its index in slot 7. If building a name throws,
         * the slot is set to 4, and if the scan itself throws it becomes 3.
         */
        private static final void findCallerIndex()
        {
            boolean failed = false;
            while (failed == false)
            {
                try
                {
                    StackTraceElement[] frames = Thread.currentThread()
                            .getStackTrace();
                    for (int frameIndex = 1, length = frames.length; frameIndex < length; ++frameIndex)
                    {
                        StringBuilder builder = new StringBuilder();

                        try
                        {
                            builder.append(frames[frameIndex].getClassName());
                            builder.append(frames[frameIndex].getMethodName());
                        }
                        catch (Exception e)
                        {
                            tables[7] = Integer.valueOf(4);
                        }
                        finally
                        {
                            // Compared in finally so the check still runs after reading a frame's
                            // names failed part way.
                            if (builder.toString().hashCode() == -492214907)
                            {
                                tables[7] = Integer.valueOf(frameIndex);
                                return;
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    failed = true;
                    continue;
                }

                return;
            }

            tables[7] = Integer.valueOf(3);
        }

        /**
         * Builds the tables in dependency order: the round tables need the S-box, the key schedule
         * needs the S-box and round constants, and findCallerIndex needs the tables array
         * assigned.
         */
        private static final void initTables()
        {
            int[] powers = new int[256];
            byte[] sbox = new byte[256];
            int[] t0 = new int[256];
            int[] t1 = new int[256];
            int[] t2 = new int[256];
            int[] t3 = new int[256];
            int[] rcon = new int[30];

            int generator = 1;
            // Fills powers with successive powers of 3 in GF(2^8) modulo 0x11b. Each step XORs the
            // value with its double, reducing when bit 7 overflows. Example: 1, 3, 5, 15, 17.
            for (int index = 0; index < 256; ++index)
            {
                powers[index] = generator;
                generator ^= (generator << 1)
                        ^ ((generator >>> 7) * 0x11b);
            }
            // Zero has no inverse, so its S-box entry is set directly; the loop below fills the
            // other 255 entries.
            sbox[0] = 99;

            try
            {
                for (int index = 0; index < 255; ++index)
                {
                    // powers[255 - index] is the multiplicative inverse of powers[index] because 3
                    // has order 255. The shifts and XORs then apply the affine transform by
                    // rotating the doubled-up byte.
                    int value = powers[255 - index];
                    value |= value << 8;
                    value ^= (value >> 4) ^ (value >> 5)
                            ^ (value >> 6) ^
                            (value >> 7);
                    sbox[powers[index]] = (byte) (value ^ 0x63);
                }

                for (int index = 0; index < 256; ++index)
                {
                    // The packed word has bytes 2s, s, s, 3s from low to high, where s is the
                    // S-box value. The other three tables are byte rotations of it, because a
                    // shift by -8 acts as a shift by 24 in Java.
                    int value = sbox[index] & 0xff;
                    int doubled = value << 1
                            ^ ((value >>> 7) * 0x11b);
                    int word = (doubled ^ ((value ^ doubled) << 24
                            ^ value << 16 ^ value << 8)) & ~0;
                    t0[index] = word;
                    t1[index] = word << 8 | word >>> -8;
                    t2[index] = word << 16 | word >>> -16;
                    t3[index] = word >>> -24 | word << 24;
                }

                int roundConstant = 1;
                // Round constants are successive doublings in the same field: 1, 2, 4 up to 0x80,
                // then 0x1b and 0x36. The key schedule reads only the first ten.
                for (int index = 0; index < 30; ++index)
                {
                    rcon[index] = roundConstant;
                    roundConstant =
                            (roundConstant << 1) ^ ((roundConstant >>> 7) *
                                    0x11b);
                }
            }
            catch (Exception e)
            {
            }

            // 128-bit key
            byte[] keyBytes = new byte[16];
            try
            {
                keyBytes[0] = 0x00;
                keyBytes[1] = 0x00;
                keyBytes[2] = 0x00;
                keyBytes[3] = 0x00;
                keyBytes[4] = 0x00;
                keyBytes[5] = 0x00;
                keyBytes[6] = 0x00;
                keyBytes[7] = 0x00;
            }
            catch (Exception e)
            {
            }
            finally
            {
                keyBytes[8] = 0x00;
                keyBytes[9] = 0x00;
                keyBytes[10] = 0x00;
                keyBytes[11] = 0x00;
                keyBytes[12] = 0x00;
                keyBytes[13] = 0x00;
                keyBytes[14] = 0x00;
                keyBytes[15] = 0x00;
            }

            int[] roundKeys = new int[44];
            try
            {
                // Packs the key bytes little-endian into the first four key words; because + binds
                // tighter than &, the index expression reduces to word itself for words 0 to 3.
                for (int offset = 0, word = 0;
                     offset < 16;
                     offset += 4, word += 1)
                {
                    roundKeys[((word >> 2) * 4) + word & 3] =
                            (keyBytes[offset] & 0xff) |
                                    (keyBytes[offset + 1] & 0xff) << 8 |
                                    (keyBytes[offset + 2] & 0xff) << 16 |
                                    keyBytes[offset + 3] << 24;
                }
            }
            catch (Exception e)
            {
            }

            try
            {
                // AES-128 expansion to 44 words: every fourth word first rotates the previous word
                // by one byte, substitutes it and XORs a round constant. Every word is then the
                // XOR of that value with the word four places back. Here the index expression
                // equals index.
                for (int index = 4; index < 44; ++index)
                {
                    int previous = index - 1;
                    int temp = roundKeys[((previous >> 2) * 4) +
                            (previous & 3)];
                    if ((index % 4) == 0)
                    {
                        temp =
                                substituteWord(sbox, rotateRight(temp, 8))
                                        ^ rcon[(index / 4) - 1];
                    }
                    int back = index - 4;
                    roundKeys[((index >> 2) * 4) + (index & 3)] =
                            roundKeys[((back >> 2) * 4) +
                                    (back & 3)]
                                    ^ temp;
                }
            }
            catch (Exception e)
            {
            }

            // tables must be assigned before findCallerIndex runs, since that method writes slot 7
            // through the field.
            Object[] values = new Object[8];
            values[0] = sbox;
            values[1] = t0;
            values[2] = t1;
            values[3] = t2;
            values[4] = t3;
            values[5] = roundKeys;
            values[6] = new int[]{};
            tables = values;

            findCallerIndex();
        }

        /**
         * Java masks int shift counts to five bits, so a shift by -distance is a shift by 32 -
         * distance. Example: rotateRight(0x11223344, 8) gives 0x44112233.
         */
        private static final int rotateRight(int value, int distance)
        {
            return value << -distance | value >>> distance;
        }
    }
}
