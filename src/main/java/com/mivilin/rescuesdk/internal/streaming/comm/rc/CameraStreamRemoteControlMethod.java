/*
 * Supplies a new GrantingPermissionRequestor as the permission requestor on every call. Although
 * RcCreationFailure is declared, nothing in this method throws it.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.rc;

import com.mivilin.rescuesdk.internal.streaming.GrantingPermissionRequestor;
import com.mivilin.rescuesdk.internal.streaming.RcPermissionRequestor;
import com.mivilin.rescuesdk.internal.streaming.RemoteControlMethod;
import com.mivilin.rescuesdk.internal.streaming.exceptions.RcCreationFailure;

public class CameraStreamRemoteControlMethod implements RemoteControlMethod {
    @Override
    public RcPermissionRequestor createRcPermissionRequestor() throws RcCreationFailure {
        return new GrantingPermissionRequestor();
    }
}
