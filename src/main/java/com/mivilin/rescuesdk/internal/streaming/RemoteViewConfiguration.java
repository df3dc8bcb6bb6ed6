package com.mivilin.rescuesdk.internal.streaming;

import com.mivilin.rescuesdk.internal.comm.Connection;
import com.mivilin.rescuesdk.internal.comm.VChannelItem;
import com.mivilin.rescuesdk.internal.streaming.comm.RcPacketHandler;
import com.mivilin.rescuesdk.internal.streaming.comm.RcPacketSender;
import com.mivilin.rescuesdk.internal.streaming.comm.RemoteViewInitProtocol;
import com.mivilin.rescuesdk.internal.streaming.exceptions.RcCreationFailure;
import com.mivilin.rescuesdk.internal.streaming.screenstreaming.ContentStreamer;

import java.util.List;

/**
 * Configurator interface for screen sharing
 */
public interface RemoteViewConfiguration {

	/**
	 * Creates a permission strategy for this type
	 * @return A strategy or throws
	 * @throws RcCreationFailure If strategy cannot be created
	 */
	RemoteViewPermissionStrategy createPermissionStrategy()	throws RcCreationFailure;

	/**
	 * Creates an event dispatch strategy
	 * @return A strategy
	 */
	RemoteViewEventStrategy createEventDispatchStrategy();

	/**
	 * Creates the packet handlers for this remote view type.
	 * @return A list of either custom or default packet handlers
	 * @throws RcCreationFailure If creation fails
	 */
	List<RcPacketHandler> createPacketHandlers() throws RcCreationFailure;

	/** Creates a content streamer (for example screenshot streamer that handles screenshot requests)
	 * @return A streamer or throws
	 * @throws RcCreationFailure If creation fails
	 */
	ContentStreamer createContentStreamer(RcPacketSender packetSender)
		throws RcCreationFailure;

	/** Creates the protocol to initialize the remote view session
	 * @return A protocol instance or throws
	 */
	RemoteViewInitProtocol createInitProtocol(Connection connection);

	/**
	 * Creates additional virtual channels
	 * @return A list of channel items to create
	 */
	List<VChannelItem> createAdditionalChannels();
}
