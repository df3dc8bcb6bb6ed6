package com.mivilin.rescuesdk.internal.streaming;

import com.mivilin.rescuesdk.internal.permission.PermissionHandler;

/**
 * Adds a report name, an event-injection query and an availability check on top of screen
 * streaming; availability is decided by trying to build every part.
 */
public interface RescueAppRcMethod extends ScreenStreamRemoteControlMethod {
	
	/**
	 * Name of the control, used when reporting the method.
	 * @return Command name string for features screen.
	 */
	String getName();
	
	/**
	 * Returns true if input event injection is supported by the method.
	 * @return True if input event injection is supported.
	 */
	boolean hasEventInjection();
	
	/**
	 * <p>Returns if the method is available on this device/OS or not.
	 * The default implementation creates all parts this system needs.</p> 
	 * @param permissionHandler PermissionHandler used by the installer
	 * @return True if the method is available.
	 */
	boolean isAvailable(PermissionHandler permissionHandler);
	
}
