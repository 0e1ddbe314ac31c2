/*
 * Writes a patch archive's contents into the context's root directory, following the archive
 * index. Deleted entries are removed first, then added and updated entries are copied from the
 * archive, overwriting what is on disk. Every entry path is checked so it cannot resolve outside
 * the root.
 */
package com.valdador.autoupdate.patcher.step;

import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patch.plusworkflow.archive.Index;
import com.valdador.autoupdate.patcher.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;

import org.apache.commons.io.FileUtils;

@Data
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public final class ApplyStep {

    @NonNull
    private final Context context;

    public void applyPatch(Archive archive) throws IOException {
        Index index = archive.getIndex();
        File root = context.getRoot();

        for (String path : index.getDeleted()) {
            File dest = resolve(root, path);
            if (dest.exists() && !dest.isDirectory()) {
                // Only existing regular files are deleted, so absent paths and directories listed
                // as deleted are skipped without error.
                FileUtils.forceDelete(dest);
            }
        }

        for (String path : index.getAdded()) {
            File dest = resolve(root, path);
            try (InputStream input = archive.get(path)) {
                // copyInputStreamToFile creates missing parent directories and replaces any
                // existing file.
                FileUtils.copyInputStreamToFile(input, dest);
            }
        }

        for (String path : index.getUpdated()) {
            File dest = resolve(root, path);
            try (InputStream input = archive.get(path)) {
                FileUtils.copyInputStreamToFile(input, dest);
            }
        }
    }

    /**
     * The check runs on the normalized absolute path: with root /app, "lib/a.jar" gives
     * /app/lib/a.jar and passes, while "../etc/x" gives /etc/x and throws IOException.
     */
    private static File resolve(File root, String path) throws IOException {
        Path base = root.toPath().toAbsolutePath().normalize();
        Path target = base.resolve(path).normalize();
        if (!target.startsWith(base)) {
            throw new IOException(String.format("Patch entry [%s] points outside of [%s]", path, base));
        }
        return new File(root, path);
    }
}
