/*
 * Builds, from a Retrofit adapter and a session request, the call yielding a SessionDescriptor.
 */
package com.mivilin.rescuesdk.internal.session.init;

import com.mivilin.rescuesdk.internal.session.RetrofitAdapter;

import retrofit2.Call;

public interface CallFactory {
    Call<SessionDescriptor> create(RetrofitAdapter retrofitAdapter, SessionRequest sessionRequest);
}
