/*
 * Lists the paths a patch adds, updates and deletes, read from index.json or built by BackupStep.
 */
package com.valdador.autoupdate.patch.plusworkflow.archive;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Paths relative to the project root, with forward slashes.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Index {

    /**
     * Mutable by default, so new Index() can be filled through the getters, as BackupStep does.
     */
    List<String> added = new ArrayList<>();
    List<String> updated = new ArrayList<>();
    List<String> deleted = new ArrayList<>();

    public boolean isAdded(String path) {
        return added.contains(path);
    }

    public boolean isUpdated(String path) {
        return updated.contains(path);
    }

    public boolean isDeleted(String path) {
        return deleted.contains(path);
    }
}
