package com.mivilin.rescuesdk.internal.streaming.remoteinput;

import com.mivilin.rescuesdk.internal.streaming.comm.RcPacketHandler;

/**
 * Injects the technician's mouse and keyboard packets into the device.
 */
public interface RemoteInputHandler extends RcPacketHandler {
}
