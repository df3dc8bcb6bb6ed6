/*
 * Narrow view of a Retrofit instance: it creates service proxies for an interface and supplies the
 * converter that decodes a body into a RestInitSessionErrorResponse.
 */
package com.mivilin.rescuesdk.internal.session;

import com.mivilin.rescuesdk.internal.session.init.rest.RestInitSessionErrorResponse;

import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;

import retrofit2.Converter;

public interface RetrofitAdapter {
	<T> T create(Class<T> service);

	Converter<ResponseBody, RestInitSessionErrorResponse> responseBodyConverter(Class<RestInitSessionErrorResponse> type,
																				Annotation[] annotations);
}
