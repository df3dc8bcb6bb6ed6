package com.mivilin.rescuesdk.internal.streaming;

import com.mivilin.rescuesdk.internal.streaming.exceptions.RcCreationFailure;

/**
 * A way of giving the technician a view of the device; it decides how the user is asked.
 */
public interface RemoteControlMethod {
    RcPermissionRequestor createRcPermissionRequestor() throws RcCreationFailure;
}
