/*
 * Compares the files under the context root with the MD5 checksums a patch archive lists, and
 * sorts the differences into a ValidationResult. The expected paths, minus excluded prefixes,
 * start out as missing. Walking the tree removes each file it finds from that list. Unknown files
 * become extra, and mismatched hashes are filed by the index category of the path. Whatever was
 * never seen stays missing.
 */
package com.valdador.autoupdate.patcher.step;

import com.google.common.collect.Lists;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.valdador.autoupdate.patch.plusworkflow.ValidationResult;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patch.plusworkflow.archive.Checksum;
import com.valdador.autoupdate.patch.plusworkflow.archive.Index;
import com.valdador.autoupdate.patcher.Context;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;
import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;

@Data
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public final class Validator {

    @NonNull
    private final Context context;

    /**
     * Prefixes, not exact names: "META-INF/maven/x/pom.xml" and ".patcher/log" are both excluded.
     */
    private static String[] EXCLUDES = {".autoupdate",
                                        ".patchnotes/",
                                        ".patcher/",
                                        "META-INF/maven/",
                                        "META-INF/MANIFEST.MF"
    };

    @SneakyThrows
    public ValidationResult validate(Archive patch) {
        final ValidationResult result = new ValidationResult();
        final Checksum md5 = patch.getChecksum();
        final Index index = patch.getIndex();

        final Path projectRoot = context.getRoot().toPath();
        // expected paths not yet seen on disk; entries are removed while walking the project tree
        final List<String> missing = Lists.newArrayList();
        // Excluded paths never enter missing, so an absent excluded file is not reported.
        for (String path : md5.getPaths()) {
            if (!isExcluded(path)) {
                missing.add(path);
            }
        }

        Files.walkFileTree(projectRoot, new SimpleFileVisitor<Path>() {

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {

                Path relative = projectRoot.relativize(file);
                // Relative paths are normalized to forward slashes so they match checksum keys on
                // any OS.
                String relativePath = FilenameUtils.normalize(relative.toString(), true);
                // Removal happens before the exclusion check, and only one matching entry is
                // removed per visited file.
                missing.remove(relativePath);

                if (isExcluded(relativePath)) {
                    return FileVisitResult.CONTINUE;
                }

                // A non-excluded file with no checksum entry is counted as extra and is not
                // hashed.
                if (!md5.getPaths().contains(relativePath)) {
                    result.getExtra().add(relativePath);
                    return FileVisitResult.CONTINUE;
                }

                HashCode expected = md5.get(relativePath);
                HashCode actual = com.google.common.io.Files.asByteSource(file.toFile()).hash(Hashing.md5());

                if (!expected.equals(actual)) {
                    // A mismatch is filed as added, updated or deleted by the first index category
                    // that matches, in that order; otherwise it goes to the general checksum list.
                    if (index.isAdded(relativePath)) {
                        result.getChecksumAdded().add(relativePath);
                    } else if (index.isUpdated(relativePath)) {
                        result.getChecksumUpdated().add(relativePath);
                    } else if (index.isDeleted(relativePath)) {
                        result.getChecksumDeleted().add(relativePath);
                    } else {
                        result.getChecksum().add(relativePath);
                    }
                }

                return FileVisitResult.CONTINUE;
            }
        });

        // Whatever remains was never visited on disk.
        result.getMissing().addAll(missing);
        return result;
    }

    private boolean isExcluded(String path) {
        for (String exclude : EXCLUDES) {
            if (path.startsWith(exclude)) {
                return true;
            }
        }
        return false;
    }
}
