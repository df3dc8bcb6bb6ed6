/*
 * Fetches a SessionDescriptor from the server in two steps run as a CancellableTaskRunner task.
 * performLongRunningTask builds an https base URL from the config's site and asks the config's
 * request factory for a request. It then creates a Retrofit adapter and a call, and executes the
 * call synchronously. performAtomicTask takes that response: a successful body goes to the
 * callback and a failed one goes to the ErrorConverter. Both methods share the retrofitAdapter
 * field, so the long-running step must run first.
 */
package com.mivilin.rescuesdk.internal.session;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mivilin.rescuesdk.internal.app.ComponentInfo;
import com.mivilin.rescuesdk.internal.session.init.CallFactory;
import com.mivilin.rescuesdk.internal.session.init.ErrorConverter;
import com.mivilin.rescuesdk.internal.session.init.SessionDescriptor;
import com.mivilin.rescuesdk.internal.session.init.SessionRequest;
import com.mivilin.rescuesdk.internal.session.init.SessionType;
import com.mivilin.rescuesdk.internal.util.CancellableTaskRunner;
import com.mivilin.rescuesdk.internal.util.log.InternalLoggerFactory;

import java.io.IOException;
import java.util.Locale;

import org.slf4j.Logger;

import retrofit2.Call;
import retrofit2.Response;

public class SessionDescriptorFetcherTask implements CancellableTaskRunner.Task<Response<SessionDescriptor>> {


	private Logger logger = InternalLoggerFactory.getLogger(getClass());
	private final SessionType sessionType;
	private ComponentInfo componentInfo;
	private final ConnectionErrorProducer connectionErrorProducer;
	private final CallFactory callFactory;
	private final RetrofitAdapterFactory retrofitAdapterFactory;
	private final ErrorConverter errorConverter;
	/**
	 * Set only by performLongRunningTask and read by performAtomicTask for error conversion; it is
	 * null until a fetch has run.
	 */
	private RetrofitAdapter retrofitAdapter;
	private SessionConfigInternal sessionConfig;
	private Callback callback;


	@Inject
    public SessionDescriptorFetcherTask(SessionType sessionType, ComponentInfo componentInfo,
                                        ConnectionErrorProducer connectionErrorProducer,CallFactory callFactory,
                                        RetrofitAdapterFactory retrofitAdapterFactory, ErrorConverter errorConverter,
                                        @Assisted SessionConfigInternal sessionConfig, @Assisted Callback callback) {
		this.sessionType = sessionType;
		this.componentInfo = componentInfo;
		this.connectionErrorProducer = connectionErrorProducer;
		this.callFactory = callFactory;
		this.retrofitAdapterFactory = retrofitAdapterFactory;
		this.errorConverter = errorConverter;
		this.sessionConfig = sessionConfig;
		this.callback = callback;
	}

	@Override
	public void performAtomicTask(Response<SessionDescriptor> sessionDescriptorResponse) {
		// performLongRunningTask returns null after reporting an IOException; in that case only a
		// log line is written and the callback is not called.
		if (sessionDescriptorResponse != null) {
			if (sessionDescriptorResponse.isSuccessful()) {
				// The body is passed to the callback without a null check.
				SessionDescriptor sessionDescriptor = sessionDescriptorResponse.body();
				callback.onReply(sessionDescriptor);
			} else {
				try {
					// The converter receives the adapter built for this request, and its return
					// value is not used. Any exception it throws is reported to
					// connectionErrorProducer and logged.
					errorConverter.convert(retrofitAdapter, sessionDescriptorResponse);
				} catch (Exception e) {
					connectionErrorProducer.onException(e);
					logger.error("Website error occurred, error parsing failed");
				}
			}
		} else {
			logger.error("Unable to fetch session descriptor");
		}
	}

	@Override
	public Response<SessionDescriptor> performLongRunningTask() {
		SessionRequest sessionRequest;
		Response<SessionDescriptor> sessionDescriptorResponse;
		try {
			String mivilinServer = sessionConfig.getSite();

			// Locale.US keeps the formatting the same on every device locale; the site is placed
			// right after the https scheme, with no path added.
			String server = String.format(Locale.US, "https://%s", mivilinServer);
			// A new request is built on each run from the config's factory, using the session type
			// string and the component info.
			sessionRequest = sessionConfig.getSessionRequestFactory().create(sessionType.getSessionType(), componentInfo);

			// A new adapter is created on each run and stored in the field for performAtomicTask.
			retrofitAdapter = retrofitAdapterFactory.create(server);
			Call<SessionDescriptor> call = callFactory.create(retrofitAdapter, sessionRequest);

			// execute blocks the current thread until the HTTP exchange ends. Any HTTP status
			// comes back as a Response, while network failures arrive as IOException.
			sessionDescriptorResponse = call.execute();
			return sessionDescriptorResponse;
		} catch (IOException e){
			connectionErrorProducer.onException(e);
		}
		return null;
	}

	public interface Callback {
		void onReply(SessionDescriptor sessionDescriptor);
	}

	/**
	 * Assisted-inject factory: Guice supplies the injected dependencies and the caller supplies
	 * the config and the callback.
	 */
	public interface Factory {

		SessionDescriptorFetcherTask create(SessionConfigInternal sessionConfig, Callback callback);
	}
}
