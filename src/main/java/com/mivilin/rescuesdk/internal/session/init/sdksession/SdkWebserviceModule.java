/*
 * Binds the session type to "sdk" and provides a call factory that runs every bound enricher over
 * the request, then posts the map to the SDK session endpoint with the constructor's API key in
 * the X-Api-Key header.
 */
package com.mivilin.rescuesdk.internal.session.init.sdksession;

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
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Sessions of an app that embeds the SDK: the request carries the app's API key.
 */
public class SdkWebserviceModule extends AbstractModule {
    /**
     * Fixed for the module's lifetime; every request made through this module's call factory
     * carries it.
     */
    private final String apiKey;

    public SdkWebserviceModule(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    protected void configure() {
        bind(SessionType.class).toInstance(() -> "sdk");
    }

    @Provides
    CallFactory provideCallFactory(Set<RequestContentEnricher> enrichers) {
        return (retrofitAdapter, request) -> {
            for (RequestContentEnricher enricher : enrichers) {
                enricher.enrich(request);
            }
            // The Service proxy is created on each call; the key travels as a header, not inside
            // the JSON body.
            return retrofitAdapter.create(Service.class).createSession(apiKey, request.asMap());
        };
    }

    interface Service {
        @POST("api/sdk/session")
        Call<SessionDescriptor> createSession(@Header("X-Api-Key") String apiKey, @Body Map<String, String> request);
    }
}
