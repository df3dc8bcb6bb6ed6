/*
 * Factory contract whose single create method returns an InternalSession.
 */
package com.mivilin.rescuesdk.internal.session;

public interface InternalSessionFactory {
	InternalSession create();
}
