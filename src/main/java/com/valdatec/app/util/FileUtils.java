/*
 * Writes byte arrays into files under a directory, creating the directory first, and reads a whole
 * file back into memory. IO failures are printed and swallowed, so callers see them only as a
 * missing write or a null read.
 */
package com.valdatec.app.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件读写工具.
 */
public class FileUtils {

    /** 创建目录（含上级目录） */
    public static void createDir(String strDir) {
        // mkdirs also creates missing parents; its false result, for a directory already present
        // or not creatable, is ignored, so a failure shows up only when the file is opened.
        new File(strDir).mkdirs();
    }

    /** 写文件，bOverwrite 为 false 时追加到末尾 */
    public static void saveFile(String strDir, String strName, byte[] data, boolean bOverwrite) {
        createDir(strDir);
        FileOutputStream out = null;
        try {
            // The second argument is append mode, hence the negation: bOverwrite true truncates
            // the file, false appends to it.
            out = new FileOutputStream(new File(strDir, strName), !bOverwrite);
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** 读出整个文件，失败时返回 null */
    public static byte[] readFile(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4 KB chunks until read returns -1, copying only the iRead bytes each read
            // actually filled.
            byte[] buffer = new byte[4096];
            int iRead;
            while ((iRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, iRead);
            }
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
