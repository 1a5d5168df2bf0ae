/*
 * Immutable bit vector over an array of 64-bit words, where bit i lives in word i>>6 at position
 * i&63 and bits beyond the array read as zero. The readers getBit, getBits and fromIndices
 * tolerate short arrays, while withBit, withBits and shiftedLeft copy the array and widen it only
 * as far as the written bits need. withBit and withBits return this instance when nothing would
 * change. Equality and hashing compare the raw word arrays, so two vectors with the same set bits
 * but different array lengths are not equal.
 */
package app.railway.control;

import java.util.Arrays;

public final class BitVector {
	private static final long[] EMPTY_WORDS = {};
	public static final BitVector EMPTY = new BitVector(EMPTY_WORDS);

	/**
	 * This class never writes the array after construction; every changing operation builds a new
	 * array instead.
	 */
	private final long[] words;

	private BitVector(final long... words) {
		this.words = words;
	}

	/**
	 * Shifts bits up by one and puts carry in bit 0; a set top bit moves into a second word. E.g.
	 * of(true, 5) gives the single word 11, and of(false, Long.MIN_VALUE) gives words [0, 1];
	 * false with 0 gives EMPTY.
	 */
	public static BitVector of(boolean carry, long bits) {
		if (!carry && bits == 0) {
			return EMPTY;
		} else {
			final long newBits = bits << 1;
			final long lastWord = carry ? newBits | 1 : newBits;

			if (bits >= 0) {
				return new BitVector(lastWord);
			} else {
				final long previousCarry = (bits >>> 63) & 1;
				return new BitVector(lastWord, previousCarry);
			}
		}
	}

	public final static BitVector ofWords(final long... words) {
		return new BitVector(words);
	}

	public int wordCount() {
		return words.length;
	}

	public long getWord(final int index) {
		return words[index];
	}

	/**
	 * Reads count bits starting at from, joining two words when the range crosses a boundary. E.g.
	 * from 60 and count 8 take bits 60 to 63 of word 0 as result bits 0 to 3, and bits 0 to 3 of
	 * word 1, shifted up by 64-60, as result bits 4 to 7.
	 */
	public long getBits(final int from, final int count) {
		final long[] localWords = words;
		final int length = localWords.length;
		int current = from >> 6;

		if (count <= 0 || current >= length) {
			return 0;
		} else {
			final int position = from & 63;
			long result = localWords[current] >>> position;
			int bitsInCurrent = position + count - 64;
			if (bitsInCurrent > 0 && current + 1 < length) {
				result |= localWords[current + 1] << (count - bitsInCurrent);
			}
			// The mask is skipped at 64 because 1L<<64 would wrap to 1 and wipe the result.
			return count < 64 ? (result & (1L << count) - 1) : result;
		}
	}

	/**
	 * Gathers the bit at each listed index into result bit i, e.g. indexes (3, 0) put bit 3 into
	 * bit 0 and bit 0 into bit 1; indexes past the 64th are ignored.
	 */
	public long fromIndices(final int... indexes) {
		final int length = Math.min(indexes.length, 64);
		long result = 0;

		for (int i = 0; i < length; i++) {
			final int index = indexes[i];

			if (getBit(index)) {
				result |= (1L << i);
			}
		}

		return result;
	}

	public BitVector withBit(final int index, final boolean value) {
		// Clearing a bit beyond the array already matches, so the vector is not grown in that
		// case.
		if (getBit(index) == value) {
			return this;
		} else {
			final int length = words.length;
			final int wordIndex = index >> 6;
			final long mask = 1L << (index & 63);
			final long[] result = new long[Math.max(length, wordIndex + 1)];

			for (int i = 0; i < length; i++) {
				result[i] = words[i];
			}

			if (value) {
				result[wordIndex] |= mask;
			} else {
				result[wordIndex] &= ~mask;
			}

			return new BitVector(result);
		}
	}

