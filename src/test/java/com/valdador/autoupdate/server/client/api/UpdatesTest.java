/*
 * Checks the update client against the test server: both update checks and the error on a refused
 * token.
 */
package com.valdador.autoupdate.server.client.api;

import static org.junit.jupiter.api.Assertions.*;

import com.valdador.autoupdate.ProjectTest;
import com.valdador.autoupdate.server.client.ApiToken;
import com.valdador.autoupdate.server.client.Environment;
import com.valdador.autoupdate.server.client.UpdateServerClient;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class UpdatesTest extends ProjectTest {

    private Updates updates(String token) {
        return UpdateServerClient.builder().apiToken(new ApiToken(token)).environment(new Environment("test"))
                .updateServerAddress(serverUri()).build().updates();
    }

    @Test
    void findsThePatchesThatLeadOnFromAVersion() throws Exception {
        // Stored under demo/stable, the folder the server reads for project demo and channel
        // stable.
        List<UUID> ids = twoPatches(new File(patches, "demo/stable"));
        Updates updates = updates(TOKEN);

        assertEquals(new AvailablePatches(ids, "1.2"), updates.checkAll("demo", "stable", "1.0"));
        // From 1.1 only the second patch remains, leading to the same 1.2.
        assertEquals(new AvailablePatches(ids.subList(1, 2), "1.2"), updates.checkAll("demo", "stable", "1.1"));
        assertEquals("1.2", updates.checkNewest("demo", "stable", "1.0").getVersion());
    }

    @Test
    void failsNamingTheStatusWhenTheTokenIsRefused() {
        // A wrong token gets status 401, which the client turns into a RuntimeException naming the
        // code.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> updates("other").checkAll("demo", "stable", "1.0"));
        assertTrue(e.getMessage().contains("[STATUS_CODE: 401]"));
    }
}
