/*
 * Reads little-endian values from a byte array through a cursor that every read moves forward by
 * the bytes it used, so successive calls walk a record field by field. Fixed-width reads pass the
 * current index to BytesUtils, while readString and readbytes first check the requested length
 * against the bytes left.
 */
package com.obnetia.watch.sdk.wosdata;

import java.io.UnsupportedEncodingException;

/**
 * 手机端按低字节顺序(小端)读取字节
 *
 */
public class BytesReadHelper {

    /* 开始读的位置 */
    private int beginIndex = 0;
    /**
     * Kept by reference, not copied, so later changes to the caller's array are seen by the next
     * read.
     */
    private byte[] data;

    public BytesReadHelper(byte[] data, int beginIndex) {
        this.beginIndex = beginIndex;
        this.data = data;
    }

    public BytesReadHelper(byte[] data) {
        this(data, 0);
    }

    /**
     * 读完一次,向下滑step个字节
     */
    public void skipCursor(int step) {
        beginIndex += step;
    }

    public byte readByte() {
        // Post-increment reads the byte at the cursor and then moves it by one; there is no range
        // check here, so reading past the end throws ArrayIndexOutOfBoundsException.
        return BytesUtils.readByte(data, beginIndex++);
    }

    public short readShort() {

        short s = BytesUtils.readShort(data, beginIndex);
        skipCursor(2);
        return s;

    }

    public int readInt() {
        int i = BytesUtils.readInt(data, beginIndex);
        skipCursor(4);
        return i;

    }

    /**
     * 读取字符串,读完后.beginIndex表示下一个读的位置
     */
    public String readString(int byteLenght) {
        checkRange(byteLenght);
        byte[] value = new byte[byteLenght];
        System.arraycopy(data, beginIndex, value, 0, byteLenght);
        skipCursor(byteLenght);

        String s = null;
        try {
            s = new String(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * 读取一串byte
     */
    public byte[] readbytes(int byteLength) {
        checkRange(byteLength);
        byte[] value = new byte[byteLength];
        System.arraycopy(data, beginIndex, value, 0, byteLength);
        skipCursor(byteLength);
        return value;
    }

    private void checkRange(int byteLength) {
        // Rejects a negative length or cursor and any length larger than the bytes remaining;
        // comparing with data.length - beginIndex avoids the int overflow that beginIndex +
        // byteLength could reach.
        if (byteLength < 0 || beginIndex < 0 || byteLength > data.length - beginIndex) {
            throw new IndexOutOfBoundsException("length=" + byteLength + " index=" + beginIndex + " size=" + data.length);
        }
    }

}
