/*
 * Binds the session type to "app" and provides a call factory that, on each call, runs every bound
 * enricher over the request and posts the resulting map to the app session endpoint with no key
 * header.
 */
package com.mivilin.rescuesdk.internal.session.init.appsession;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.mivilin.rescuesdk.internal.session.init.CallFactory;
import com.mivilin.rescuesdk.internal.session.init.RequestContentEnricher;
import com.mivilin.rescuesdk.internal.session.init.SessionDescriptor;
import com.mivilin.rescuesdk.internal.session.init.SessionType;

import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Sessions of the vendor's own app: no API key.
 */
public class AppSessionWebserviceModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(SessionType.class).toInstance(() -> "app");
    }

    @Provides
    CallFactory provideCallFactory(Set<RequestContentEnricher> enrichers) {
        return (retrofitAdapter, request) -> {
            // Enrichers change the request in place, so they all run before asMap is read for the
            // body.
            for (RequestContentEnricher enricher : enrichers) {
                enricher.enrich(request);
            }
            return retrofitAdapter.create(Service.class).createSession(request.asMap());
        };
    }

    interface Service {
        /**
         * Relative path; Retrofit resolves it against the base URL of the adapter that creates the
         * service.
         */
        @POST("api/app/session")
        Call<SessionDescriptor> createSession(@Body Map<String, String> request);
    }
}
