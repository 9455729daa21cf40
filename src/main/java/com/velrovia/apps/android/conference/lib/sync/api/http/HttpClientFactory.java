/*
 * Builds a plain OkHttp client whose one application interceptor is ParamsInterceptor, so every
 * call carries the common headers.
 */
package com.velrovia.apps.android.conference.lib.sync.api.http;

import okhttp3.OkHttpClient;

public class HttpClientFactory extends OkHttpClient {
    public static OkHttpClient createClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.interceptors().add( new ParamsInterceptor() );
        return builder.build();
    }
}
