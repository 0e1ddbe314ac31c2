/*
 * Builds a reverse patch before a patch is applied. Current files come from the project root, and
 * expected checksums come from the patch's own content. It must run before the patch changes any
 * file, because the recorded contents are read only when Archive.write copies them at the end of
 * createBackup.
 */
package com.valdador.autoupdate.patcher.step;

import com.google.common.collect.Iterables;
import com.google.common.hash.Hashing;
import com.google.common.hash.HashingInputStream;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patch.plusworkflow.archive.Index;
import com.valdador.autoupdate.patch.plusworkflow.archive.Meta;
import com.valdador.autoupdate.patcher.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;

/**
 * Writes .patcher/backups/&lt;patch id&gt;, an archive whose applying undoes the patch.
 */
@Data
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public final class BackupStep {

    @NonNull
    private final Context context;

    public File createBackup(Archive patch) throws IOException {
        File root = context.getRoot();
        Index index = patch.getIndex();
        Index backup = new Index();
        Map<String, ByteSource> files = new LinkedHashMap<>();
        // What the project holds once the patch is applied, so a rollback can validate against it.
        Map<String, String> checksum = new TreeMap<>();

        // Example with the tests' 1.0 to 1.1 patch: a.txt exists, so the backup updates it back to
        // "a1". d.txt does not exist yet, so the backup deletes it.
        for (String path : Iterables.concat(index.getAdded(), index.getUpdated())) {
            File current = new File(root, path);
            if (current.isFile()) {
                backup.getUpdated().add(path);
                files.put(path, Files.asByteSource(current));
            } else {
                backup.getDeleted().add(path);
            }
            // Hashes the new content straight from the zip without keeping it. This is what the
            // project will hold after the patch, for example the MD5 of "a2" for a.txt.
            try (HashingInputStream patched = new HashingInputStream(Hashing.md5(), patch.get(path))) {
                ByteStreams.exhaust(patched);
                checksum.put(path, patched.hash().toString());
            } catch (FileNotFoundException e) {
                // Absent from the patch: applying it fails, and the rollback needs no checksum here.
            }
        }
        // Only files present now can be restored, so a deleted path missing from the folder leaves
        // no trace. c.txt in the example becomes an added file holding "c1", with no checksum
        // entry.
        for (String path : index.getDeleted()) {
            File current = new File(root, path);
            if (current.isFile()) {
                backup.getAdded().add(path);
                files.put(path, Files.asByteSource(current));
            }
        }

        Meta meta = patch.getMeta();
        // Named by the patch id with no extension, so a second backup of the same patch overwrites
        // the first.
        File backupFile = new File(context.patcherDir(), "backups/" + meta.getPatchId());
        // The swapped versions make the backup lead from toVersion back to fromVersion, 1.1 to 1.0
        // in the example.
        Archive.write(backupFile, new Meta(meta.getPatchId(), meta.getToVersion(), meta.getFromVersion()), backup,
                checksum, files);
        return backupFile;
    }
}
