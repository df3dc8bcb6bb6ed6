package com.mivilin.rescuesdk.internal.streaming;

import com.mivilin.rescuesdk.internal.permission.PermissionHandler;
import com.mivilin.rescuesdk.internal.streaming.exceptions.RcCreationFailure;
import com.mivilin.rescuesdk.internal.streaming.remoteinput.RemoteInputHandler;
import com.mivilin.rescuesdk.internal.streaming.whiteboard.Whiteboard;

import java.util.List;

/**
 * Screen-capture-based control. Each factory throws RcCreationFailure when it cannot work on this
 * device, which is how availability checks detect support.
 */
public interface ScreenStreamRemoteControlMethod extends RemoteControlMethod {

	/**
	 * <p>Creates a screen capture instance for the remote-control method.
	 * If it fails the exception should be thrown, so we can detect if
	 * the method is available on this device/Android OS. The creation
	 * should check the availability and set up the method (from permissions
	 * to API level).</p>
	 * @return A new and ready to use ScreenshotProvider instance.
	 * @throws RcCreationFailure In case the method is not available.
	 */
	ScreenshotProvider createScreenProvider() throws RcCreationFailure;

    /**
     * <p>Creates the input handlers for the remote-control method.</p>
     * @return list of created handlers.
     * @throws RcCreationFailure If there was any problems with creating the handlers.
     */
    List<RemoteInputHandler> createInputHandlers()
            throws RcCreationFailure;
    
    /**
     * <p>Creates a new Whiteboard to report the control to the end-user.</p>
     * @param request A method to request permissions from the user.
     * @return A new Whiteboard instance for the method.
     * @throws RcCreationFailure In case we can't create a whiteboard
     * for this method with the given arguments.
     */
    Whiteboard createWhiteboard(PermissionHandler request) throws RcCreationFailure;
    
}
