/*
 * Decides which remote-control packets drive the whiteboard and forwards them as Whiteboard calls.
 * It keeps three flags: drawing mode, laser-pointer mode, and whether focus was lost while the
 * pointer was on. Control events switch the modes, and turning one mode on first turns the other
 * off. Mouse packets are consumed and forwarded only while either mode is on. The boolean returned
 * from handleRcPacket tells the caller whether this handler used the packet.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard;

import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.eventbus.Subscribe;
import com.mivilin.rescuesdk.api.streaming.event.StreamingStoppedEvent;
import com.mivilin.rescuesdk.internal.streaming.comm.RcPacketHandler;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.ControlEventPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.MousePacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.Packet;
import com.mivilin.rescuesdk.internal.util.log.InternalLoggerFactory;

import org.slf4j.Logger;

/**
 * Makes decisions whether a control packet or mouse packet is a Whiteboard command; if it is, then
 * it calls the appropriate method on a {@link Whiteboard} implementation.
 */
public class WhiteboardPacketHandler implements RcPacketHandler {

    private final Whiteboard whiteboard;

    // state
    private boolean isLaserPointerOn;
    private boolean isDrawingOn;
    private boolean isFocusLost;

    private final Logger logger = InternalLoggerFactory.getLogger(getClass());

    public WhiteboardPacketHandler(EventDispatcher eventDispatcher, Whiteboard whiteboard) {
        this.whiteboard = whiteboard;
        // Registration lets clearAll receive StreamingStoppedEvent through its @Subscribe
        // annotation.
        eventDispatcher.add(this);
    }

    @Subscribe
    public void clearAll(StreamingStoppedEvent event) {
        // Runs the off sequence even if neither mode is on: the pencil is lifted, the board
        // cleared, and the pointer hidden.
        setDrawingOff();
        setLaserPointerOff();
    }

    @Override
    public boolean handleRcPacket(Packet packet) {
        if (packet instanceof ControlEventPacket) {
            return onControlEvent((ControlEventPacket) packet);
        } else if (packet instanceof MousePacket) {
            return onMouseEvent((MousePacket) packet);
        }
        return false;
    }

    private boolean onMouseEvent(MousePacket packet) {
        // Outside both modes, mouse packets return false and are left to other handlers. Any other
        // action value is still reported as handled, but nothing is forwarded.
        boolean isPacketHandled = isDrawingOn || isLaserPointerOn;
        if (isPacketHandled) {
            switch (packet.getAction()) {
                case 2:
                    onMouseUp();
                    break;
                case 1:
                    onMouseDown(packet.getX(), packet.getY());
                    break;
                case 0:
                    onMouseMove(packet.getX(), packet.getY());
                    break;
            }
        }
        return isPacketHandled;
    }

    private boolean onControlEvent(ControlEventPacket packet) {
        final int event = packet.getEvent();
        // Every listed event is reported as handled except 19, whose result comes from
        // onFocusLost. Unlisted events fall to default and return false.
        boolean isPacketHandled = true;
        switch (event) {
            case 28:
                logger.info("SPECIAL: drawmode ON");
                // The pointer is hidden first, which matters because WhiteboardCanvas sends
                // touchDown only while the pointer is not visible.
                setLaserPointerOff();
                setDrawingOn();
                break;

            case 29:
                logger.info("SPECIAL: drawmode OFF");
                setDrawingOff();
                break;

            case 30:
                logger.info("SPECIAL: drawmode CLS");
                clear();
                break;

            case 19:
                // onFocusLost always returns false, so this packet stays unhandled even when the
                // pointer was hidden.
                isPacketHandled = onFocusLost();
                break;

            case 20:
                setLaserPointerOff();
                setDrawingOff();
                break;

            case 32:
                logger.info("SPECIAL: laserpointer ON");

                // Leaving drawing mode also lifts the pencil and clears the board before the
                // pointer appears.
                setDrawingOff();
                setLaserPointerOn();
                break;

            case 33:
                logger.info("SPECIAL: laserpointer OFF");

                setLaserPointerOff();
                break;

            default:
                isPacketHandled = false;
        }

        return isPacketHandled;
    }

    private boolean onFocusLost() {
        if (isLaserPointerOn) {
            whiteboard.togglePointer(false);
            // Recorded only when the laser is on. The next mouse move shows the pointer again
            // through onFocusRestored.
            isFocusLost = true;
        }
        return false;
    }

    private void setLaserPointerOn() {
        isLaserPointerOn = true;
        whiteboard.togglePointer(true);
    }

    private void setLaserPointerOff() {
        isLaserPointerOn = false;
        whiteboard.togglePointer(false);
    }

    private void setDrawingOn() {
        isDrawingOn = true;
        whiteboard.onDrawingOn();
    }

    private void setDrawingOff() {
        // The pencil is lifted before clearing, so an open stroke gets its touchUp before the fade
        // starts.
        whiteboard.onPencilUp();
        whiteboard.onClear();
        isDrawingOn = false;
    }

    private void onMouseDown(int x, int y) {
        // In laser-only mode a press is ignored, so moves only reposition the pointer.
        if (isDrawingOn) {
            whiteboard.onPencilDown(x, y);
        }
    }

    private void onMouseMove(int x, int y) {
        // Moves are forwarded in both modes. The canvas extends the stroke only while the pencil
        // is down, and otherwise just moves the pointer.
        onFocusRestored();
        whiteboard.onPencilMoveTo(x, y);
    }

    private void onMouseUp() {
        if (isDrawingOn) {
            whiteboard.onPencilUp();
        }
    }

    private void clear() {
        whiteboard.onClear();
    }

    private void onFocusRestored() {
        if (isFocusLost && isLaserPointerOn) {
            whiteboard.togglePointer(true);
        }
        // Reset on every move, whether or not the pointer was shown again.
        isFocusLost = false;
    }
}
