package com.velrovia.apps.android.conference.lib.sync.api.http;

import d.x;

public class HttpClientFactory extends x {
    /**
     * Each call builds a new client with its own ParamsInterceptor. ConferenceApi calls this once,
     * for its retrofit field.
     */
    public static x createClient() {
        x.a_2 builder = new x.a_2();
        builder.a().add( new ParamsInterceptor() );
        return builder.c();
    }
}
