/*
 * Supplies the final, shared parts of a remote-control method: a whiteboard built on a
 * window-manager view container, an availability check and an event-injection check. Subclasses
 * provide the screen provider, input handlers and permission requestor. The two checks call those
 * factories and treat an RcCreationFailure as "not supported".
 */
package com.mivilin.rescuesdk.internal.streaming;

import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

import com.google.inject.Inject;
import com.mivilin.rescuesdk.internal.permission.PermissionHandler;
import com.mivilin.rescuesdk.internal.streaming.exceptions.RcCreationFailure;
import com.mivilin.rescuesdk.internal.streaming.remoteinput.RemoteInputHandler;
import com.mivilin.rescuesdk.internal.streaming.whiteboard.DefaultWhiteboardParams;
import com.mivilin.rescuesdk.internal.streaming.whiteboard.PermissionCheckingViewContainerDecorator;
import com.mivilin.rescuesdk.internal.streaming.whiteboard.PermissionRequestingWhiteboardDecorator;
import com.mivilin.rescuesdk.internal.streaming.whiteboard.SystemOverlayWhiteboard;
import com.mivilin.rescuesdk.internal.streaming.whiteboard.ViewContainer;
import com.mivilin.rescuesdk.internal.streaming.whiteboard.ViewContainerImpl;
import com.mivilin.rescuesdk.internal.streaming.whiteboard.Whiteboard;

import java.util.List;

/**
 * <p>Base implementation of {@link RescueAppRcMethod}.</p>
 * <p>The non-abstract methods are final and considered 'hardcoded' in all implementations.</p>
 */

public abstract class RescueAppRcMethodImpl implements RescueAppRcMethod {
	private final Context context;

	@Inject
	public RescueAppRcMethodImpl(Context context) {
		this.context = context;
	}
	
	/* Finals */
	@Override
	public final Whiteboard createWhiteboard(PermissionHandler permissionHandler) {
		DefaultWhiteboardParams params = new DefaultWhiteboardParams(context);
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		ViewContainer viewContainer = new ViewContainerImpl(windowManager);
		// From API 23 (M) the container is wrapped in a permission-checking decorator; older
		// versions use the plain container.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			viewContainer = new PermissionCheckingViewContainerDecorator(viewContainer, context);
		}
		Whiteboard whiteboard = new SystemOverlayWhiteboard(
				context, viewContainer, params);
		// Also from M, the whiteboard is wrapped so it can request permission through the given
		// handler.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			whiteboard = new PermissionRequestingWhiteboardDecorator(
					whiteboard, context, permissionHandler);
		}
		return whiteboard;
	}
	
	@Override
	public final boolean isAvailable(PermissionHandler permissionHandler) {
		boolean available;
		try {
			// Each factory is called only to see whether it throws RcCreationFailure, and its
			// result is discarded. Any other exception type propagates out of this method.
			createScreenProvider();
			createInputHandlers();
			createWhiteboard(permissionHandler);
			createRcPermissionRequestor();
			available = true;
		} catch (RcCreationFailure e) {
			available = false;
		}
		return available;
	}

	@Override
	public final boolean hasEventInjection() {
		List<RemoteInputHandler> handlers;
		try {
			handlers = createInputHandlers();
		} catch (RcCreationFailure e) {
			return false;
		}
		// A null or empty handler list counts as no injection, the same as a creation failure.
		if (handlers != null && !handlers.isEmpty()) {
			return true;
		}
		return false;
	}
}
