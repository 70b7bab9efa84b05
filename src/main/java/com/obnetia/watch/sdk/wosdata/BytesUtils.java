/*
 * Static helpers that read and write 16- and 32-bit integers least significant byte first, either
 * at an index of a byte array or appended to an ArrayList<Byte>. The array variants take the
 * cursor by value, so callers must advance their own position.
 */
package com.obnetia.watch.sdk.wosdata;

import java.util.ArrayList;

/**
 * 字节操作类
 *
 */
public class BytesUtils {

    /**
     * 读取低位优先的Integer类型数据
     */
    public static int readInt(byte[] stream, int cursor) {
        int tem1, tem2, tem3, tem4;

        // Masking with 0xff turns the signed byte into 0..255; without it a byte of 0xFF would
        // become -1 and set every high bit when ORed. Example: bytes 01 02 00 00 give 1 | 2<<8 =
        // 513.
        tem1 = stream[cursor++] & 0xff;

        tem2 = stream[cursor++] & 0xff;

        tem3 = stream[cursor++] & 0xff;

        tem4 = stream[cursor++] & 0xff;

        int temp;

        temp = tem1 | (tem2 << 8) | (tem3 << 16) | (tem4 << 24);

        return temp;
    }

    public static byte readByte(byte[] data, int index) {
        return data[index];
    }

    /**
     * 读取低位优先的Short类型数据
     */
    public static short readShort(byte[] stream, int cursor) {
        short tem1, tem2;

        tem1 = (short) (stream[cursor++] & 0xff);
        tem2 = (short) (stream[cursor++] & 0xff);

        // tem2 << 8 is computed as an int and the cast keeps the low 16 bits, so bytes FF FF give
        // -1.
        return (short) (tem1 | (tem2 << 8));
    }


    /**
     * 写入低位优先的short
     */
    public static void writeShort(byte[] stream, int cursor, short value) {
        // The lowest byte goes first, and >>> 8 with the mask picks the high byte; the array needs
        // two free bytes from cursor.
        stream[cursor++] = (byte) (value & 0xFF);
        stream[cursor++] = (byte) ((value >>> 8) & 0xFF);
    }

    /**
     * 写入一个低位优先的short
     */
    public static void writeShort(ArrayList<Byte> stream, short value) {
        stream.add((byte) (value & 0xFF));
        stream.add((byte) ((value >>> 8) & 0xFF));
    }

    /**
     * 写入低位优先的int
     */
    public static void writeInt(byte[] stream, int cursor, int value) {
        // Four bytes from cursor must exist; bytes go out lowest first, so 513 is written as 01 02
        // 00 00.
        stream[(cursor++)] = (byte) (value & 0xFF);
        stream[(cursor++)] = (byte) ((value >>> 8) & 0xFF);
        stream[(cursor++)] = (byte) ((value >>> 16) & 0xFF);
        stream[(cursor++)] = (byte) ((value >>> 24) & 0xFF);
    }

    /**
     * 写入低位优先的int
     */
    public static void writeInt(ArrayList<Byte> stream, int value) {
        stream.add((byte) (value & 0xFF));
        stream.add((byte) ((value >>> 8) & 0xFF));
        stream.add((byte) ((value >>> 16) & 0xFF));
        stream.add((byte) ((value >>> 24) & 0xFF));
    }


    public static void writeByte(byte[] stream, int cursor, byte value) {
        stream[cursor++] = value;
    }

    public static void writeByte(ArrayList<Byte> stream, byte value) {
        stream.add(value);
    }
}
