/*
 * A single method asks for permission, given an RcPermissionRequestor.Callback.
 */
package com.mivilin.rescuesdk.internal.streaming;

public interface RemoteViewPermissionStrategy {
	void askPermission(RcPermissionRequestor.Callback callback);
}
