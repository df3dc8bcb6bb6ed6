/*
 * A ConnectException subtype in this package, separate from javax.net.ssl.SSLException.
 */
package com.mivilin.rescuesdk.internal.session;

public class SSLException extends ConnectException {

	private static final long serialVersionUID = 6681618023963236224L;

	SSLException() {
		super();
	}

}
