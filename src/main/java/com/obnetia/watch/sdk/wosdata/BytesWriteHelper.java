/*
 * Collects bytes in a growing list in little-endian order to build outgoing packets; each write
 * appends at the end, and toBytes copies everything written so far into a new array. Strings are
 * written as UTF-8 bytes behind a one- or two-byte length prefix counted in bytes, not characters.
 */
package com.obnetia.watch.sdk.wosdata;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * 手机端按低字节顺序(小端)写入字节
 *
 */
public class BytesWriteHelper {

    private ArrayList<Byte> data = new ArrayList<Byte>();

    public void write(byte value) {
        BytesUtils.writeByte(data, value);
    }


    public void write(short value) {
        BytesUtils.writeShort(data, value);
    }

    public void write(int value) {
        BytesUtils.writeInt(data, value);
    }

    public void write(byte[] values) {
        for (byte b : values) {
            data.add(b);
        }
    }

    /**
     * 写入字符串,长度占1个字节,最多255字节
     *
     * @param value 字符串
     */
    public void write(String value) {
        try {
            if (TextUtils.isEmpty(value)) {
                // Null and empty strings both produce a single zero length byte with no body.
                write((byte) 0);
            } else {
                byte[] val = value.getBytes("utf-8");
                // The prefix counts UTF-8 bytes, so one Chinese character of three bytes counts as
                // 3.
                write((byte) val.length);// 写入长度(字节数)
                write(val);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * 写入字符串,长度占2个字节,最多65535字节
     *
     * @param value 字符串
     */
    public void writeShort(String value) {


        try {
            if (TextUtils.isEmpty(value)) {
                write((short) 0);
            } else {
                byte[] val = value.getBytes("utf-8");
                write((short) val.length);// 写入长度(字节数)
                write(val);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 转成byte
     */
    public byte[] toBytes() {
        // The list is never cleared, so a later call returns all earlier bytes plus anything
        // written since.
        byte[] byData = new byte[data.size()];
        for (int i = 0; i < data.size(); i++) {
            byData[i] = data.get(i);
        }
        return byData;
    }

}
