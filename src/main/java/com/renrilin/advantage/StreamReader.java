/*
 * Reads an InputStream to its end through a buffered wrapper, collecting 256-byte chunks into one
 * byte array that is returned whole.
 */
package com.renrilin.advantage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamReader {

    public byte[] readAll(InputStream inputStream) throws IOException {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        byte[] buffer = new byte[256];
        ByteArrayOutputStream bufferOutputStream = new ByteArrayOutputStream();

        int len;
        // Each read writes only its len bytes. The loop stops at -1, end of stream, and the stream
        // is left open.
        while ((len = bufferedInputStream.read(buffer)) != -1) {
            bufferOutputStream.write(buffer, 0, len);
        }

        return bufferOutputStream.toByteArray();
    }
}
