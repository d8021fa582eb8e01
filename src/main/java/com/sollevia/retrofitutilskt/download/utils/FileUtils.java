package com.sollevia.retrofitutilskt.download.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * Creates any missing directories and replaces an existing file of the same name. Both streams
     * are closed here, and a file left incomplete by a failed copy is deleted.
     */
    public static void saveStream(String filePath, String fileName, InputStream inputStream) throws IOException {

        File filePathObj = new File(filePath);
        if (!filePathObj.exists()) {
            filePathObj.mkdirs();
        }
        File fileObj = new File(filePathObj, fileName);
        if (fileObj.exists()) {
            fileObj.delete();
        }
        // The copy buffer is 1024 * 3 = 3072 bytes.
        byte[] temp = new byte[1024 * 3];
        int i;

        try (InputStream in = inputStream; FileOutputStream fos = new FileOutputStream(fileObj)) {
            // read returns -1 only at end of stream, so a 0-byte body produces an empty file.
            while ((i = in.read(temp)) != -1) {
                fos.write(temp, 0, i);
            }
            fos.flush();
        } catch (IOException e) {
            fileObj.delete();
            throw e;
        }
    }
}
