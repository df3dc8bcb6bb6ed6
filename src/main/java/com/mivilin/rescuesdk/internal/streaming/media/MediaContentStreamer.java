/*
 * Streams content through a shared MediaSessionMediator. The constructor obtains the mediator from
 * a lazy holder and blocks until it arrives. start() gives the mediator an RC-protocol sender
 * built on the packet sender. Incoming RC packets carrying negotiation messages or freeze/unfreeze
 * control events are forwarded to the mediator. stop() stops the mediator and gives back the
 * single holder reference taken in the constructor.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import android.os.ConditionVariable;

import com.mivilin.rescuesdk.internal.streaming.comm.RcOption;
import com.mivilin.rescuesdk.internal.streaming.comm.RcPacketHandler;
import com.mivilin.rescuesdk.internal.streaming.comm.RcPacketSender;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.RcPrototcolMediaMessageSender;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.ControlEventPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.MediaSessionMessagePacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.Packet;
import com.mivilin.rescuesdk.internal.streaming.screenstreaming.ContentStreamer;
import com.mivilin.rescuesdk.internal.streaming.screenstreaming.ContentStreamerBase;

import java.util.Set;

public class MediaContentStreamer extends ContentStreamerBase implements RcPacketHandler {

    public MediaContentStreamer(RcPacketSender packetSender, LazyObjectHolder<MediaSessionMediator> mediaSessionMediatorHolder) {
        this.mediaSessionMediatorHolder = mediaSessionMediatorHolder;
        // The holder may deliver the mediator on another thread; blocking on this until the
        // callback opens it guarantees mediaSessionMediator is set before the constructor returns.
        ConditionVariable done = new ConditionVariable();
        mediaSessionMediatorHolder.obtain(new LazyObjectHolder.ObjectCallback<MediaSessionMediator>() {
            @Override
            public void run(MediaSessionMediator object) {
                mediaSessionMediator = object;
                done.open();
            }
        });
        done.block();;

        messageSender = new RcPrototcolMediaMessageSender(packetSender);
    }

    @Override
    public void start(Set<RcOption> options) {
        // The same sender object fills both sender parameters of start.
        mediaSessionMediator.start(messageSender, messageSender, options);
    }

    @Override
    public void setOnInterruptedListener(ContentStreamer.OnInterruptedListener onInterruptedListener) { }

    @Override
    public void pause() {
        mediaSessionMediator.pause();
    }

    @Override
    public void resume() {
        mediaSessionMediator.resume();
    }

    @Override
    public synchronized void stop() {
        mediaSessionMediator.stop();
        // Returns the one reference obtained in the constructor, so each streamer balances its
        // obtain with exactly one release.
        mediaSessionMediatorHolder.release();
    }

    @Override
    public boolean handleRcPacket(Packet packet) {
        // Only negotiation messages and the two freeze/unfreeze control events count as handled;
        // every other packet returns false.
        if (packet instanceof MediaSessionMessagePacket) {
            String msg = ((MediaSessionMessagePacket) packet).getMessage();
            mediaSessionMediator.onNegotiationMessage(msg);
            return true;
        } else if (packet instanceof ControlEventPacket) {
            return handleControlEvent((ControlEventPacket) packet);
        }

        return false;
    }

    private boolean handleControlEvent(ControlEventPacket controlEventPacket) {
        // Any control event code other than these two returns false and is left unhandled.
        switch (controlEventPacket.getEvent()) {
            case 60: { // media engine freeze
                mediaSessionMediator.freeze();
                return true;
            }

            case 61: { // media engine unfreeze
                mediaSessionMediator.unfreeze();
                return true;
            }

            default:
                return false;
        }
    }

    /**
     * Null until the holder's callback runs during construction.
     */
    private MediaSessionMediator mediaSessionMediator = null;
    private final LazyObjectHolder<MediaSessionMediator> mediaSessionMediatorHolder;
    private final RcPrototcolMediaMessageSender messageSender;
}
