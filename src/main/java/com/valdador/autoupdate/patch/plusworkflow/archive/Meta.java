/*
 * Names a patch and the versions it leads from and to; BackupStep swaps the two versions for its
 * backup.
 */
package com.valdador.autoupdate.patch.plusworkflow.archive;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Meta {

    String patchId;
    String fromVersion;
    String toVersion;
}
