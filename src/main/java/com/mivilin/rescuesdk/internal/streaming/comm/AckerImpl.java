/*
 * Caps at three the number of acks sent without a returned ack. sendAck sends a shared AckPacket
 * through the given sender and decrements a counter; when the counter reaches zero it closes a
 * ConditionVariable, so waitForAck blocks. An incoming AckPacket, routed in through
 * handleRcPacket, increments the counter and reopens the gate. interrupt, which a control event
 * with code 20 also triggers, sets a flag that nothing resets. After that, sendAck does nothing
 * and every waiter throws InterruptedException.
 */
package com.mivilin.rescuesdk.internal.streaming.comm;

import android.os.ConditionVariable;

import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.AckPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.ControlEventPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.Packet;
import com.mivilin.rescuesdk.internal.util.log.InternalLoggerFactory;

import org.slf4j.Logger;

/**
 *
 * Limits the number of ack packets that are sent without a returned ack. Waiters block
 * until an ack returns or the acker is interrupted.
 */

public class AckerImpl implements Acker, RcPacketHandler {

    /**
     * Example: the counter starts at 3, and three sendAck calls with no reply bring it to 0, so
     * waiters block. One returned ack raises it to 1 and reopens the gate.
     */
    private static final int MAX_OPEN_ACK_COUNT = 3;
    private static final AckPacket ackPacket = new AckPacket();

    /**
     * Starts open, so waitForAck returns at once until the counter first drops to zero.
     */
    private ConditionVariable haveFreeAck = new ConditionVariable(true);

    private RcPacketSender ackPacketSender;
    private int ackCounter;

    private final Logger logger = InternalLoggerFactory.getLogger(getClass());

    /**
     * Nothing resets this flag, so once interrupted this instance sends no more acks.
     */
    private boolean interrupted = false;

    public AckerImpl(RcPacketSender ackPacketSender) {
        this.ackPacketSender = ackPacketSender;
        ackCounter = MAX_OPEN_ACK_COUNT;
    }

    @Override
    public synchronized void sendAck() {

        // Returns before sending, so after an interrupt the counter no longer changes.
        if (interrupted)
            return;

        ackPacketSender.sendPacket(ackPacket);

        --ackCounter;
        if (ackCounter == 0)
            haveFreeAck.close();
    }

    @Override
    public synchronized void interrupt() {

        interrupted = true;
        // releasing waiting threads
        haveFreeAck.open();
    }

    @Override
    public void waitForAck() throws InterruptedException {

        // Not synchronized, because blocking while holding the monitor would keep onAckReturned
        // and interrupt from ever opening the gate.
        haveFreeAck.block();

        // The flag is checked after waking, so a thread released by interrupt rather than by a
        // returned ack gets InterruptedException.
        if (interrupted)
            throw new InterruptedException();
    }

    @Override
    public boolean handleRcPacket(Packet packet) {

        // Returns true for acks and for the disconnect event, so RemoteControlChannelItem offers
        // those packets to no later handler; every other packet returns false.
        if (packet instanceof ControlEventPacket) {
            return handleControlEvent((ControlEventPacket)packet);
        }
        else if (packet instanceof AckPacket) {
            onAckReturned();
            return true;
        }

        return false;
    }

    private boolean handleControlEvent(ControlEventPacket packet) {

        boolean handled = false;

        switch (packet.getEvent()) {
            // Only event code 20 is consumed; any other control event returns false and is left to
            // the next handler.
            case 20: // disconnect
                logger.info("RCPackets: SPECIAL: Disconnect!");
                interrupt();
                handled = true;
                break;
        }

        return handled;
    }

    private synchronized void onAckReturned() {
        // The counter has no upper cap: an ack arriving while it is at 3 raises it to 4. open is
        // called on every return, even when the gate is already open.
        ++ackCounter;
        haveFreeAck.open();
    }
}
