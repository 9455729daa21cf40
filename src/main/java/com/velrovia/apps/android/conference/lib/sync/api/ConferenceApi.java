/*
 * Declares the three GET endpoints of the conference service, each returning an untyped
 * Gson-parsed body, plus one shared Retrofit instance that callers use to build the service.
 */
package com.velrovia.apps.android.conference.lib.sync.api;

import com.velrovia.apps.android.conference.lib.sync.ApiConfig;
import com.velrovia.apps.android.conference.lib.sync.api.http.HttpClientFactory;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

public interface ConferenceApi {
    @GET("getVersion")
    Call<Object> getVersion();

    @GET("allMultiConference")
    Call<Object> getMultiConferences();

    @GET("all")
    Call<Object> getAllConferences();

    /**
     * Interface fields are static, so this Retrofit is built once, using the configured base URL
     * and the header-adding client.
     */
    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl( ApiConfig.getBaseUrl() )
            .addConverterFactory(GsonConverterFactory.create())
            .client(HttpClientFactory.createClient())
            .build();
}
