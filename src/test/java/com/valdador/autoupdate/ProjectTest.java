/*
 * Sets up each test with a fresh project folder holding version 1.0, a separate folder for patch
 * archives, and a local update server whose printed event lines are captured. Subclasses build
 * patches with patch() or twoPatches() and run the patcher or client. They then compare files()
 * with an expected version map and read events().
 */
package com.valdador.autoupdate;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.common.collect.Maps;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteSource;
import com.sun.net.httpserver.HttpServer;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patch.plusworkflow.archive.Index;
import com.valdador.autoupdate.patch.plusworkflow.archive.Meta;
import com.valdador.autoupdate.patcher.Context;
import com.valdador.autoupdate.patcher.PatcherPlan;
import com.valdador.autoupdate.server.UpdateServerStandIn;
import com.valdador.autoupdate.server.client.ApiToken;
import com.valdador.autoupdate.server.client.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * A project at 1.0, patches from 1.0 to 1.1 and 1.1 to 1.2 (their checksums those of the before
 * contents), and the update-server stand-in, whose event lines events() gives.
 */
public abstract class ProjectTest {

    protected static final String TOKEN = "test-token";
    /**
     * Contents per version: 1.0 to 1.1 updates a.txt, adds d.txt and deletes c.txt. 1.1 to 1.2
     * updates d.txt and adds lib/e.txt in a subfolder.
     */
    protected static final Map<String, String> V1_0 = Map.of("a.txt", "a1", "b.txt", "b1", "c.txt", "c1");
    protected static final Map<String, String> V1_1 = Map.of("a.txt", "a2", "b.txt", "b1", "d.txt", "d1");
    protected static final Map<String, String> V1_2 = Map.of("a.txt", "a2", "b.txt", "b1", "d.txt", "d2",
            "lib/e.txt", "e1");

    @TempDir
    protected File root;
    @TempDir
    protected File patches;
    protected Context context;
    protected HttpServer server;
    /**
     * Collects what the server prints; events() reads it back.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /**
     * The project is written and set to 1.0 before any test code runs. Port 0 lets the system pick
     * a free port, read back in serverUri().
     */
    @BeforeEach
    void setUp() throws IOException {
        context = new Context(root);
        write(V1_0);
        context.setCurrentVersion("1.0");
        // Autoflush is on, so each printed line reaches the buffer at once.
        server = UpdateServerStandIn.start(0, patches, TOKEN, new PrintStream(received, true));
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    protected URI serverUri() {
        // The trailing slash makes the URI usable as a Retrofit base URL.
        return URI.create("http://localhost:" + server.getAddress().getPort() + "/");
    }

    /**
     * Every plan targets 1.2 and carries the test token, so the server accepts its events.
     */
    protected PatcherPlan plan(List<UUID> patchIds, List<String> rollbacks) {
        return PatcherPlan.builder().serverURI(serverUri()).version("1.2").patches(patchIds).rollbacks(rollbacks)
                .client(new PatcherPlan.ClientContext(new ApiToken(TOKEN), new Environment("test"))).build();
    }

    protected File pending() {
        return new File(context.patcherDir(), "pending");
    }

    /**
     * The archive file is named by a random id. The checksums are MD5s of the before contents, not
     * of what the patch writes, and each entry of files becomes the stored content for that path.
     */
    protected static UUID patch(File dir, String from, String to, Map<String, String> before, Index index,
                                Map<String, String> files) throws IOException {
        UUID id = UUID.randomUUID();
        Archive.write(new File(dir, id.toString()), new Meta(id.toString(), from, to), index,
                Maps.transformValues(before, content -> Hashing.md5().hashString(content, UTF_8).toString()),
                Maps.transformValues(files, content -> ByteSource.wrap(content.getBytes(UTF_8))));
        return id;
    }

    /**
     * The second patch's before state is V1_1, so it only validates once the first has run.
     */
    protected static List<UUID> twoPatches(File dir) throws IOException {
        return List.of(
                patch(dir, "1.0", "1.1", V1_0, new Index(List.of("d.txt"), List.of("a.txt"), List.of("c.txt")),
                        Map.of("a.txt", "a2", "d.txt", "d1")),
                patch(dir, "1.1", "1.2", V1_1, new Index(List.of("lib/e.txt"), List.of("d.txt"), List.of()),
                        Map.of("d.txt", "d2", "lib/e.txt", "e1")));
    }

    protected void write(Map<String, String> files) throws IOException {
        for (Map.Entry<String, String> file : files.entrySet()) {
            FileUtils.writeStringToFile(new File(root, file.getKey()), file.getValue(), UTF_8);
        }
    }

    /**
     * Paths are made relative with forward slashes, as Index uses. Any path starting with a dot is
     * dropped, so the patcher's own folder under the root stays out of comparisons.
     */
    protected Map<String, String> files() throws IOException {
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            return paths.filter(Files::isRegularFile)
                    .map(path -> root.toPath().relativize(path).toString().replace('\\', '/'))
                    .filter(path -> !path.startsWith("."))
                    .collect(Collectors.toMap(path -> path, path -> read(new File(root, path))));
        }
    }

    /**
     * One entry per event the server got, in arrival order, each as event name, patch id and JSON
     * body.
     */
    protected List<String> events() {
        return received.toString(UTF_8).lines().toList();
    }

    @SneakyThrows
    private static String read(File file) {
        return FileUtils.readFileToString(file, UTF_8);
    }
}
