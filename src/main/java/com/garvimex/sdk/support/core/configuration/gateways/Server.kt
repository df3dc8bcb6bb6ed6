/*
 * Retrofit service whose suspend call fetches the configuration, sending a fixed android platform
 * header and the caller's key as x-api-key.
 */
package com.garvimex.sdk.support.core.configuration.gateways

import com.garvimex.sdk.support.core.configuration.Configuration
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers

interface Server {

    @Headers("x-platform: android")
    @GET("configuration")
    suspend fun getConfiguration(@Header("x-api-key") apiKey: String): Configuration
}
