/*
 * Reads a whole file or stream into a byte array. readFile opens the file and hands the stream to
 * readStream, which reads it to the end and then closes it. Both log and return null when reading
 * fails.
 */
package de.syrero.android.core.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
    public static byte[] readFile(final File file, int length) {
        try {
            return readStream(new FileInputStream(file), length);
        } catch (IOException e) {
            // A missing file raises FileNotFoundException, which is an IOException, so it ends
            // here and the method returns null.
            Log.w("AppCore", "failed reading locally of "
                    + file.toString(), e);
        }

        return null;
    }

    public static byte[] readStream(InputStream inputStream, int length) {
        try {
            byte[] buf = new byte[0];
            byte[] temp = new byte[4096];
            int read;
            int old;

            // Grows buf by copying after every read of up to 4096 bytes. An empty stream yields a
            // zero-length array, not null.
            while ((read = inputStream.read(temp)) >= 0) {
                old = buf.length;
                byte[] ba = new byte[old + read];
                System.arraycopy(buf, 0, ba, 0, old);
                System.arraycopy(temp, 0, ba, old, read);
                buf = ba;
            }

            return buf;
        } catch (IOException e) {
            Log.w("AppCore", "failed reading from stream "
                    + inputStream.toString(), e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return null;
    }
}
