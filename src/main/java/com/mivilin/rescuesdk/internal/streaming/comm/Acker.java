/*
 * Flow-control contract. RcPacketSenderWithAck calls sendAck after every packet it sends, and
 * AckerImpl implements the blocking.
 */
package com.mivilin.rescuesdk.internal.streaming.comm;

public interface Acker {

    void sendAck();
    void interrupt();
    void waitForAck() throws InterruptedException;
}
