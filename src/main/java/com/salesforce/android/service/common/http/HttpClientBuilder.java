package com.salesforce.android.service.common.http;

import androidx.annotation.NonNull;

import java.net.Proxy;
import java.net.ProxySelector;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.Cache;
import okhttp3.CertificatePinner;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.CookieJar;
import okhttp3.Dispatcher;
import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.Protocol;

/**
 * Configuration for an HttpClient expressed with OkHttp types; every setter returns an
 * HttpClientBuilder so calls can be chained before build().
 */
public interface HttpClientBuilder {

    /**
     * Sets the default connect timeout for new connections. A value of 0 means no timeout,
     * otherwise values must be between 1 and {@link Integer#MAX_VALUE} when converted to
     * milliseconds.
     */
    HttpClientBuilder connectTimeout(long timeout, TimeUnit unit);

    /**
     * Sets the default read timeout for new connections. A value of 0 means no timeout, otherwise
     * values must be between 1 and {@link Integer#MAX_VALUE} when converted to milliseconds.
     */
    HttpClientBuilder readTimeout(long timeout, TimeUnit unit);

    /**
     * Default write timeout for new connections. A value of 0 means no timeout, otherwise values
     * must be between 1 and {@link Integer#MAX_VALUE} when converted to milliseconds.
     */
    HttpClientBuilder writeTimeout(long timeout, TimeUnit unit);

    /**
     * Set a proxy for this client. Passing a non-null value here will make this override
     * {@link #proxySelector(ProxySelector)}.
     */
    HttpClientBuilder proxy(Proxy proxy);

    /**
     * A proxy selector allows a client to select a single proxy for each connection. Failed
     * connections are not automatically retried with different proxies.
     */
    HttpClientBuilder proxySelector(ProxySelector proxySelector);

    /**
     * Set the authenticator used to respond to challenges from the remote server.
     */
    HttpClientBuilder authenticator(@NonNull Authenticator authenticator);

    /**
     * Set the proxy authenticator used to respond to challenges from the proxy server.
     */
    HttpClientBuilder proxyAuthenticator(@NonNull Authenticator proxyAuthenticator);

    /**
     * Sets the socket factory used to create connections. OkHttp only
     * uses the return value's {@link javax.net.SocketFactory#createSocket()
     * createSocket()} method. Configuring a socket factory allows you to control connection
     * creation in advanced networking use cases. For example, you can <a
     * href="https://square.github.io/okhttp/recipes/#customizing-sockets-for-lan-peer-to-peer-">customize
     * socket parameters</a> like buffer sizes to optimize for bulk data transfer or for real-time
     * interaction.
     *
     * <p>If unset, the system's default socket factory will be used unless
     * #{@link #sslSocketFactory(SSLSocketFactory, X509TrustManager)}  has been called. In that
     * case the default socket factory is derived from the configured SSL socket factory.
     */
    HttpClientBuilder socketFactory(@NonNull SocketFactory socketFactory);

    /**
     * Sets the socket factory used to secure HTTPS connections. Configuring a socket factory
     * allows you to control {@link javax.net.ssl.SSLSocket} creation in advanced networking use
     * cases. For example, to test how your client responds to server certificates that are
     * expired, the test can set a socket factory that creates sockets that accept all
     * certificates. When setting a socket factory, make sure to also configure
     * {@link #hostnameVerifier(HostnameVerifier) hostname verification} and the
     * {@link X509TrustManager TrustManager}.
     *
     * <p>If unset, the system default socket factory will be used.
     *
     */
    HttpClientBuilder sslSocketFactory(@NonNull SSLSocketFactory sslSocketFactory,
            @NonNull X509TrustManager trustManager);

    /**
     * Checks that the server certificate matches the requested host on HTTPS connections. Set it
     * together with sslSocketFactory when replacing TLS handling, since either alone leaves the
     * other at its default.
     */
    HttpClientBuilder hostnameVerifier(@NonNull HostnameVerifier hostnameVerifier);

    /**
     * Restricts which certificates are accepted for the given hosts; a pin mismatch fails the
     * connection instead of falling back to ordinary certificate trust.
     */
    HttpClientBuilder certificatePinner(@NonNull CertificatePinner certificatePinner);

