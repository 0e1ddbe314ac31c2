/*
 * Declares one POST to events/<event>/<patch id> with the EventData as JSON body and no response
 * body read.
 */
package com.valdador.autoupdate.server.client.api;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface EventsEndpoint {

    @POST("events/{event}/{patchId}")
    Call<Void> send(@Path("event") String event, @Path("patchId") UUID patchId, @Body EventData data);
}
