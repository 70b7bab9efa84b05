/*
 * Packs and unpacks integers in byte arrays: the put and get methods use big-endian order at a
 * given index, revarse reads a whole little-endian array, and subByte slices with an inclusive
 * end.
 */
package com.valdatec.app.util;

import java.util.Arrays;

/**
 * 字节数组工具类. put/get 为大端（网络字节序），revarse 读小端.
 */
public class ByteUtils {

    /** 截取 src[iFrom..iTo]，含 iTo */
    public static byte[] subByte(byte[] src, int iFrom, int iTo) {
        // iTo + 1 makes the end inclusive: (2, 5) gives 4 bytes.
        return Arrays.copyOfRange(src, iFrom, iTo + 1);
    }

    /** 小端字节（低字节在前）转为无符号整数，用于 2 或 4 字节 */
    public static int revarse(byte[] bt) {
        int iValue = 0;
        // Walks from the last byte, which is the most significant. Example: {0x34, 0x12} gives
        // 0x1234. With 4 bytes and a top byte of 0x80 or more, the int comes out negative.
        for (int i = bt.length - 1; i >= 0; i--) {
            iValue = (iValue << 8) | (bt[i] & 0xff);
        }
        return iValue;
    }

    public static void putShortToByteArray(byte[] bt, int iIndex, short sValue) {
        // The high byte goes first.
        bt[iIndex] = (byte) (sValue >> 8);
        bt[iIndex + 1] = (byte) sValue;
    }

    public static void putIntToByteArray(byte[] bt, int iIndex, int iValue) {
        bt[iIndex] = (byte) (iValue >> 24);
        bt[iIndex + 1] = (byte) (iValue >> 16);
        bt[iIndex + 2] = (byte) (iValue >> 8);
        bt[iIndex + 3] = (byte) iValue;
    }

    public static short getShortFromByteArray(byte[] bt, int iIndex) {
        // & 0xff stops sign extension. Example: {0x12, 0x34} gives 0x1234.
        return (short) (((bt[iIndex] & 0xff) << 8) | (bt[iIndex + 1] & 0xff));
    }

    public static int getIntFromByteArray(byte[] bt, int iIndex) {
        return ((bt[iIndex] & 0xff) << 24) | ((bt[iIndex + 1] & 0xff) << 16)
                | ((bt[iIndex + 2] & 0xff) << 8) | (bt[iIndex + 3] & 0xff);
    }
}
