/*
 * Exposes two update queries as blocking calls; each passes a lambda building the Retrofit call to
 * one helper that executes it and returns the body or throws.
 */
package com.valdador.autoupdate.server.client.api;

import java.util.function.Supplier;

import lombok.SneakyThrows;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class Updates extends Api<UpdatesEndpoint> {

    public Updates(Retrofit retrofit) {
        super(UpdatesEndpoint.class, retrofit);
    }

    public AvailablePatches checkAll(String project, String channel, String version) {
        return call(() -> endpoint.checkAll(project, channel, version));
    }

    public AvailableUpdates checkNewest(String project, String channel, String version) {
        return call(() -> endpoint.checkNewest(project, channel, version));
    }

    /**
     * SneakyThrows lets the IOException from execute() escape undeclared.
     */
    @SneakyThrows
    private <T> T call(Supplier<Call<T>> call) {
        Response<T> response = call.get().execute();
        // Non-2xx statuses throw, with URL, status code and error body text in the message.
        if (!response.isSuccessful()) {
            throw new RuntimeException("Error retrieving available updates from " + response.raw().request().url() + " [STATUS_CODE: " + response.code() + "]::" + response.errorBody().string());
        }

        return response.body();
    }
}
