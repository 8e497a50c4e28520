/*
 * Holds TL values in a byte array behind one cursor, position, used for writing and reading alike.
 * Writes go through put, which stores little-endian bytes and grows the buffer as needed. Reads go
 * through get, which either throws past the end or returns 0 and parks the cursor at the end. In
 * counting mode nothing is stored and only position moves, which is how TLObject.getObjectSize
 * measures a value.
 */
package org.telegram.tgnet;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** TL values in a byte array: written to a growing buffer, or read from given bytes. */
public class SerializedData extends AbstractSerializedData {

    /**
     * For writing, the buffer may be longer than the data; toByteArray trims it to position.
     */
    private byte[] buffer;
    private int position;
    /**
     * When true, writes only advance position and never touch the buffer.
     */
    private final boolean justCalc;

    public SerializedData() {
        this(32);
    }

    public SerializedData(int size) {
        // Never smaller than 4 bytes, so the doubling growth never starts from zero.
        buffer = new byte[Math.max(size, 4)];
        justCalc = false;
    }

    /** Counts the bytes that would be written, without keeping them. */
    public SerializedData(boolean calculate) {
        buffer = new byte[0];
        justCalc = calculate;
    }

    public SerializedData(byte[] data) {
        // The given array is used as is, not copied, and is read from its start.
        buffer = data;
        justCalc = false;
    }

    private void ensure(int bytes) {
        if (!justCalc && position + bytes > buffer.length) {
            // Grows to double the size, or to exactly the size needed when that is larger.
            // Example: 32 bytes with position 30 and 8 more to write becomes max(64, 38) = 64.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, position + bytes));
        }
    }

    private void put(long value, int bytes) {
        if (!justCalc) {
            ensure(bytes);
            for (int i = 0; i < bytes; i++) {
                // Little-endian: the int 0x01020304 is stored as 04 03 02 01.
                buffer[position + i] = (byte) (value >> (8 * i));
            }
        }
        position += bytes;
    }

    private long get(int bytes, boolean exception) {
        if (position + bytes > buffer.length) {
            if (exception) {
                throw new RuntimeException("read past the end: " + (position + bytes) + " > " + buffer.length);
            }
            // Parking the cursor at the end makes every later read also return 0 without moving,
            // which TLObject's list check relies on.
            position = buffer.length;
            return 0;
        }
        long value = 0;
        for (int i = 0; i < bytes; i++) {
            // Masking with 0xff keeps a negative byte from sign-extending over the higher bytes.
            value |= (buffer[position + i] & 0xffL) << (8 * i);
        }
        position += bytes;
        return value;
    }

    @Override
    public void writeInt32(int x) {
        put(x, 4);
    }

    @Override
    public void writeInt64(long x) {
        put(x, 8);
    }

    @Override
    public void writeBool(boolean value) {
        // A bool takes four bytes, 1 or 0; when read back, any non-zero value counts as true.
        put(value ? 1 : 0, 4);
    }

    @Override
    public void writeDouble(double d) {
        // Stores the raw IEEE bits, so NaN payloads and -0.0 come back unchanged.
        put(Double.doubleToRawLongBits(d), 8);
    }

    @Override
    public void writeByteArray(byte[] b) {
        // The length prefix is four bytes, followed by the bytes themselves with no padding.
        put(b.length, 4);
        if (!justCalc) {
            ensure(b.length);
            System.arraycopy(b, 0, buffer, position, b.length);
        }
        position += b.length;
    }

    @Override
    public void writeString(String s) {
        writeByteArray(s.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public int readInt32(boolean exception) {
        return (int) get(4, exception);
    }

    @Override
    public long readInt64(boolean exception) {
        return get(8, exception);
    }

    @Override
    public boolean readBool(boolean exception) {
        return get(4, exception) != 0;
    }

    @Override
    public double readDouble(boolean exception) {
        return Double.longBitsToDouble(get(8, exception));
    }

    @Override
    public byte[] readByteArray(boolean exception) {
        int length = readInt32(exception);
        // A negative length or one longer than the rest of the buffer throws, or yields an empty
        // array; either way the cursor stays just after the length prefix.
        if (length < 0 || length > buffer.length - position) {
            if (exception) {
                throw new RuntimeException("byte array of " + length + " past the end");
            }
            return new byte[0];
        }
        byte[] b = Arrays.copyOfRange(buffer, position, position + length);
        position += length;
        return b;
    }

    @Override
    public String readString(boolean exception) {
        // Empty text comes back for a bad length when exception is false.
        return new String(readByteArray(exception), StandardCharsets.UTF_8);
    }

    @Override
    public int length() {
        return position;
    }

    public byte[] toByteArray() {
        // A copy trimmed to position, so later writes don't change it.
        return Arrays.copyOf(buffer, position);
    }

    public void cleanup() {
        // Drops the data and resets the cursor; the object can then only write, starting over.
        buffer = new byte[0];
        position = 0;
    }
}
