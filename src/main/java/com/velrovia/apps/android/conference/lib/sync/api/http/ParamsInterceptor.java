/*
 * Rewrites every outgoing request so that it carries each common parameter as a header, plus an
 * accept header asking for JSON, and then passes the rewritten request down the chain.
 */
package com.velrovia.apps.android.conference.lib.sync.api.http;

import com.velrovia.apps.android.conference.lib.sync.params.CommonParams;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Map;

public class ParamsInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();

        Request.Builder requestBuilder = original.newBuilder();
        Map<String, String> params = CommonParams.getParams(null);
        for (Map.Entry<String, String> param : params.entrySet()) {
            // header() replaces any existing header of the same name rather than adding a second
            // one.
            requestBuilder.header( param.getKey(), param.getValue() );
        }
        requestBuilder.header( "accept", "application/json" );

        return chain.proceed(requestBuilder.build());
    }
}
