/*
 * Holds one version string, read by Jackson like AvailablePatches.
 */
package com.valdador.autoupdate.server.client.api;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The newest version available from the one asked about.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AvailableUpdates {

    String version;
}
