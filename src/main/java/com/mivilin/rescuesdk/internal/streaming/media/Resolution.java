/*
 * A mutable width and height pair held as long values.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

public interface Resolution {
    long getWidth();

    long getHeight();

    void setWidth(long width);

    void setHeight(long height);
}
