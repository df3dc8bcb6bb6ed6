/*
 * Turns a base URL into a RetrofitAdapter by configuring the injected Retrofit.Builder, building
 * it and wrapping the resulting Retrofit.
 */
package com.mivilin.rescuesdk.internal.session;

import com.google.inject.Inject;

import retrofit2.Retrofit;

public class RetrofitAdapterFactoryImpl implements RetrofitAdapterFactory{

    private Retrofit.Builder builder;

    @Inject
    public RetrofitAdapterFactoryImpl(Retrofit.Builder builder) {
        this.builder = builder;
    }

    @Override
    public RetrofitAdapter create(String baseUrl) {
        // The same builder is reused on every call, so it keeps the base URL from the most recent
        // call.
        builder.baseUrl(baseUrl);
        Retrofit retrofit = builder.build();
        return new RetrofitAdapterImpl(retrofit);
    }
}
