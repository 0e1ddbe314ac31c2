/*
 * Loads the plan for the project root and runs it only when due, choosing rollbacks over patches
 * when the plan lists any.
 */
package com.valdador.autoupdate.patcher;

import java.io.File;
import java.util.Optional;

/**
 * Starts the patcher on the project root given as argument, or on the current folder.
 */
public final class Main
{

	public static void main(String[] args)
	{
		// With no argument, the current working folder is the project root.
		Context context = new Context(new File(args.length > 0 ? args[0] : "."));
		Optional<PatcherPlan> loaded = PatcherPlan.load(context);
		if (!loaded.isPresent())
		{
			Logger.info("No patcher plan in [%s]", context.patcherDir().getAbsolutePath());
			return;
		}
		PatcherPlan plan = loaded.get();
		// A plan not yet due stays in place, so a later start runs it.
		if (!plan.shouldApply())
		{
			Logger.info("Patcher plan applies after [%s]; left for a later start", plan.getApplyAfter());
		}
		else if (!plan.getRollbacks().isEmpty())
		{
			new Rollbacks(context, plan).applyRollback();
		}
		else
		{
			new Patcher(context, plan).applyPatch();
		}
	}

}
