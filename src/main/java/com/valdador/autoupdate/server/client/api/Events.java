/*
 * Sends the four report events, each public method passing its own name as the event segment of
 * one POST endpoint.
 */
package com.valdador.autoupdate.server.client.api;

import java.util.UUID;

import lombok.SneakyThrows;
import retrofit2.Response;
import retrofit2.Retrofit;

public class Events extends Api<EventsEndpoint> {

    public Events(Retrofit retrofit) {
        super(EventsEndpoint.class, retrofit);
    }

    public void updateSuccess(UUID patchId, EventData data) {
        send("updateSuccess", patchId, data);
    }

    public void updateError(UUID patchId, EventData data) {
        send("updateError", patchId, data);
    }

    public void rollbackSuccess(UUID patchId, EventData data) {
        send("rollbackSuccess", patchId, data);
    }

    public void rollbackError(UUID patchId, EventData data) {
        send("rollbackError", patchId, data);
    }

    @SneakyThrows
    private void send(String event, UUID patchId, EventData data) {
        // execute() blocks until the server answers.
        Response<Void> response = endpoint.send(event, patchId, data).execute();
        if (!response.isSuccessful()) {
            // Only a 2xx status counts as sent. Any other, such as 401 for a refused token, throws
            // with the URL and the code.
            throw new RuntimeException("Error sending event " + event + " to " + response.raw().request().url() + " [STATUS_CODE: " + response.code() + "]");
        }
    }
}
