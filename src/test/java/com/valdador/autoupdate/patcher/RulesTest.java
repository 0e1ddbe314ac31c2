/*
 * Tests single rules: how Validator sorts differences, that ApplyStep keeps writes inside the
 * root, and when a saved plan is due.
 */
package com.valdador.autoupdate.patcher;

import static org.junit.jupiter.api.Assertions.*;

import com.valdador.autoupdate.ProjectTest;
import com.valdador.autoupdate.patch.plusworkflow.ValidationResult;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patch.plusworkflow.archive.Index;
import com.valdador.autoupdate.patcher.step.ApplyStep;
import com.valdador.autoupdate.patcher.step.Validator;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class RulesTest extends ProjectTest {

    @Test
    void validatorSortsDifferencesByTheIndexAndSkipsExcludedPaths() throws Exception {
        // Added on top of 1.0. extra.txt is in no checksum, while n.txt and the manifest are.
        write(Map.of("extra.txt", "x", "n.txt", "n", "META-INF/MANIFEST.MF", "m"));
        // Against these checksums, a, b, c and n.txt differ and d.txt is absent. The manifest and
        // .autoupdate differ too but are expected to be skipped.
        Map<String, String> expected = Map.of("a.txt", "other", "b.txt", "other", "c.txt", "other", "d.txt", "d",
                "n.txt", "other", "META-INF/MANIFEST.MF", "other", ".autoupdate", "other");
        UUID id = patch(pending(), "1.0", "1.1", expected,
                new Index(List.of("d.txt", "n.txt"), List.of("a.txt"), List.of("c.txt")), Map.of());

        try (Archive archive = new Archive(new File(pending(), id.toString()))) {
            archive.open();
            ValidationResult result = new Validator(context).validate(archive);

            // Each differing path lands in the list of its index entry: n.txt added, a.txt
            // updated, c.txt deleted. b.txt is in no index list and goes to checksum.
            assertEquals(List.of("extra.txt"), result.getExtra());
            assertEquals(List.of("d.txt"), result.getMissing());
            assertEquals(List.of("b.txt"), result.getChecksum());
            assertEquals(List.of("n.txt"), result.getChecksumAdded());
            assertEquals(List.of("a.txt"), result.getChecksumUpdated());
            assertEquals(List.of("c.txt"), result.getChecksumDeleted());
            assertFalse(result.valid());
        }
    }

    @Test
    void applyStepRefusesAPathOutsideTheRoot() throws Exception {
        // Resolves to a sibling of the root: lib/.. is the root, and one more .. leaves it.
        String outside = "lib/../../outside.txt";
        UUID id = patch(pending(), "1.0", "1.1", V1_0, new Index(List.of(outside), List.of(), List.of()),
                Map.of(outside, "x"));

        try (Archive archive = new Archive(new File(pending(), id.toString()))) {
            archive.open();
            // The refusal must come as an IOException and leave no file behind.
            assertThrows(IOException.class, () -> new ApplyStep(context).applyPatch(archive));
        }
        assertFalse(new File(root, outside).exists());
    }

    @Test
    void planIsSavedLoadedAndAppliedOnlyAfterItsDate() {
        // With no plan saved yet, load gives an empty Optional rather than an error.
        assertEquals(Optional.empty(), PatcherPlan.load(context));
        context.patcherDir().mkdirs();
        PatcherPlan plan = plan(List.of(UUID.randomUUID()), List.of("backup"));
        assertTrue(plan.shouldApply());
        // No date at all is due, a date a minute past is due, and one a minute ahead is not.
        plan.setApplyAfter(new Date(System.currentTimeMillis() - 60_000));
        assertTrue(plan.shouldApply());
        plan.setApplyAfter(new Date(System.currentTimeMillis() + 60_000));
        assertFalse(plan.shouldApply());

        plan.save(context);
        // Saving and loading gives back an equal plan, date included.
        assertEquals(Optional.of(plan), PatcherPlan.load(context));
    }
}