    /**
     * Configure this client to retry or not when a connectivity problem is encountered. By
     * default, this client silently recovers from the following problems:
     *
     * <ul>
     *   <li><strong>Unreachable IP addresses.</strong> If the URL's host has multiple IP addresses,
     *       failure to reach any individual IP address doesn't fail the overall request. This can
     *       increase availability of multi-homed services.
     *   <li><strong>Stale pooled connections.</strong> The {@link ConnectionPool} reuses sockets
     *       to decrease request latency, but these connections will occasionally time out.
     *   <li><strong>Unreachable proxy servers.</strong> A {@link ProxySelector} can be used to
     *       attempt multiple proxy servers in sequence, eventually falling back to a direct
     *       connection.
     * </ul>
     *
     * Set this to false to avoid retrying requests when doing so is destructive. In this case the
     * calling application should do its own recovery of connectivity failures.
     */
    HttpClientBuilder retryOnConnectionFailure(boolean retryOnConnectionFailure);

    /**
     * OkHttp response cache; when no cache is set, responses are not stored.
     */
    HttpClientBuilder cache(Cache cache);

    /**
     * Sets the DNS service used to lookup IP addresses for hostnames.
     *
     * <p>If unset, the {@link Dns#SYSTEM system-wide default} DNS will be used.
     */
    HttpClientBuilder dns(@NonNull Dns dns);

    /**
     * Sets the connection pool used to recycle HTTP and HTTPS connections.
     *
     * <p>If unset, a new connection pool will be created. See
     * {@link ConnectionPool#ConnectionPool() default configuration}.
     */
    HttpClientBuilder connectionPool(@NonNull ConnectionPool connectionPool);

    /**
     * Configure this client to follow redirects from HTTPS to HTTP and from HTTP to HTTPS.
     *
     * <p/>If unset, protocol redirects will be followed. This is different than the built-in {@code
     * HttpURLConnection}'s default.
     */
    HttpClientBuilder followSslRedirects(boolean followProtocolRedirects);

    /**
     * Configure this client to follow redirects. If unset, redirects will be followed.
     */
    HttpClientBuilder followRedirects(boolean followRedirects);

    /**
     * Sets the dispatcher used to set policy and execute asynchronous requests.
     */
    HttpClientBuilder dispatcher(@NonNull Dispatcher dispatcher);

    /**
     * Configure the protocols used by this client to communicate with remote servers. By default
     * this client will prefer the most efficient transport available, falling back to more
     * ubiquitous protocols. Applications should only call this method to avoid specific
     * compatibility problems, such as web servers that behave incorrectly when HTTP/2 is enabled.
     *
     * <p>The following protocols are currently supported:
     *
     * <ul>
     *   <li><a href="http://www.w3.org/Protocols/rfc2616/rfc2616.html">http/1.1</a>
     *   <li><a href="https://tools.ietf.org/html/rfc7540">h2</a>
     * </ul>
     *
     * <p><strong>This is an evolving set.</strong> Future releases include support for transitional
     * protocols. The http/1.1 transport will never be dropped.
     *
     */
    HttpClientBuilder protocols(@NonNull List<Protocol> protocols);

    /**
     * TLS versions, cipher suites and whether cleartext is allowed. A list without a cleartext
     * spec makes plain http URLs fail to connect.
     */
    HttpClientBuilder connectionSpecs(@NonNull List<ConnectionSpec> connectionSpecs);

    /**
     * Returns a modifiable list of interceptors that observe the full span of each call: from before
     * the connection is established (if any) until after the response source is selected (either
     * the origin server, cache, or both).
     */
    List<Interceptor> interceptors();
    /**
     * Application interceptors run once per call, even when OkHttp follows redirects or retries
     * the request underneath.
     */
    HttpClientBuilder addInterceptor(Interceptor interceptor);

    /**
     * Network interceptors see each request actually sent on the wire, including redirects and
     * retries, and can observe the connection used.
     */
    List<Interceptor> networkInterceptors();
    /**
     * Unlike addInterceptor, a network interceptor is not invoked for responses served entirely
     * from cache.
     */
    HttpClientBuilder addNetworkInterceptor(Interceptor interceptor);

    /**
     * Supplies and stores cookies across requests; with no jar set, OkHttp neither sends nor keeps
     * cookies.
     */
    HttpClientBuilder cookieJar(@NonNull CookieJar cookieJar);

    /**
     * Creates the HttpClient from the settings made on this builder.
     */
    HttpClient build();
}
