/*
 * Declares the read and write calls for TL values. For each read, the exception flag says whether
 * running past the end throws or yields a default. SerializedData implements it over a byte array,
 * and TLObject serializes through these calls alone.
 */
package org.telegram.tgnet;

/** A stream of TL values: little-endian numbers, length-prefixed bytes and strings. */
public abstract class AbstractSerializedData {

    public abstract void writeInt32(int x);

    public abstract void writeInt64(long x);

    public abstract void writeBool(boolean value);

    public abstract void writeDouble(double d);

    public abstract void writeByteArray(byte[] b);

    public abstract void writeString(String s);

    public abstract int readInt32(boolean exception);

    public abstract long readInt64(boolean exception);

    public abstract boolean readBool(boolean exception);

    public abstract double readDouble(boolean exception);

    public abstract byte[] readByteArray(boolean exception);

    public abstract String readString(boolean exception);

    /**
     * In SerializedData, this is the cursor: bytes written so far, or bytes consumed when reading.
     */
    public abstract int length();
}
