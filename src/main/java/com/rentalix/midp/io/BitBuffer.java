/*
 * Packs values of any bit width into a growable array of longs and reads them back in the same
 * order, first in, first out. writePos and readPos are absolute bit indexes used by every method:
 * writes append at writePos, readBits consumes from readPos, and size, getBit and setBit all count
 * from readPos. Bit n lives in word n>>6 at position n&63, and each value is stored most
 * significant bit first.
 */
package com.rentalix.midp.io;

/**
 * An array that stores only bits.
 */
public class BitBuffer
{
    private long[] words;
    private int writePos, readPos;

    public BitBuffer()
    {
        words = new long[40];
    }

    public BitBuffer(int capacity)
    {
        words = new long[wordCount(capacity)];
    }

    public final int size()
    {
        return writePos-readPos;
    }

    public final void setLength(int len)
    {
        ensureCapacity(len);
        writePos = len;
    }

    public final void ensureCapacity(int size)
    {
        // Growth at least doubles the array: needing 41 words while holding 40 gives 80.
        int wc = wordCount(size);
        if (wc > words.length)
        {
            if (wc < 2*words.length)
                wc = 2*words.length;
            long[] nw = new long[wc];
            System.arraycopy(words, 0, nw, 0, words.length);
            words = nw;
        }
    }
    /**
     * Write a value, using a width
     */
    public final void writeBits(int val, int width)
    {
        ensureCapacity(writePos+width);
        if (val == 0)
            writePos += width;
        else
            for (int i = 1<<(width-1); i != 0; i >>>= 1, writePos++)
                if ((val&i) != 0)
                    words[writePos>>6] |= 1L<<(writePos&0x3f);
    }

    /**
     * Write bytes
     */
    public final void writeBytes(final byte bytes[], final int offset, final int count)
    {
        ensureCapacity(writePos+(count<<3));
        // With offset 0 and count 6, the loop packs bytes 0 to 3 into one 32-bit value, and
        // count&3 leaves bytes 4 and 5 for the byte-by-byte tail.
        final int limit = offset+count-4;
        int i = offset-1;
        while (i < limit) /* Four bytes at a time */
            writeBits((bytes[++i]<<24)|
                      ((bytes[++i]&0xff)<<16)|
                      ((bytes[++i]&0xff)<<8)|
                      (bytes[++i]&0xff), 32);
        for (int j = count&3; j-- > 0; )
            writeBits(bytes[++i], 8);
    }

    /**
     * Get an integer, using a width
     */
    public final int readBits(int width)
    {
        int bits = writePos-readPos;
        // With nothing left to read, this returns width one-bits, for example 255 for width 8.
        if (bits == 0)
            return -1 >>> (32 - width);
        if (bits > width)
            bits = width;
        int result = 0, i = 0;
        for (; i < bits; i++) {
            result <<= 1;
            if ((words[readPos>>6]&
                 1L<<(readPos&0x3f)) != 0)
                result |= 1;
            readPos++;
        }
        // When fewer than width bits remain, the missing low bits are filled with ones.
        for (; i++ < width; )
          result = (result << 1) | 1;
        return result;
    }

    public boolean getBit(int ndx)
    {
        int p = ndx+readPos;
        return (words[p>>6]&1L<<(p&0x3f)) != 0;
    }

    public void setBit(int ndx)
    {
        int p = ndx+readPos;
        words[p>>6] |= 1L<<(p&0x3f);
    }

    private static int wordCount(int size)
    {
        // Rounds bits up to whole 64-bit words: 64 bits give 1 word, 65 give 2, and 0 gives 0.
        return 1+((size-1)>>6);
    }
}
