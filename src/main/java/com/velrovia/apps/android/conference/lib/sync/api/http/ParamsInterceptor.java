package com.velrovia.apps.android.conference.lib.sync.api.http;

import com.velrovia.apps.android.conference.lib.sync.params.CommonParams;

import d.aa;
import d.ac;
import d.u;

import java.io.IOException;
import java.util.Map;

public class ParamsInterceptor implements u {
    @Override
    public ac intercept(u.a_2 chain) throws IOException {
        aa original = chain.a();

        aa.a_2 requestBuilder = original.e();
        // Passing null relies on the map already being cached by an earlier call with real
        // resources. Otherwise null reaches ConfAppPlistReader.
        Map<String, String> params = CommonParams.getParams(null);
        for (Map.Entry<String, String> param : params.entrySet()) {
            requestBuilder.b( param.getKey(), param.getValue() );
        }
        requestBuilder.b( "accept", "application/json" );

        return chain.a(requestBuilder.c());
    }
}
