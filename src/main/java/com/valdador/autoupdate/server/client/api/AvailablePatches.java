/*
 * Jackson reads the update server's answer into it through the no-args constructor and setters.
 */
package com.valdador.autoupdate.server.client.api;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The patches to apply, in order, and the version they lead to.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AvailablePatches {

    List<UUID> patches;
    String version;
}
