/*
 * Accepts directory entries whose entire name matches a regular expression, as a filter for
 * File.list or listFiles.
 */
package com.jalsalix.enterprise.util;

import java.io.File;
import java.io.FilenameFilter;

public class FileFilter implements FilenameFilter {

    private String fileName;

    public FileFilter(String fileName) {
        this.fileName = fileName;
    }

    public boolean accept(File dir, String name) {
        // String.matches needs the whole name to match, so pattern "log" rejects "app.log" while
        // ".*\\.log" accepts it.
        return name.matches(fileName);
    }
}
