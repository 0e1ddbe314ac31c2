/*
 * Builds one Retrofit instance whose every request carries the token and environment headers, and
 * hands out the Events and Updates APIs over it.
 */
package com.valdador.autoupdate.server.client;

import com.valdador.autoupdate.server.client.api.Events;
import com.valdador.autoupdate.server.client.api.Updates;

import java.net.URI;

import lombok.Builder;
import lombok.NonNull;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class UpdateServerClient {

    /**
     * Public so the test server checks requests against the same header name.
     */
    public static final String TOKEN_HEADER = "X-Api-Token";
    private static final String ENVIRONMENT_HEADER = "X-Environment";

    private final Retrofit retrofit;

    @Builder
    private UpdateServerClient(@NonNull ApiToken apiToken, @NonNull Environment environment,
                               @NonNull URI updateServerAddress) {
        // header() replaces any earlier value, so a request never carries two tokens.
        OkHttpClient http = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header(TOKEN_HEADER, apiToken.getToken())
                        .header(ENVIRONMENT_HEADER, environment.getName())
                        .build()))
                .build();
        // Retrofit needs a base URL ending in "/", as serverUri() in the tests gives. The endpoint
        // paths are relative and are appended to it.
        this.retrofit = new Retrofit.Builder()
                .baseUrl(updateServerAddress.toString())
                .client(http)
                .addConverterFactory(JacksonConverterFactory.create())
                .build();
    }

    /**
     * Each call makes a new wrapper; all wrappers share the one Retrofit and HTTP client.
     */
    public Events events() {
        return new Events(retrofit);
    }

    public Updates updates() {
        return new Updates(retrofit);
    }
}
