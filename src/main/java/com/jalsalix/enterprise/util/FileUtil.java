package com.jalsalix.enterprise.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Directory helpers that select files by a full-name regular expression and either report or zip
 * the matches.
 */
public class FileUtil {

    /** (String, String) -> String
     * Provides the latest file name for the given file pattern
     * @param dirName directory path from where the files are to be filtered
     * @param filePattern filter pattern for the files
     * @return Provides the latest file name
     * @exception Exception
     */
public static String getLatestFileNameByPattern(String dirName,String filePattern) throws Exception {

        File fileDirectory = null;
        FilenameFilter fileFilter = null;
        File file = null;
        long lastMod = 0;
        String retValue = null;

        if (dirName != null && !dirName.equals("") && filePattern != null && !filePattern.equals("")) {
            try {
                fileDirectory = new File(dirName);
                fileFilter = new FileFilter(filePattern);
                File[] files = fileDirectory.listFiles(fileFilter);
                // listFiles returns null when the path is not a readable directory.
                if (files == null || files.length == 0) {
                    throw new Exception("No files available for the given pattern ");
                }
                else {
                  for (int i = 0; i < files.length; i++) {
                     file = files[i];
                     // Strict comparison keeps the first file seen among those sharing the newest
                     // timestamp; list order is not guaranteed, so ties pick an arbitrary one.
                     if (file.lastModified() > lastMod) {
                        lastMod = file.lastModified();
                        retValue = file.getName();
                     }
                  }
                }

            } catch (Exception ex) {
                throw ex;
            }
        } else {
            throw new Exception("Either the directory name or the File Pattern is empty");
        }
        return retValue;
    }

    /** (String, String) -> String[]
     * Provides the file names for the given file pattern
     * @param dirName directory path from where the files are to be filtered
     * @param filePattern filter pattern for the files
     * @return Provides the array of file names matching the pattern
     * @exception Exception
     */
    public static String[] getFileNameListByPattern(String dirName, String filePattern) throws Exception {

        String[] fileNames = null;
        File fileDirectory = null;
        FilenameFilter fileFilter = null;

        if (dirName != null && !dirName.equals("") && filePattern != null && !filePattern.equals("")) {
            try {
                fileDirectory = new File(dirName);
                fileFilter = new FileFilter(filePattern);
                // May return null when the directory cannot be read, and an empty array when
                // nothing matches; callers must handle both.
                fileNames = fileDirectory.list(fileFilter);
                return fileNames;
            } catch (Exception ex) {
                throw ex;
            }
        } else {
            throw new Exception("Either the directory name or the File Pattern is empty");
        }
    }

    /** (String, String, String) -> None
     * Zips files matching a regular expression pattern
     * @param dirName input file directory name from where files are to be picked.
     * @param filePattern filters the required files from the directory by regular expression.
     * @param outputFilePath absolute file name to which the files have to be zipped.
     * @exception Exception
     */
    public static void zipFilesByMask(String dirName, String filePattern, String outputFilePath) throws Exception {

        String[] fileNames = null;
        File fileDirectory = null;
        FilenameFilter fileFilter = null;
        ZipOutputStream zipOutputStream = null;
        FileInputStream in = null;
        int len;
        byte[] buf = null;


        if (dirName != null && !dirName.equals("") && filePattern != null && !filePattern.equals("")) {
            try {
                fileDirectory = new File(dirName);
                fileFilter = new FileFilter(filePattern);
                fileNames = fileDirectory.list(fileFilter);

                // A null list means the directory cannot be read.
                if (fileNames == null || fileNames.length == 0) {
                    throw new Exception("No files found matching the pattern " + filePattern);
                }
                buf = new byte[1024];
                // Creates or truncates the output file before any entry is written, so a later
                // failure leaves a partial archive.
                zipOutputStream = new ZipOutputStream(new FileOutputStream(outputFilePath));
                for (int i = 0; i < fileNames.length; i++) {
                    // A matching subdirectory is not a file to zip.
                    if (new File(dirName, fileNames[i]).isDirectory()) {
                        continue;
                    }

                    in = new FileInputStream(dirName + "/" + fileNames[i]);
                    zipOutputStream.putNextEntry(new ZipEntry(fileNames[i]));
                    // Copies in 1024-byte chunks; read returns -1 at end of stream, ending the
                    // loop.
                    while ((len = in.read(buf)) > 0) {
                        zipOutputStream.write(buf, 0, len);
                    }
                    zipOutputStream.closeEntry();
                    in.close();
                }
                zipOutputStream.close();

            } catch (Exception ex) {
                if (in != null) {
                    in.close();
                }
                if (zipOutputStream != null) {
                    zipOutputStream.close();
                }
                // The original exception is folded into the message text only, so its stack trace
                // is lost to callers.
                throw new Exception("Zipping Files failed due to - " + ex);
            }
        } else {
            throw new Exception("Either the directory name or the File Pattern is empty");
        }
    }
}
