/*
 * Tests the static pattern lookups of FileUtil against a fresh temporary folder: the newest
 * matching file, the list of matching names, and a zip of matching files. Each test first writes
 * files through write with set modification times, then passes the folder path and a regular
 * expression to FileUtil. Patterns must match the whole file name, and failures are checked by a
 * fragment of their message through assertFails.
 */
package com.jalsalix.enterprise.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes UTF-8 text to a file directly under the temporary root, then sets its modification
     * time in milliseconds so the tests control which file counts as newest.
     */
    private void write(String name, String text, long lastModified) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        file.setLastModified(lastModified);
    }

    /**
     * Accepts any Exception subtype and checks only that its message contains the given fragment;
     * the full message becomes the assertion text on failure.
     */
    private void assertFails(String message, ThrowingRunnable call) {
        Exception e = assertThrows(Exception.class, call);
        assertTrue(e.getMessage(), e.getMessage().contains(message));
    }

    @Test
    public void latestFileIsTheNewestWholeNameMatch() throws Exception {
        // c.csv.bak carries the largest time, so an answer of b.csv shows that a name ending in
        // more than the pattern is not a match.
        write("a.csv", "a", 1_000_000_000_000L);
        write("b.csv", "b", 1_500_000_000_000L);
        write("c.csv.bak", "c", 1_700_000_000_000L);
        String dir = folder.getRoot().getPath();

        assertEquals("b.csv", FileUtil.getLatestFileNameByPattern(dir, ".*\\.csv"));
        assertFails("No files available", () -> FileUtil.getLatestFileNameByPattern(dir, ".*\\.txt"));
        // An empty directory path and an empty pattern must each fail with a message containing
        // "is empty".
        assertFails("is empty", () -> FileUtil.getLatestFileNameByPattern("", ".*"));
        assertFails("is empty", () -> FileUtil.getLatestFileNameByPattern(dir, ""));
    }

    @Test
    public void listHoldsOnlyWholeNameMatches() throws Exception {
        write("report.csv", "r", 1_000_000_000_000L);
        write("other.txt", "o", 1_000_000_000_000L);
        String dir = folder.getRoot().getPath();

        // "rep" only matches the start of report.csv, so the whole-name rule gives an empty array
        // rather than a failure.
        assertEquals(0, FileUtil.getFileNameListByPattern(dir, "rep").length);
        assertArrayEquals(new String[] {"report.csv"}, FileUtil.getFileNameListByPattern(dir, "rep.*"));
    }

    @Test
    public void zipHoldsOneEntryPerMatchWithItsBytes() throws Exception {
        write("one.log", "first file", 1_000_000_000_000L);
        write("two.log", "second file", 1_000_000_000_000L);
        write("skip.txt", "not zipped", 1_000_000_000_000L);
        String dir = folder.getRoot().getPath();
        File zip = new File(folder.newFolder("out"), "logs.zip");

        FileUtil.zipFilesByMask(dir, ".*\\.log", zip.getPath());

        Map<String, String> entries = new HashMap<>();
        // Reads every entry back into a map of entry name to text, so comparing with expected
        // checks the count, the bare names and the exact bytes, and shows that skip.txt was left
        // out.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                entries.put(entry.getName(), new String(in.readAllBytes(), "UTF-8"));
            }
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("one.log", "first file");
        expected.put("two.log", "second file");
        assertEquals(expected, entries);

        assertFails("No files found matching", () -> FileUtil.zipFilesByMask(dir, ".*\\.gz", zip.getPath()));
    }
}
