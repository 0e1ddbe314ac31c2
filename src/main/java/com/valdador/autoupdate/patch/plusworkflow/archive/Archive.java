/*
 * Reads and writes patch archives as zip files. open() parses the three JSON entries into Meta,
 * Index and Checksum, and get() then streams the content stored for a path under files/. The same
 * format serves patches and the backups that BackupStep writes through write(). One instance owns
 * one ZipFile, so open() must come before any getter or get(), and close() also ends every stream
 * it handed out.
 */
package com.valdador.autoupdate.patch.plusworkflow.archive;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.ByteSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.io.FileUtils;

/**
 * A zip holding meta.json, index.json, checksum.json and the content of each added and updated
 * path under files/.
 */
@RequiredArgsConstructor
public class Archive implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper();

    @NonNull
    private final File file;

    /**
     * Null until open(). close() checks for that, so closing an archive that was never opened does
     * nothing.
     */
    private ZipFile zip;

    @Getter
    private Meta meta;

    @Getter
    private Index index;

    @Getter
    private Checksum checksum;

    /**
     * Each of the three entries must exist, or entry() throws FileNotFoundException.
     */
    public void open() throws IOException {
        zip = new ZipFile(file);
        meta = JSON.readValue(entry("meta.json"), Meta.class);
        index = JSON.readValue(entry("index.json"), Index.class);
        checksum = new Checksum(JSON.readValue(entry("checksum.json"), new TypeReference<Map<String, String>>() {}));
    }

    /**
     * Paths take the form Index uses, so get("lib/e.txt") reads entry files/lib/e.txt. A path with
     * no stored content throws FileNotFoundException, which BackupStep catches.
     */
    public InputStream get(String path) throws IOException {
        return entry("files/" + path);
    }

    private InputStream entry(String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            throw new FileNotFoundException(String.format("Entry [%s] not found in archive [%s]", name, file));
        }
        return zip.getInputStream(entry);
    }

    @Override
    public void close() throws IOException {
        if (zip != null) {
            zip.close();
        }
    }

    /**
     * FileUtils.openOutputStream creates missing parent folders, which is how backups/<patch id>
     * can be written without creating backups/ first. The JSON entries come first, then the files
     * in the map's iteration order.
     */
    public static void write(File file, Meta meta, Index index, Map<String, String> checksum,
                             Map<String, ByteSource> files) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(FileUtils.openOutputStream(file))) {
            put(zip, "meta.json", ByteSource.wrap(JSON.writeValueAsBytes(meta)));
            put(zip, "index.json", ByteSource.wrap(JSON.writeValueAsBytes(index)));
            put(zip, "checksum.json", ByteSource.wrap(JSON.writeValueAsBytes(checksum)));
            for (Map.Entry<String, ByteSource> entry : files.entrySet()) {
                put(zip, "files/" + entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Each entry is finished before the next begins. A file-backed ByteSource is read only here,
     * when its bytes are copied.
     */
    private static void put(ZipOutputStream zip, String name, ByteSource content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        content.copyTo(zip);
        zip.closeEntry();
    }
}
