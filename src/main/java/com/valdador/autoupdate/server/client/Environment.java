/*
 * Wraps the environment name; @JsonValue makes Jackson write it as a bare string.
 */
package com.valdador.autoupdate.server.client;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.NonNull;
import lombok.Value;

/**
 * The name of the installation's environment; sent with every request.
 */
@Value
public class Environment {

    @NonNull
    @JsonValue
    String name;
}
