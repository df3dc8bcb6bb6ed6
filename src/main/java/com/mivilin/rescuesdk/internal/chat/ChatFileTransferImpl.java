package com.mivilin.rescuesdk.internal.chat;

import com.mivilin.rescuesdk.internal.comm.VChannelItemImpl;

/**
 * Opens the file-transfer channel; files offered on it are not taken.
 */
public class ChatFileTransferImpl extends VChannelItemImpl implements ChatFileTransfer {
    private static final int CHAN_FILETRANSFER = 0x46494C45;

    public ChatFileTransferImpl() {
        super(true, CHAN_FILETRANSFER);
    }

    @Override
    public void onReceive(byte[] data) {
        // offered files are ignored
    }
}
