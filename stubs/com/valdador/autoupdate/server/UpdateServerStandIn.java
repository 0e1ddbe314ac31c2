/*
 * Stand-in for the update server, which can't be had here; not part of the patcher. Answers the
 * update checks from the patch archives in <folder>/<project>/<channel>/, prints each event it gets
 * as "event patchId body", and answers 401 to a request without its token.
 */
package com.valdador.autoupdate.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patch.plusworkflow.archive.Meta;
import com.valdador.autoupdate.server.client.UpdateServerClient;
import com.valdador.autoupdate.server.client.api.AvailablePatches;
import com.valdador.autoupdate.server.client.api.AvailableUpdates;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class UpdateServerStandIn {

    /**
     * Arguments: port, patch folder, token.
     */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]), args[2], System.out);
    }

    public static HttpServer start(int port, File patches, String token, PrintStream out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                if (!token.equals(exchange.getRequestHeaders().getFirst(UpdateServerClient.TOKEN_HEADER))) {
                    respond(exchange, 401, "Unknown token".getBytes(UTF_8));
                    return;
                }
                // events/<event>/<patch id> or updates/<project>/<channel>/<version>/<all|newest>
                String[] path = exchange.getRequestURI().getPath().split("/");
                if (path[1].equals("events")) {
                    out.println(path[2] + " " + path[3] + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
                    exchange.sendResponseHeaders(204, -1);
                } else {
                    AvailablePatches all = check(new File(patches, path[2] + "/" + path[3]), path[4]);
                    Object answer = path[5].equals("all") ? all : new AvailableUpdates(all.getVersion());
                    respond(exchange, 200, new ObjectMapper().writeValueAsBytes(answer));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        return server;
    }

    /**
     * Follows fromVersion to toVersion through the channel's patches.
     */
    private static AvailablePatches check(File channel, String version) throws IOException {
        Map<String, Meta> byFromVersion = new HashMap<>();
        File[] files = channel.listFiles();
        for (File file : files == null ? new File[0] : files) {
            try (Archive archive = new Archive(file)) {
                archive.open();
                byFromVersion.put(archive.getMeta().getFromVersion(), archive.getMeta());
            }
        }
        List<UUID> patches = new ArrayList<>();
        for (Meta next = byFromVersion.remove(version); next != null; next = byFromVersion.remove(version)) {
            patches.add(UUID.fromString(next.getPatchId()));
            version = next.getToVersion();
        }
        return new AvailablePatches(patches, version);
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
