/*
 * Declares the two update checks, both GET requests keyed by project, channel and current version.
 */
package com.valdador.autoupdate.server.client.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface UpdatesEndpoint {

    /**
     * Lists the patches leading on from the given version, and the version they reach.
     */
    @GET("updates/{project}/{channel}/{version}/all")
    Call<AvailablePatches> checkAll(@Path("project") String project, @Path("channel") String channel,
                                    @Path("version") String version);

    /**
     * Gives only the version that the patches reach.
     */
    @GET("updates/{project}/{channel}/{version}/newest")
    Call<AvailableUpdates> checkNewest(@Path("project") String project, @Path("channel") String channel,
                                       @Path("version") String version);
}
