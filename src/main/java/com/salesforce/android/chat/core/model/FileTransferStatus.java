package com.salesforce.android.chat.core.model;

/**
 * An enum indicating the status of file transfer operation.
 */
public enum FileTransferStatus {
    /**
     * File transfer requested
     */
    Requested,
    /**
     * File transfer completed successfully
     */
    Completed,
    /**
     * File transfer canceled
     */
    Canceled,
    /**
     * File transfer failed
     */
    Failed,
    /**
     * Local error occurred during file transfer
     */
    LocalError
}
