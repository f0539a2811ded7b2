/*
 * Builds a small log tree in a temporary folder, zips it with ZipUtils.zipDirectory, then reads
 * the archive back and compares its entry names.
 */
package com.telmeno.storage;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.io.FileInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The measurement logs are zipped for upload: entries relative to the log folder, earlier zips left out. */
public class ZipUtilsTest {
    /**
     * TemporaryFolder creates a fresh root for each test and deletes it afterwards, so files never
     * carry over between runs.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipsFolderContentsWithRelativeNamesAndSkipsZips() throws Exception {
        File logs = tmp.newFolder("logs");
        Files.write(new File(logs, "survey.gwl").toPath(), "gwl".getBytes());
        new File(logs, "floor1").mkdir();
        Files.write(new File(logs, "floor1/marker.xml").toPath(), "<m/>".getBytes());
        // The extension is upper case, so this file stays out only if the skipping of earlier zips
        // ignores case.
        Files.write(new File(logs, "old.ZIP").toPath(), "zip".getBytes());
        File target = new File(tmp.getRoot(), "upload.zip");

        ZipUtils.zipDirectory(logs.getPath(), target.getPath());

        Set<String> names = new TreeSet<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(target))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        // Exactly two names: no entry carries the folder's own name, and floor1 appears only
        // through its file, with no separate directory entry.
        assertEquals(new TreeSet<>(Set.of("survey.gwl", "floor1/marker.xml")), names);
    }
}
