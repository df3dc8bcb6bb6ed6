/*
 * A connection failure type for certificate validation; PATTERN is a regex for certificate
 * messages that mention a current time and a validation time.
 */
package com.mivilin.rescuesdk.internal.session;

public class SSLCertificateValidationException extends ConnectException {

	public static final String PATTERN = "Could not validate certificate: current time.*validation time.*";
	private static final long serialVersionUID = -1372937297049497976L;

	SSLCertificateValidationException() {
		super();
	}
}
