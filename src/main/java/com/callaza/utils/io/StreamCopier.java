package com.callaza.utils.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopier {
    public StreamCopier() {

    }
    /**
     * Copies the input stream into the output stream and closes both.
     * @param input source stream
     * @param output destination stream
     * @return the number of bytes copied
     * @throws Exception
     * @throws IOException
     */

    public static int copy(InputStream input, OutputStream output) throws Exception, IOException {

        int total = 0;
        // The 8192-byte buffer also sizes both buffered wrappers, so each loop pass moves at most
        // 8 KB.
        byte[] buffer = new byte[8192];
        BufferedInputStream bis = new BufferedInputStream(input, buffer.length);
        BufferedOutputStream bos = new BufferedOutputStream(output, buffer.length);
        try {
            int count;
            while((count = bis.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, count);
                // total is an int, so byte counts above Integer.MAX_VALUE wrap negative.
                total += count;
            }

            // The flush sits inside try so a write failure reaches the caller. Close failures
            // below are swallowed.
            bos.flush();
        } finally {
            // Closing the wrappers also closes the caller's input and output, so neither stream is
            // usable after this call.
            try {
                bos.close();
            } catch (IOException ignoredOut) {
            }

            try {
                bis.close();
            } catch (IOException ignoredIn) {
            }

        }

        return total;
    }
}
