package com.mivilin.rescuesdk.internal.util.io;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Input stream of a data socket that also reads text lines (UTF-8, ended by \n, \r dropped)
 * without reading ahead, so binary data after the lines stays in the stream.
 */
public class RescueInputStream extends FilterInputStream {

    public RescueInputStream(InputStream in) {
        super(in);
    }

    /**
     * Returns the next line, or null at the end of the stream.
     */
    public String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }
}