	/**
	 * Writes the low count bits of value starting at from. E.g. value 0xAB, count 8 and from 60
	 * put 0xB into bits 60 to 63 of word 0 and 0xA into bits 0 to 3 of word 1; the array grows by
	 * up to two words as needed.
	 */
	public BitVector withBits(final long value, final int count, final int from) {
		final long mask = count < 64 ? ((1L << count) - 1) : -1L;
		final long newValue = value & mask;

		if (count <= 0 || getBits(from, count) == newValue) {
			return this;
		} else {
			final int length = words.length;
			final int wordIndex = from >> 6;
			final int position = from & 63;
			final int bitsInCurrent = position + count - 64;
			final boolean other = bitsInCurrent > 0;
			final long[] result = new long[Math.max(length, wordIndex + (other ? 2 : 1))];

			for (int i = 0; i < length; i++) {
				result[i] = words[i];
			}

			// Shifting the mask by position drops the bits that spill over, so only this word's
			// part is cleared here.
			result[wordIndex] &= ~(mask << position);
			result[wordIndex] |= (newValue << position);

			if (other) {
				final int othBits = count - bitsInCurrent;
				// Clears the low bitsInCurrent bits of the next word, since mask>>>othBits keeps
				// exactly that many ones.
				result[wordIndex + 1] &= (-1L ^ mask >>> othBits);
				result[wordIndex + 1] |= newValue >>> othBits;
			}

			return new BitVector(result);
		}
	}

	/**
	 * Flips the lowest bits
	 *
	 * @param pos the number of bits to flip
	 * @return a copy with the lowest {@code pos} bits flipped, or this instance if {@code pos<=0}
	 */
	public BitVector shiftedLeft(int pos) {
		if (pos <= 0) return this;
		else {
			final int length = words.length;
			// Widens to cover pos bits, e.g. pos 70 needs two words.
			final int newLength = Math.max(((pos - 1) >> 6) + 1, length);
			final long[] result = new long[newLength];

			for (int i = 0; i < newLength; i++, pos -= 64) {
				// All ones for words fully inside pos, a partial mask for the word where pos ends
				// and zero after it, so pos 70 XORs word 0 with -1 and word 1 with 0x3F; later
				// words are kept as they are.
				final long nValue = pos <= 0 ? 0L : pos < 64 ? (1L << pos) - 1 : -1L;
				final long next;

				if (i < length) {
					next = nValue ^ words[i];
				} else {
					next = nValue;
				}

				result[i] = next;
			}

			return new BitVector(result);
		}
	}

	final public boolean isAnySet() {
		for (int i = 0; i < words.length; i++) {
			if (words[i] != 0) {
				return true;
			}
		}

		return false;
	}

	final public boolean getBit(final int index) {
		final int wordIndex = index >> 6;
		final long[] localWords = words;

		if (wordIndex >= localWords.length) {
			return false;
		} else {
			final long mask = 1L << (index & 63);
			return (localWords[wordIndex] & mask) != 0;
		}
	}

	@Override
	final public boolean equals(final Object object) {
		if (this == object) {
			return true;
		} else if (object == null || this.getClass() != object.getClass()) {
			return false;
		} else {
			final BitVector that = (BitVector) object;
			return Arrays.equals(words, that.words);
		}
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(words);
	}

	@Override
	public String toString() {
		final int length = words.length;
		final StringBuilder result = new StringBuilder(length * 64 + 10);
		result.append("Functions=");

		// Prints the highest word first and each word from bit 63 down, so bit 0 is the last
		// digit; EMPTY prints only the label.
		for (int index = length - 1; index >= 0; index--) {
			final long word = words[index];

			for (int j = 63; j >= 0; j--) {
				final long mask = 1L << j;
				final boolean contains = (mask & word) != 0;
				result.append(contains ? '1' : '0');
			}
		}

		return result.toString();
	}
}
