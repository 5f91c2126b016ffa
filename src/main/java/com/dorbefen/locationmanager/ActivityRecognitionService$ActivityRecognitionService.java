/*
 * Builds AES-128 lookup tables and a round-key schedule once, then turns an encoded string into
 * plain text by XORing its chars with an AES keystream. decrypt calls initTables lazily.
 * initTables fills the shared decodeTables array: S-box at slot 0, four round tables at slots 1 to
 * 4, round keys at slot 5 and seed words at slot 6. resolveCallerIndex then writes a stack-frame
 * index to slot 7. decrypt mixes the hash of the class and method name at that frame into the
 * seed, so the output depends on where the call sits.
 */
package com.dorbefen.locationmanager;

public class ActivityRecognitionService$ActivityRecognitionService {
	/**
	 * Shared by every decrypt call and null until the first one; its slots are listed in the
	 * overview.
	 */
	private static Object[] decodeTables;

	private static final void initTables() {
		int[] powers = new int[256];
		byte[] sbox = new byte[256];
		int[] table0 = new int[256];
		int[] table1 = new int[256];
		int[] table2 = new int[256];
		int[] table3 = new int[256];
		int[] rcon = new int[30];

		int value = 1;
		// Each step sets value to value times 3 in GF(2^8): it XORs value with its doubled form,
		// and the top-bit term reduces bit 8 away, giving 1, 3, 5, 15, and so on.
		for (int n = 0; n < 256; n++) {
			powers[n] = value;
			value ^= value << 1 ^ (value >>> 7) * 283;
		}

		sbox[0] = 99;
		// Because 3^255 is 1, powers[255 - n] is the inverse of powers[n]. The shifts of the
		// doubled copy act as byte rotations for the affine step. Zero has no inverse, so sbox[0]
		// is set above.
		for (int n = 0; n < 255; n++) {
			int inverse = powers[255 - n];
			int doubled = inverse | inverse << 8;
			sbox[powers[n]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
		}
		for (int n = 0; n < 256; n++) {
			// Masking undoes Java's sign extension of the byte.
			int s = sbox[n] & 0xff;
			int s2 = s << 1 ^ (s >>> 7) * 283;
			// Packs 2s, s, s and 3s into the bytes from low to high. The next lines store the same
			// word rotated left by 8, 16 and 24 bits, because a negative shift count uses only its
			// low five bits, so >>> -8 acts as >>> 24.
			int column = (s2 ^ ((s ^ s2) << 24 ^ s << 16 ^ s << 8)) & ~0;
			table0[n] = column;
			table1[n] = column << 8 | column >>> -8;
			table2[n] = column << 16 | column >>> -16;
			table3[n] = column >>> -24 | column << 24;
		}
		int roundConstant = 1;
		// Doubles in the field each step, so the entries run 1, 2, 4 up to 128, then continue
		// reduced.
		for (int n = 0; n < 30; n++) {
			rcon[n] = roundConstant;
			roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
		}

		byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		// AES-128 key schedule
		int[] roundKeys = new int[44];
		int offset = 0;
		int word = 0;
		// Packs the 16 key bytes little-endian into words 0 to 3.
		while (offset < 16) {
			int slot = (word >> 2) * 4 + word & 3;
			roundKeys[slot] = (key[offset + 1] & 0xff) << 8 | key[offset] & 0xff | (key[offset + 2] & 0xff) << 16
					| key[offset + 3] << 24;
			offset += 4;
			word++;
		}
		// Word n is word n-4 XOR word n-1. Every fourth word first goes through rotateRight,
		// subWord and rcon[n/4 - 1], so n = 8 uses rcon[1]. The index form (n >> 2) * 4 + (n & 3)
		// is just n.
		for (int n = 4; n < 44; n++) {
			int prev = n - 1;
			int temp = roundKeys[(prev >> 2) * 4 + (prev & 3)];
			if (n % 4 == 0) {
				temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[n / 4 - 1];
			}
			int back = n - 4;
			roundKeys[(n >> 2) * 4 + (n & 3)] = roundKeys[(back >> 2) * 4 + (back & 3)] ^ temp;
		}

		Object[] tables = new Object[8];
		tables[0] = sbox;
		tables[1] = table0;
		tables[2] = table1;
		tables[3] = table2;
		tables[4] = table3;
		tables[5] = roundKeys;
		tables[6] = new int[] {};
		decodeTables = tables;
		// Must run after decodeTables is assigned, because it writes slot 7. If no frame matches,
		// slot 7 is not written.
		resolveCallerIndex();
	}

	/**
	 * Finds the stack frame whose class and method name hash to a fixed value and
	 * stores its index, used later to pick the caller's frame.
	 */
	private static final void resolveCallerIndex() {
		try {
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			int length = stack.length;
			for (int index = 1; index < length; index++) {
				StringBuilder frameName = new StringBuilder();
				try {
					try {
						frameName.append(stack[index].getClassName());
						frameName.append(stack[index].getMethodName());
					} catch (Exception e) {
						decodeTables[7] = Integer.valueOf(4);
					}
				} finally {
					// The check sits in finally, so it still runs on a partial name after an
					// exception and can overwrite the 4 stored there.
					if (frameName.toString().hashCode() == 629706050) {
						decodeTables[7] = Integer.valueOf(index);
						return;
					}
				}
			}
		} catch (Exception e) {
			decodeTables[7] = Integer.valueOf(3);
		}
	}

	/**
	 * Applies the S-box to each byte of the word. The low three lookups are masked so sign bits
	 * cannot spill into higher bytes, and the top byte's sign bits shift out.
	 */
	private static final int subWord(byte[] sbox, int word) {
		int fallback = sbox[14] << 16;
		try {
			return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
					| (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
		} catch (Exception e) {
			// use the fallback below
		}
		try {
			fallback = sbox[word & 0x7f] >> 8;
		} catch (Exception e) {
			// keep the previous fallback
		}
		return fallback;
	}

	/**
	 * A shift by -distance equals 32 - distance, so this rotates right.
	 */
	private static final int rotateRight(int value, int distance) {
		return value << -distance | value >>> distance;
	}

	/**
	 * Decrypts a string with an AES keystream seeded from the calling class and method name.
	 */
	static final String decrypt(String value) {
		if (decodeTables == null) {
			initTables();
		}
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		// This index was found on a deeper stack, inside initTables inside decrypt, but it is read
		// against decrypt's own stack.
		int currElement = ((Integer) decodeTables[7]).intValue();
		int encodeValue = (stack[currElement].getClassName() + stack[currElement].getMethodName()).hashCode();

		int[] counter = (int[]) decodeTables[6];
		int x0 = counter[0] ^ encodeValue;
		int x1 = counter[1] ^ encodeValue;
		int x2 = counter[2] ^ encodeValue;
		int x3 = encodeValue ^ counter[3];

		int[] roundKeys = (int[]) decodeTables[5];
		int[] table0 = (int[]) decodeTables[1];
		int[] table1 = (int[]) decodeTables[2];
		int[] table2 = (int[]) decodeTables[3];
		int[] table3 = (int[]) decodeTables[4];
		byte[] sbox = (byte[]) decodeTables[0];
		char[] data = value.toCharArray();

		// A new block is made before char 0 and every 8 chars after it, so a 10-char string uses
		// two blocks.
		for (int i = 0; i < data.length; i++) {
			if (i % 8 == 0) {
				// encrypt the current block to produce the next keystream block
				int a0 = x0 ^ roundKeys[0];
				int a1 = x1 ^ roundKeys[1];
				int a2 = x2 ^ roundKeys[2];
				int a3 = x3 ^ roundKeys[3];
				int k = 4;
				while (k < 36) {
					int b0 = table0[a0 & 0xFF] ^ table1[a1 >> 8 & 0xFF] ^ table2[a2 >> 16 & 0xFF] ^ table3[a3 >>> 24] ^ roundKeys[k];
					int b1 = table0[a1 & 0xFF] ^ table1[a2 >> 8 & 0xFF] ^ table2[a3 >> 16 & 0xFF] ^ table3[a0 >>> 24] ^ roundKeys[k + 1];
					int b2 = table0[a2 & 0xFF] ^ table1[a3 >> 8 & 0xFF] ^ table2[a0 >> 16 & 0xFF] ^ table3[a1 >>> 24] ^ roundKeys[k + 2];
					int b3 = table0[a3 & 0xFF] ^ table1[a0 >> 8 & 0xFF] ^ table2[a1 >> 16 & 0xFF] ^ table3[a2 >>> 24] ^ roundKeys[k + 3];
					k += 4;
					a0 = table0[b0 & 0xFF] ^ table1[b1 >> 8 & 0xFF] ^ table2[b2 >> 16 & 0xFF] ^ table3[b3 >>> 24] ^ roundKeys[k];
					a1 = table0[b1 & 0xFF] ^ table1[b2 >> 8 & 0xFF] ^ table2[b3 >> 16 & 0xFF] ^ table3[b0 >>> 24] ^ roundKeys[k + 1];
					a2 = table0[b2 & 0xFF] ^ table1[b3 >> 8 & 0xFF] ^ table2[b0 >> 16 & 0xFF] ^ table3[b1 >>> 24] ^ roundKeys[k + 2];
					a3 = table0[b3 & 0xFF] ^ table1[b0 >> 8 & 0xFF] ^ table2[b1 >> 16 & 0xFF] ^ table3[b2 >>> 24] ^ roundKeys[k + 3];
					k += 4;
				}
				int b0 = table0[a0 & 0xFF] ^ table1[a1 >> 8 & 0xFF] ^ table2[a2 >> 16 & 0xFF] ^ table3[a3 >>> 24] ^ roundKeys[k];
				int b1 = table0[a1 & 0xFF] ^ table1[a2 >> 8 & 0xFF] ^ table2[a3 >> 16 & 0xFF] ^ table3[a0 >>> 24] ^ roundKeys[k + 1];
				int b2 = table0[a2 & 0xFF] ^ table1[a3 >> 8 & 0xFF] ^ table2[a0 >> 16 & 0xFF] ^ table3[a1 >>> 24] ^ roundKeys[k + 2];
				int b3 = table0[a3 & 0xFF] ^ table1[a0 >> 8 & 0xFF] ^ table2[a1 >> 16 & 0xFF] ^ table3[a2 >>> 24] ^ roundKeys[k + 3];
				k += 4;
				// The block output replaces x and is encrypted again for the next block, so the
				// keystream depends only on the seed and the position.
				x0 = sbox[b0 & 0xFF] & 0xFF ^ (sbox[b1 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[b2 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[b3 >>> 24] << 24 ^ roundKeys[k];
				x1 = sbox[b1 & 0xFF] & 0xFF ^ (sbox[b2 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[b3 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[b0 >>> 24] << 24 ^ roundKeys[k + 1];
				x2 = sbox[b2 & 0xFF] & 0xFF ^ (sbox[b3 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[b0 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[b1 >>> 24] << 24 ^ roundKeys[k + 2];
				x3 = sbox[b3 & 0xFF] & 0xFF ^ (sbox[b0 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[b1 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[b2 >>> 24] << 24 ^ roundKeys[k + 3];
			}

			// Each word gives its high 16 bits, then its low 16 through the char cast. Since this
			// is XOR, applying it twice restores the input.
			switch (i % 8) {
				case 0:
					data[i] = (char)(data[i] ^ x0 >> 16);
					break;
				case 1:
					data[i] = (char)(data[i] ^ x0);
					break;
				case 2:
					data[i] = (char)(data[i] ^ x1 >> 16);
					break;
				case 3:
					data[i] = (char)(data[i] ^ x1);
					break;
				case 4:
					data[i] = (char)(data[i] ^ x2 >> 16);
					break;
				case 5:
					data[i] = (char)(data[i] ^ x2);
					break;
				case 6:
					data[i] = (char)(data[i] ^ x3 >> 16);
					break;
				case 7:
					data[i] = (char)(data[i] ^ x3);
			}
		}
		return new String(data);
	}
}
