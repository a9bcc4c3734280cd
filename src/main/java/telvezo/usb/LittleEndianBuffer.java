/*
 * Fixed-capacity wrapper over a ByteBuffer that reads and writes numbers in little-endian order.
 * Every get or put moves one shared position forward. Reading or writing past the capacity throws
 * the standard ByteBuffer underflow or overflow exceptions. Booleans are stored as a single byte,
 * 1 or 0.
 */
package telvezo.usb;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class LittleEndianBuffer {
    private ByteBuffer buffer;

    /**
     * Marks position 0 so that rewind returns to the start, until a peek moves the mark.
     */
    LittleEndianBuffer(int capacity) {
        buffer = ByteBuffer.allocate(capacity);
        ((Buffer) buffer).mark();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    void rewind () {
        ((Buffer) buffer).reset();
    }

    byte[] getArray () {
        return buffer.array();
    }

    int getPosition() {
        return buffer.position();
    }

    int getCapacity() {
        return buffer.capacity();
    }

    byte getByte () {
        return buffer.get();
    }

    void putByte(byte b) {
        buffer.put(b);
    }

    /**
     * Marks the current position, reads, then resets, so the position is unchanged. The mark stays
     * at this spot, so a later rewind returns here instead of to 0.
     */
    byte peekByte () {
        ((Buffer) buffer).mark();
        byte ret = getByte();
        ((Buffer) buffer).reset();
        return ret;
    }

    short getShort () {
        return buffer.getShort();
    }

    void putShort(short s) {
        buffer.putShort(s);
    }

    short peekShort () {
        ((Buffer) buffer).mark();
        short ret = getShort();
        ((Buffer) buffer).reset();
        return ret;
    }

    int getInt () {
        return buffer.getInt();
    }

    void putInt(int i) {
        buffer.putInt(i);
    }

    long getLong() {return buffer.getLong();}

    void putLong(long l){buffer.putLong(l);}

    long readLong() {return getLong();}

    void writeLong(long l) {putLong(l);}

    void readBytes(byte[] b) {
        buffer.get(b);
    }

    void writeBytes(byte[] b) {
        buffer.put(b);
    }

    boolean getBoolean(){return getByte() != 0;}

    void putBoolean(boolean b){putByte(b ? (byte)1 : (byte)0);}
}
