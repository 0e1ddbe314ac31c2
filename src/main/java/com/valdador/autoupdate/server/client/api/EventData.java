/*
 * Immutable report body built with builder(); Jackson writes success, validation and errorCause as
 * JSON.
 */
package com.valdador.autoupdate.server.client.api;

import com.valdador.autoupdate.patch.plusworkflow.ValidationResult;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class EventData {

    boolean success;
    ValidationResult validation;
    String errorCause;
}
