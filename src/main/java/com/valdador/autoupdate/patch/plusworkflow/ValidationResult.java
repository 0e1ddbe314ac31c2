/*
 * Holds the paths where the project folder and a patch's checksums disagree, one list per kind of
 * difference, and is sent inside EventData reports.
 */
package com.valdador.autoupdate.patch.plusworkflow;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * What Validator found comparing the project with a patch's checksums.
 */
@Data
public class ValidationResult {

    List<String> extra = new ArrayList<>();
    List<String> missing = new ArrayList<>();
    List<String> checksum = new ArrayList<>();
    List<String> checksumAdded = new ArrayList<>();
    List<String> checksumUpdated = new ArrayList<>();
    List<String> checksumDeleted = new ArrayList<>();

    /**
     * Extra files alone leave the project valid.
     */
    public boolean valid() {
        // For example, extra=[extra.txt] alone gives true, while one entry in any other list gives
        // false.
        return missing.isEmpty() && checksum.isEmpty() && checksumAdded.isEmpty() && checksumUpdated.isEmpty()
                && checksumDeleted.isEmpty();
    }
}
