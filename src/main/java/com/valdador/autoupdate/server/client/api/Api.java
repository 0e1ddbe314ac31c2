/*
 * Gives each API class a Retrofit-generated implementation of its endpoint interface, built once
 * in the constructor.
 */
package com.valdador.autoupdate.server.client.api;

import retrofit2.Retrofit;

/**
 * Base of the update-server APIs: holds the Retrofit endpoint of its type.
 */
public abstract class Api<E> {

    protected final E endpoint;

    protected Api(Class<E> type, Retrofit retrofit) {
        this.endpoint = retrofit.create(type);
    }
}
