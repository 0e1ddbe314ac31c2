/*
 * Resolves the fixed locations under one root directory that the patcher uses: a working directory
 * for patcher data, and a file holding the installed version as plain text.
 */
package com.valdador.autoupdate.patcher;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.Value;

import org.apache.commons.io.FileUtils;

@Value
@Builder
@AllArgsConstructor
public class Context
{
    
    /**
     * Root dir for patchers
     */
    @NonNull
    File root;

    public File patcherDir()
    {
        return new File(root, ".patcher");
    }
    
    public boolean hasVersion()
    {
        return versionFile().exists();
    }
    
    @SneakyThrows
    public String getCurrentVersion()
    {
        // Leading and trailing whitespace, such as a final newline, is trimmed; setCurrentVersion
        // writes the value exactly as given.
        return FileUtils.readFileToString(versionFile()).trim();
    }
    
    @SneakyThrows
    public void setCurrentVersion(String version)
    {
        FileUtils.writeStringToFile(versionFile(), version);
    }
    
    private File versionFile()
    {
        return new File(root, ".autoupdate");
    }
    
}
