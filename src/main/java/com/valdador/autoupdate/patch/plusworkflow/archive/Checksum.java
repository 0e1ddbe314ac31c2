/*
 * Wraps the path-to-hex-MD5 map read from checksum.json and gives each value as a Guava HashCode.
 */
package com.valdador.autoupdate.patch.plusworkflow.archive;

import com.google.common.hash.HashCode;

import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.NonNull;

/**
 * MD5 of each file as the archive expects to find it before it is applied.
 */
@AllArgsConstructor
public class Checksum {

    @NonNull
    private final Map<String, String> md5;

    public Set<String> getPaths() {
        return md5.keySet();
    }

    /**
     * Parses the hex on each call, so ask only for paths from getPaths().
     */
    public HashCode get(String path) {
        return HashCode.fromString(md5.get(path));
    }
}
