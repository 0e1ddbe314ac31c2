/*
 * Rolls the installation back by applying a plan's backup archives one after another, each of
 * which must start from the version the previous one left behind. applyRollback builds one
 * validator, one apply step and one update-server events client, and runs doApplyBackup for each
 * backup name in plan order. Each archive is opened and its from-version checked against the
 * context's current version, then validated, applied and reported. A missing archive or a version
 * mismatch throws and stops the whole run. A validation or apply failure is only reported, and the
 * loop moves on.
 */
package com.valdador.autoupdate.patcher;

import com.google.common.base.Preconditions;
import com.valdador.autoupdate.patch.plusworkflow.ValidationResult;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patcher.cleanup.Cleaner;
import com.valdador.autoupdate.patcher.step.ApplyStep;
import com.valdador.autoupdate.patcher.step.Validator;
import com.valdador.autoupdate.server.client.UpdateServerClient;
import com.valdador.autoupdate.server.client.api.EventData;
import com.valdador.autoupdate.server.client.api.Events;

import java.io.File;
import java.util.Optional;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;
import lombok.SneakyThrows;

@Data
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public final class Rollbacks {

    @NonNull
    private final Context context;

    @NonNull
    private final PatcherPlan plan;

    /**
     * Order matters: each successful backup moves the context's current version, and the next
     * backup's start-version check reads it.
     */
    public void applyRollback() {
        Validator validator = new Validator(context);
        ApplyStep applyStep = new ApplyStep(context);
        Events events = UpdateServerClient.builder()
                .apiToken(plan.getClient().getToken())
                .environment(plan.getClient().getEnvironment())
                .updateServerAddress(plan.getServerURI())
                .build()
                .events();
        // For rollbacks ["a", "b"] with the current version 2.0, "a" must go from 2.0 (say to
        // 1.5), and "b" must then start from 1.5.
        for (String backupPath : plan.getRollbacks()) {
            doApplyBackup(backupPath, validator, applyStep, new SafeEventsSender(events));
        }
        // Cleanup is reached only when no backup threw out of doApplyBackup.
        new Cleaner(context).clean();
    }

    @SneakyThrows
    private void doApplyBackup(final String backupPath, final Validator validator, final ApplyStep applyStep,
                               final SafeEventsSender events) {
        Optional<Archive> archive = readArchive(backupPath);
        // A missing backup aborts all remaining backups, and the cleaner does not run.
        if (!archive.isPresent()) {
            throw new IllegalStateException(
                    String.format("Backup [%s] could not be found in backups dir. Patcher will exit.", backupPath));
        }
        // Try-with-resources closes the archive even if init or the work below throws.
        try (PatcherUnit unit = new PatcherUnit(archive.get())) {
            // A version mismatch here is outside the inner catch, so no rollbackError event is
            // sent and the exception ends applyRollback.
            unit.init();
            Archive patchArchive = unit.getArchive();
            UUID patchId = UUID.fromString(patchArchive.getMeta().getPatchId());
            // Starts as null so the error event can still be built when the validator itself
            // throws.
            ValidationResult validation = null;
            try {
                validation = validator.validate(patchArchive);
                if (validation.valid()) {
                    Logger.info("Applying rollback [%s]", patchArchive.getMeta());
                    applyStep.applyPatch(patchArchive);
                    // Advanced only after applyPatch returns, so a failed apply leaves the version
                    // unchanged.
                    context.setCurrentVersion(patchArchive.getMeta().getToVersion());
                    Logger.info("Rollback applied [%s]", patchArchive.getMeta());
                    events.rollbackSuccess(patchId, EventData.builder().success(true).validation(validation).build());
                } else {
                    throw new IllegalStateException("Validation failed");
                }
            } catch (Throwable t) {
                Logger.error("Rollback from file [%s] failed", backupPath);
                t.printStackTrace();
                events.rollbackError(patchId,
                        EventData.builder().success(false).errorCause(t.getMessage()).validation(validation).build());
            }
        }
    }

    private Optional<Archive> readArchive(String backup) {
        // Backup names are resolved under the patcher directory's "backups" subfolder.
        File archiveFile = new File(context.patcherDir(), "backups/" + backup);
        if (archiveFile.exists()) {
            return Optional.of(new Archive(archiveFile));
        }
        return Optional.empty();
    }

    @Data
    private final class PatcherUnit implements AutoCloseable {

        private final Archive archive;

        @SneakyThrows
        public void init() {
            archive.open();
            String startVersion = archive.getMeta().getFromVersion();
            Preconditions.checkState(context.getCurrentVersion().equals(startVersion),
                    String.format("Patch [%s] updates system from version [%s], but current version is [%s]",
                            archive.getMeta().getPatchId(), startVersion, context.getCurrentVersion()));
        }

        @Override
        public void close() throws Exception {
            archive.close();
        }
    }
}
