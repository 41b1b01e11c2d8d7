/*
 * Copies every .conf and .opts file from a source directory into a target directory, first
 * renaming any same-named file in the target by appending a dot and the current time in
 * milliseconds. copy checks both paths before touching anything. One timestamp is taken per run,
 * so all files moved aside in that run share a suffix. main takes the source and target
 * directories as its two arguments.
 */
package com.garnorio.installation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class PostgreSQLConfigFileCopier {

    public static void main(String[] args) {

        // Both arguments are required; with fewer, indexing args throws before copy runs.
        String sourceDir = args[0];
        String targetDir = args[1];
        PostgreSQLConfigFileCopier c = new PostgreSQLConfigFileCopier();
        try {
            c.copy(sourceDir, targetDir);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void copy(String sourceDirString, String targetDirString) throws IOException {

        System.out.println("Copying PostgreSQL config files from " + sourceDirString + " to " + targetDirString);
        if (sourceDirString == null || sourceDirString.equals("")) {
            throw new IOException("Need to set source directory for copying PostgreSQL config files.");
        }
        if (targetDirString == null || targetDirString.equals("")) {
            throw new IOException("Need to set target directory for copying PostgreSQL config files.");
        }
        File sourceDir = new File(sourceDirString);
        if (!sourceDir.exists()) {
            throw new IOException("Cannot copy PostgreSQL configuration files. PostgreSQL configuration template directory " + sourceDirString
                    + " does not exist.");
        }
        File targetDir = new File(targetDirString);
        if (!targetDir.exists()) {
            throw new IOException("Cannot copy PostgreSQL configuration files. PostgreSQL configuration directory " + targetDirString
                    + " does not exist.");
        }

        // Both listings are taken before copying starts, so files copied into the target during
        // the loop are not treated as existing ones.
        File[] newConfigFiles = sourceDir.listFiles(new PostgreSQLConfigFileFilter());
        File[] existingConfigFiles = targetDir.listFiles(new PostgreSQLConfigFileFilter());

        long now = System.currentTimeMillis();
        for (File newConfigFile : newConfigFiles) {
            String newConfigFileName = newConfigFile.getName();
            for (File existingConfigFile : existingConfigFiles) {
                String existingConfigFileName = existingConfigFile.getName();
                if (existingConfigFileName.equals(newConfigFileName)) {
                    System.out.println("Saving existing configuration " + existingConfigFileName);
                    // Renaming rather than deleting keeps the old file, e.g. postgresql.conf
                    // becomes postgresql.conf.<millis>; a failed rename stops the run before that
                    // file would be overwritten.
                    if (!existingConfigFile.renameTo(new File(existingConfigFile.getAbsolutePath() + "." + now))) {
                        throw new IOException("Couldn't save existing configuration " + existingConfigFile);
                    }
                    break;
                }
            }

            System.out.println("Copying " + newConfigFile + " to " + targetDir);
            FileInputStream fis = new FileInputStream(newConfigFile);
            // Opening the output stream truncates any file still at this path.
            FileOutputStream fos = new FileOutputStream(targetDirString + File.separator + newConfigFileName);
            String line = null;
            BufferedReader r = Misc.getBufferedReader(fis);
            BufferedWriter w = Misc.getBufferedWriter(fos);
            try {
                // Copies line by line, so every line ends with the platform line separator
                // whatever the source used, and the copy always ends with one.
                while ((line = r.readLine()) != null) {
                    w.write(line);
                    w.newLine();
                }
            } finally {
                // Closing in finally releases both files even when a read or write fails.
                r.close();
                w.close();
            }
        }

    }

    /**
     * Inner, non-static class, so each instance needs an enclosing copier, which copy supplies.
     */
    class PostgreSQLConfigFileFilter implements FilenameFilter {

        private static final String CONF = ".conf";
        private static final String OPTS = ".opts";

        public PostgreSQLConfigFileFilter() {

        }

        @Override
        public boolean accept(File dir, String name) {
            // Matches on the name suffix alone; the directory argument is not used.
            return name.endsWith(CONF) || name.endsWith(OPTS);
        }

    }

}
