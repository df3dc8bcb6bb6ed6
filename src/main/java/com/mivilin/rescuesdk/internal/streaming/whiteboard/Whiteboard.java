/*
 * Pencil, pointer, clear and lifecycle events a whiteboard reacts to, with integer coordinates.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard;

public interface Whiteboard {

    void onCreate();

    void togglePointer(boolean onOff);

    void onPencilDown(int x, int y);

    void onPencilMoveTo(int x, int y);

    void onPencilUp();

    void onClear();

    void onDrawingOn();
}
