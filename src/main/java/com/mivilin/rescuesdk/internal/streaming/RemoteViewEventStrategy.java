package com.mivilin.rescuesdk.internal.streaming;

import com.mivilin.rescuesdk.api.streaming.StreamingClient;

/** An interface for handling the strategy of dispatching events.
 * Different screen sharing implementations may handle dispatching events differently.
 */
public interface RemoteViewEventStrategy {
	/** Called by implementations when they started remote viewing.
	 * This must be called by a meaningful event in each implementation, and called only once.
	 * @param streamingClient The client
	 */
	void dispatchStartedEvent(final StreamingClient streamingClient);

	/** Called by implementations when they stopped remote viewing.
	 * This must be called by a meaningful event in each implementation, and called only once.
	 * @param streamingClient The client
	 */
	void dispatchStoppedEvent(final StreamingClient streamingClient);

	/** Called by implementations when remote viewing was paused.
	 * This must be called by a meaningful event in each implementation, and called only once.
	 * @param streamingClient The client
	 */
	void dispatchPausedEvent(final StreamingClient streamingClient);

	/** Called by implementations when remote viewing was resumed.
	 * This must be called by a meaningful event in each implementation, and called only once.
	 * @param streamingClient The client
	 */
	void dispatchResumedEvent(final StreamingClient streamingClient);
}
