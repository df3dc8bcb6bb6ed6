/*
 * Chooses the connecting State for a session from its descriptor. A descriptor with a websocket
 * URL goes to the websocket factory, and one without goes to the gateway connecting factory. The
 * SessionImpl and descriptor are passed through unchanged.
 */
package com.mivilin.rescuesdk.internal.session;

import com.google.inject.Inject;
import com.mivilin.rescuesdk.internal.session.init.SessionDescriptor;
import com.mivilin.rescuesdk.internal.session.ws.WebsocketConnectedStateFactory;

public class MultiConnectingStateFactory implements ConnectingStateFactory {
	final WebsocketConnectedStateFactory websocketConnectedStateFactory;
	final ConnectingStateFactory oldConnectingStateFactory;

	@Inject
	public MultiConnectingStateFactory(WebsocketConnectedStateFactory websocketConnectedStateFactory,
									   GatewayConnectingStateFactory
			oldConnectingStateFactory) {
		this.websocketConnectedStateFactory = websocketConnectedStateFactory;
		this.oldConnectingStateFactory = oldConnectingStateFactory;
	}

	@Override
	public State create(SessionImpl context, SessionDescriptor sessionDescriptor) {
		// Null and empty both mean no websocket; a URL made only of spaces is not empty and takes
		// the websocket path.
		if (sessionDescriptor.getWebsocketUrl() == null || sessionDescriptor.getWebsocketUrl().isEmpty()) {
			return oldConnectingStateFactory.create(context, sessionDescriptor);
		} else {
			return websocketConnectedStateFactory.create(context, sessionDescriptor);
		}
	}
}
