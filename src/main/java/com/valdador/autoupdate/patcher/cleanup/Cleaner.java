/*
 * Empties the patcher folder of pending/ and patcher.plan in one call.
 */
package com.valdador.autoupdate.patcher.cleanup;

import com.valdador.autoupdate.patcher.Context;

import java.io.File;
import java.nio.file.Files;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;
import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

/**
 * Removes the pending patches and the plan, so a finished plan does not run again. Backups stay.
 */
@Data
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public final class Cleaner {

    @NonNull
    private final Context context;

    @SneakyThrows
    public void clean() {
        // Returns quietly when pending/ does not exist, so this step does not fail on a missing
        // folder.
        FileUtils.deleteDirectory(new File(context.patcherDir(), "pending"));
        Files.deleteIfExists(new File(context.patcherDir(), "patcher.plan").toPath());
    }
}
