/*
 * Remote-control method that hands out the injected MediaProjectionScreenProvider as the screen
 * source and that provider's consent requestor as the permission step. Both are refused with
 * RcCreationFailure below API level 21, where the MediaProjection API does not exist. It supplies
 * no input handlers and reports its name as "Media projection".
 */
package com.mivilin.rescuesdk.internal.streaming.mediaprojection;

import android.content.Context;
import android.os.Build;

import com.google.inject.Inject;
import com.mivilin.rescuesdk.internal.streaming.RcPermissionRequestor;
import com.mivilin.rescuesdk.internal.streaming.RescueAppRcMethodImpl;
import com.mivilin.rescuesdk.internal.streaming.exceptions.RcCreationFailure;
import com.mivilin.rescuesdk.internal.streaming.remoteinput.RemoteInputHandler;

import java.util.List;

public class MediaProjectionRemoteViewMethod extends RescueAppRcMethodImpl {
    private final MediaProjectionScreenProvider mediaProjectionScreenProvider;

    @Inject
    public MediaProjectionRemoteViewMethod(Context context, MediaProjectionScreenProvider mediaProjectionScreenProvider) {
        super(context);
        this.mediaProjectionScreenProvider = mediaProjectionScreenProvider;
    }

    @Override
    public MediaProjectionScreenProvider createScreenProvider() throws RcCreationFailure {
        // The version check throws before any projection object is handed out, so callers on older
        // devices get a checked failure instead of a missing-class error.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new RcCreationFailure("MediaProjection is available from API level 21");
        }

        return mediaProjectionScreenProvider;
    }

    @Override
    public RcPermissionRequestor createRcPermissionRequestor() throws RcCreationFailure {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new RcCreationFailure("MediaProjection is available from API level 21");
        }
        // Each call makes a new requestor, but all of them are bound to the one injected provider,
        // so a granted projection initializes that same provider.
        return mediaProjectionScreenProvider.createPermissionRequestor();
    }

    @Override
    public List<RemoteInputHandler> createInputHandlers() throws RcCreationFailure {
        // Returns null rather than an empty list, so callers must handle null.
        return null;
    }

    @Override
    public String getName() {
        return "Media projection";
    }
}
