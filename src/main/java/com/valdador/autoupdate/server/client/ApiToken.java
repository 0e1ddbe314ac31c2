/*
 * Wraps the token as one value; @JsonValue makes Jackson write it as a bare string.
 */
package com.valdador.autoupdate.server.client;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.NonNull;
import lombok.Value;

/**
 * The token the update server knows this installation by; sent with every request.
 */
@Value
public class ApiToken {

    @NonNull
    @JsonValue
    String token;
}
