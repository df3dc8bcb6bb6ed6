/*
 * Forwards both adapter methods straight to the wrapped Retrofit instance. Services and error
 * converters therefore use the base URL and converters that instance was built with.
 */
package com.mivilin.rescuesdk.internal.session;

import com.mivilin.rescuesdk.internal.session.init.rest.RestInitSessionErrorResponse;

import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class RetrofitAdapterImpl implements RetrofitAdapter {

    private Retrofit retrofit;

    public RetrofitAdapterImpl(Retrofit retrofit) {
        this.retrofit = retrofit;
    }

    @Override
    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }

    @Override
    public Converter<ResponseBody, RestInitSessionErrorResponse> responseBodyConverter(Class<RestInitSessionErrorResponse> type, Annotation[] annotations) {
        // The type and annotations array are passed to Retrofit's converter lookup as they are.
        return retrofit.responseBodyConverter(type, annotations);
    }

}
