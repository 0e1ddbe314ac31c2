/*
 * Applies each patch listed in a PatcherPlan, in list order, and reports every outcome to the
 * update server. For each patch id the archive is read from the pending directory, opened and
 * checked against the installed version, validated, backed up and then applied. The version file
 * is updated only after a successful apply. A failed apply triggers a rollback from the backup
 * archive, and the original failure is rethrown so that applyPatch reports it. Cleanup runs once,
 * after every patch has been attempted.
 */
package com.valdador.autoupdate.patcher;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.valdador.autoupdate.patch.plusworkflow.ValidationResult;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patcher.cleanup.Cleaner;
import com.valdador.autoupdate.patcher.step.ApplyStep;
import com.valdador.autoupdate.patcher.step.BackupStep;
import com.valdador.autoupdate.patcher.step.Validator;
import com.valdador.autoupdate.server.client.UpdateServerClient;
import com.valdador.autoupdate.server.client.api.EventData;

import java.io.File;
import java.util.List;
import java.util.UUID;

import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.Value;

/**
 * Component for applying patches. This class is a wrapper for {@link PatcherPlan}.
 */
@Value
public final class Patcher
{

	@NonNull
	private final Context context;

	@NonNull
	private final PatcherPlan plan;

	@SneakyThrows
	public void applyPatch()
	{
		Validator validator = new Validator(context);
		BackupStep backup = new BackupStep(context);
		ApplyStep applyStep = new ApplyStep(context);

		// One client and event sender, built from the plan's token, environment and server
		// address, serves every patch in the loop.
		SafeEventsSender events = new SafeEventsSender(
				UpdateServerClient.builder()
						.apiToken(plan.getClient().getToken())
						.environment(plan.getClient().getEnvironment())
						.updateServerAddress(plan.getServerURI())
						.build()
						.events()
		);

		for (UUID patchId : plan.getPatches())
		{
			// doApplyPatch adds one result here after validation, so on the success path the list
			// holds exactly one element.
			List<ValidationResult> validationResultRef = Lists.newArrayList();
			try
			{
				doApplyPatch(patchId, validator, backup, applyStep, events, validationResultRef);
				events.updateSuccess(patchId, EventData.builder()
						.success(true)
						.validation(validationResultRef.get(0))
						.build()
				);
			}
			catch (Throwable t) {
				// Any Throwable is reported, and the loop then moves on to the next patch, so one
				// failed patch does not stop the later ones.
				Logger.error("Error applying patch %s", patchId, t);
				events.updateError(patchId, EventData.builder()
						.success(false)
						.errorCause(t.getMessage())
						.build()
				);
			}
		}
		new Cleaner(context).clean();
	}

	@SneakyThrows
	private void doApplyPatch(UUID patchId, Validator validator, BackupStep backup, ApplyStep applyStep, SafeEventsSender events, List<ValidationResult> validationResultRef)
	{
		Optional<Archive> archive = readArchive(patchId);
		if (!archive.isPresent())
		{
			throw new IllegalStateException(String.format("Patch [%s] could not be found in pending dir. Patcher will exit.", patchId));
		}
		// The unit exists before init runs, so try-with-resources closes the archive even when the
		// version check or validation throws.
		try (PatcherUnit unit = new PatcherUnit(archive.get()))
		{
			unit.init();
			Archive source = unit.getArchive();
			ValidationResult validationResult = validator.validate(source);
			validationResultRef.add(validationResult);
			Preconditions.checkState(validationResult.valid(), "Validation failed: %s", validationResult);
			// The backup is taken before anything is changed, so the rollback below has something
			// to restore.
			File backupFile = backup.createBackup(source);
			try
			{
				Logger.info("Applying patch [%s]", source.getMeta());
				applyStep.applyPatch(source);
				context.setCurrentVersion(source.getMeta().getToVersion());
				Logger.info("Patch [%s] applied", source.getMeta());
			}
			catch (Exception e)
			{
				// Only Exceptions reach this rollback. The backup archive is applied like a patch,
				// the version file is set from its metadata, and the original exception is
				// rethrown whether or not the rollback worked.
				Logger.error("Applying patch [%s] failed", patchId);
				Logger.info("Trying to rollback patch from backup [%s]", backupFile.getAbsolutePath());
				try (Archive archived = new Archive(backupFile))
				{
					archived.open();
					applyStep.applyPatch(archived);
					context.setCurrentVersion(archived.getMeta().getToVersion());
					events.rollbackSuccess(patchId, EventData.builder().success(true).build());				
				}
				catch(Exception e2)
				{
					Logger.error("Rollback from file [%s] failed", backupFile.getAbsolutePath());
					events.rollbackError(patchId, EventData.builder().success(false).errorCause(e2.getMessage()).build());
				}
				throw e;
			}
		}
	}
	
	private Optional<Archive> readArchive(UUID id)
	{
		File archive = new File(context.patcherDir(), "pending/" + id.toString());
		if (archive.exists())
		{
			return Optional.of(new Archive(archive));
		}
		else
		{
			return Optional.absent();
		}
	}

	@Value
	private final class PatcherUnit implements AutoCloseable
	{
		
		private final Archive archive;
		
		@SneakyThrows
		public void init()
		{
			archive.open();
			String startVersion = archive.getMeta().getFromVersion();
			// Refuses a patch whose from-version differs from the recorded version. For example, a
			// patch from 1.2 is rejected while the version file holds 1.1.
			Preconditions.checkState(context.getCurrentVersion().equals(startVersion), 
					String.format("Patch [%s] updates system from version [%s], but current version is [%s]",archive.getMeta().getPatchId(), startVersion, context.getCurrentVersion()));
		}
		
		@Override
		public void close() throws Exception
		{
			archive.close();
		}
		
	}

}
