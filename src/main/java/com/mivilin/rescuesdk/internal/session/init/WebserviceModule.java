/*
 * Guice module that installs the given service module, which binds the session type and the call
 * factory, and adds what both variants share: the Retrofit adapter factory, a Retrofit builder
 * with a Moshi JSON converter, and an assisted-inject factory for the descriptor fetcher task.
 */
package com.mivilin.rescuesdk.internal.session.init;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.mivilin.rescuesdk.internal.session.RetrofitAdapterFactory;
import com.mivilin.rescuesdk.internal.session.RetrofitAdapterFactoryImpl;
import com.mivilin.rescuesdk.internal.session.SessionDescriptorFetcherTask;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

/**
 * The descriptor request over HTTPS with JSON bodies; the given module says which service
 * (SDK or app) is asked and how.
 */
public class WebserviceModule extends AbstractModule {
    private final Module webserviceModule;

    public WebserviceModule(Module webserviceModule) {
        this.webserviceModule = webserviceModule;
    }

    @Override
    protected void configure() {
        install(webserviceModule);
        bind(RetrofitAdapterFactory.class).to(RetrofitAdapterFactoryImpl.class);
        // Assisted injection generates the implementation of the task's Factory interface, so no
        // hand-written factory class is bound.
        install(new FactoryModuleBuilder().build(SessionDescriptorFetcherTask.Factory.class));
    }

    @Provides
    Retrofit.Builder provideRetrofitBuilder() {
        return new Retrofit.Builder().addConverterFactory(MoshiConverterFactory.create());
    }
}
