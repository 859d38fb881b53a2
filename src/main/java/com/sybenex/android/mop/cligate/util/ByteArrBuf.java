/*
 * Collects bytes written in pieces into one array that grows as needed, and tracks how many bytes
 * are valid.
 */
package com.sybenex.android.mop.cligate.util;

/**
 * A growable byte buffer for the packet reader. getRawData() returns a copy of exactly size()
 * bytes.
 */
public class ByteArrBuf {

    private byte[] mBuf;
    private int mCount;

    public ByteArrBuf(int initialSize) {
        // Capacity is at least 16, even for a zero or negative initialSize.
        mBuf = new byte[Math.max(initialSize, 16)];
    }

    public void write(byte[] b, int off, int len) {
        // The bounds check runs before anything changes, so a bad range leaves the buffer as it
        // was.
        if (off < 0 || len < 0 || off + len > b.length) {
            throw new IndexOutOfBoundsException();
        }
        if (mCount + len > mBuf.length) {
            // Growth either doubles the capacity or goes to the exact size needed, whichever is
            // larger. For example, with capacity 16 and 10 bytes held, writing 30 bytes grows to
            // max(32, 40) = 40.
            byte[] grown = new byte[Math.max(mBuf.length * 2, mCount + len)];
            System.arraycopy(mBuf, 0, grown, 0, mCount);
            mBuf = grown;
        }
        System.arraycopy(b, off, mBuf, mCount, len);
        mCount += len;
    }

    public int size() {
        return mCount;
    }

    public void reset() {
        // The array is kept, and later writes overwrite the old bytes.
        mCount = 0;
    }

    public byte[] getRawData() {
        return getRawData(0, mCount);
    }

    public byte[] getRawData(int off, int len) {
        // The range must lie within the valid bytes, not the whole capacity.
        if (off < 0 || len < 0 || off + len > mCount) {
            throw new IndexOutOfBoundsException();
        }
        byte[] out = new byte[len];
        System.arraycopy(mBuf, off, out, 0, len);
        return out;
    }
}
