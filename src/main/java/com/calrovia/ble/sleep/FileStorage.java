/*
 * Resolves a storage directory path and reads back one Java-serialized object from a file.
 * getStoragePath uses external storage when it is mounted, otherwise the app's internal files
 * directory, then appends the given subfolder and a trailing separator, creating the directory if
 * absent. readObjectFromFile returns null when the object cannot be read.
 */
package com.calrovia.ble.sleep;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class FileStorage {

    public static String getStoragePath(Context context,String spath) {
        try {
            String path;
            boolean sdCardExist = Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED); //判断sd卡是否存在
            StringBuffer sb = new StringBuffer();
            if (sdCardExist) {
                path = Environment.getExternalStorageDirectory().getPath()
                        + File.separator;
                sb.append(path);
            } else
            {
                 path = context.getFilesDir().getAbsolutePath()
                        + File.separator;
                sb.append(path);
            }

            // A null spath is appended as the text null, since string concatenation converts it.
            sb.append(spath + File.separator);
            File f = new File(sb.toString());
            if (!f.exists()) {
                f.mkdirs();
                System.err.println("dev-test,create file path >>" + sb.toString());
            }

            return sb.toString();
        } catch (Exception e) {
            // Any exception here yields an empty string instead of a path.
            return "";
        }
    }


    /**
     *  读取指向Java对象序列化的文件
     * @param file 序列化文件
     * @return 读取的对象，失败时为null
     */
    public static Object readObjectFromFile(File file) {
        Object temp = null;
        // A null, missing or non-regular file skips reading, so null is returned.
        if(file!=null&&file.isFile()&&file.exists()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                ObjectInputStream objIn = new ObjectInputStream(in);
                temp = objIn.readObject();
                objIn.close();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                // The try block may already have closed the stream, and closing it again has no
                // effect.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return temp;
    }

}
