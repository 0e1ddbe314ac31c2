/*
 * Runs Patcher, Rollbacks and Main against the project and test server. Each test checks the
 * resulting files, the current version, what is left in the patcher folder and the events
 * reported.
 */
package com.valdador.autoupdate.patcher;

import static org.junit.jupiter.api.Assertions.*;

import com.valdador.autoupdate.ProjectTest;
import com.valdador.autoupdate.patch.plusworkflow.archive.Index;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PatcherTest extends ProjectTest {

    @Test
    void appliesThePlannedPatchesInOrderAndReportsEach() throws Exception {
        List<UUID> ids = twoPatches(pending());
        PatcherPlan plan = plan(ids, List.of());
        plan.save(context);

        new Patcher(context, plan).applyPatch();

        assertEquals(V1_2, files());
        assertEquals("1.2", context.getCurrentVersion());
        // Each applied patch leaves a backup named by its id.
        assertTrue(new File(context.patcherDir(), "backups/" + ids.get(1)).isFile());
        // Cleaner has removed the pending patches and the plan.
        assertFalse(pending().exists());
        assertFalse(new File(context.patcherDir(), "patcher.plan").exists());
        assertEquals(2, events().size());
        for (int i = 0; i < 2; i++) {
            assertTrue(events().get(i).startsWith("updateSuccess " + ids.get(i) + " {\"success\":true,\"validation\":{"));
        }
    }

    @Test
    void rollsBackAFailedApplyAndRefusesAnotherFromVersion() throws Exception {
        // a.txt is listed as updated, but files/ lacks it
        UUID broken = patch(pending(), "1.0", "1.1", V1_0,
                new Index(List.of("d.txt"), List.of("a.txt"), List.of("c.txt")), Map.of("d.txt", "d1"));
        // Leads from 1.1, so it must be refused once the failed first patch leaves the project at
        // 1.0.
        UUID later = patch(pending(), "1.1", "1.2", V1_1, new Index(), Map.of());

        new Patcher(context, plan(List.of(broken, later), List.of())).applyPatch();

        assertEquals(V1_0, files());
        assertEquals("1.0", context.getCurrentVersion());
        List<String> events = events();
        // The failed patch reports its rollback first and then its own error. The next patch then
        // fails on the version check without touching files.
        assertEquals(3, events.size());
        assertTrue(events.get(0).startsWith("rollbackSuccess " + broken));
        assertTrue(events.get(1).startsWith("updateError " + broken));
        assertTrue(events.get(2).startsWith("updateError " + later));
        assertTrue(events.get(2).contains("current version is [1.0]"));
    }

    @Test
    void refusesToPatchAFolderThatFailsValidation() throws Exception {
        // b.txt is listed in no index, so a changed content lands in the plain checksum list and
        // validation fails before any file changes.
        Map<String, String> edited = new HashMap<>(V1_0);
        edited.put("b.txt", "edited");
        write(edited);

        new Patcher(context, plan(twoPatches(pending()), List.of())).applyPatch();

        assertEquals(edited, files());
        assertEquals("1.0", context.getCurrentVersion());
        // The cause includes ValidationResult's toString.
        assertTrue(events().get(0).contains("Validation failed: ValidationResult(extra=[], missing=[], checksum=[b.txt]"));
    }

    @Test
    void stillPatchesWhenTheServerIsDown() throws Exception {
        // Every event call now fails to connect, and the patches must still go through.
        server.stop(0);
        new Patcher(context, plan(twoPatches(pending()), List.of())).applyPatch();

        assertEquals(V1_2, files());
    }

    @Test
    void rollsBackAppliedPatchesNewestFirst() throws Exception {
        List<UUID> ids = twoPatches(pending());
        new Patcher(context, plan(ids, List.of())).applyPatch();

        // Rollbacks take backup names and run in list order, so the newest patch goes first.
        new Rollbacks(context, plan(List.of(), List.of(ids.get(1).toString(), ids.get(0).toString()))).applyRollback();

        assertEquals(V1_0, files());
        assertEquals("1.0", context.getCurrentVersion());
        // Events 0 and 1 are the two updateSuccess reports of applying.
        assertTrue(events().get(2).startsWith("rollbackSuccess " + ids.get(1)));
        assertTrue(events().get(3).startsWith("rollbackSuccess " + ids.get(0)));
    }

    @Test
    void refusesToRollBackFilesEditedSince() throws Exception {
        List<UUID> ids = twoPatches(pending());
        new Patcher(context, plan(ids, List.of())).applyPatch();
        Map<String, String> edited = new HashMap<>(V1_2);
        edited.put("d.txt", "edited");
        write(edited);

        new Rollbacks(context, plan(List.of(), List.of(ids.get(1).toString()))).applyRollback();

        assertEquals(edited, files());
        assertEquals("1.2", context.getCurrentVersion());
        String event = events().get(2);
        assertTrue(event.startsWith("rollbackError " + ids.get(1)));
        // The second patch's backup expects d.txt to hold d2 and lists it as updated, since d.txt
        // existed at 1.1. The edit makes its hash differ.
        assertTrue(event.contains("\"checksumUpdated\":[\"d.txt\"]"));
        assertTrue(event.contains("\"errorCause\":\"Validation failed\""));
    }

    @Test
    void mainRunsTheDuePlanOfTheRootFolder() throws Exception {
        List<UUID> ids = twoPatches(pending());
        PatcherPlan plan = plan(ids, List.of());
        // One day ahead, so the first start leaves the plan unrun and the files at 1.0.
        plan.setApplyAfter(new Date(System.currentTimeMillis() + 86_400_000));
        plan.save(context);
        String[] args = {root.getPath()};

        Main.main(args);
        assertEquals(V1_0, files());

        // A null date makes the plan due at once.
        plan.setApplyAfter(null);
        plan.save(context);
        Main.main(args);
        assertEquals(V1_2, files());

        context.patcherDir().mkdirs();
        // A plan with rollbacks makes Main undo both patches, newest first.
        plan(List.of(), List.of(ids.get(1).toString(), ids.get(0).toString())).save(context);
        Main.main(args);
        assertEquals(V1_0, files());
    }
}
