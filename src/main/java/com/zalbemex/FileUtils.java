/*
 * Reads a whole stream into memory and writes a byte array to a file path.
 */
package com.zalbemex;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    public static byte[] getBytesFromStream(InputStream is) throws IOException{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read = 0;
        // Copies up to 1024 bytes per read until read returns -1 at the end of the stream; the
        // stream is left open for the caller.
        while ((read = is.read(buffer, 0, buffer.length)) != -1) {
            baos.write(buffer, 0, read);
        }
        return baos.toByteArray();
    }

    public static void saveBytesToFile(byte[] bytes, String absolute_filename) throws IOException{
        Log.i("com.zalbemex", "zalbemex_file_save :" + absolute_filename);
        FileOutputStream fos = null;
        try{
            fos = new FileOutputStream(absolute_filename);
            fos.write(bytes);
        } finally {
            // fos stays null if the constructor threw, so only an opened stream is closed, even
            // when write fails.
            if(fos != null){
                fos.close();
            }
        }
    }

}
