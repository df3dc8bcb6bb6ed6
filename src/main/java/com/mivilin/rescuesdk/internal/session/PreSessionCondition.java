package com.mivilin.rescuesdk.internal.session;

import com.mivilin.rescuesdk.internal.session.init.SessionDescriptor;

public interface PreSessionCondition<T extends SessionDescriptor> {
	/**
	 * Returns false when the condition is not met. The checker then stops at this condition.
	 */
	boolean enforce(T sessionDescriptor);
}
