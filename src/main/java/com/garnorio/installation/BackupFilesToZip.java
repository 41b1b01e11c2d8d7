/*
 * Writes files picked by directory-and-regex patterns into one zip archive, either in this process
 * through main or through execute, which starts this class in a child Java process with a capped
 * heap and treats a non-zero exit code as failure. doExecute reads the base directory, the
 * patterns and the destination from one argument array and moves any existing archive aside. For
 * each pattern it works out a start directory, collects matches with findFiles and streams them
 * through writeFiles into one shared ZipOutputStream. Entry names are relative to the pattern's
 * base directory, and an empty directory is kept as a placeholder entry named emptyDummyFile.
 */
package com.garnorio.installation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackupFilesToZip {

    /**
     * With false, FileOutputStream truncates rather than appends; by then doExecute has already
     * renamed any earlier archive at that path.
     */
    static final boolean APPEND = false;
    /**
     * writeFiles allocates one buffer of this size per call and reuses it for every file it
     * copies.
     */
    static final int BUFFER_SIZE = 80 * 1024;
    /**
     * Entry name added under a directory that has nothing else in the archive, so the directory
     * reappears when the archive is unpacked.
     */
    protected static final String EMPTYDUMMYFILE = "emptyDummyFile";

    /**
     * Main entry point
     */
    public static void main(String[] args) {
        BackupFilesToZip backup = new BackupFilesToZip();
        try {
            // Any IOException gives exit code 1, which execute turns into its own IOException.
            backup.doExecute(args);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Runs doExecute() in a separate Java process
     */
    public void execute(String baseDirectory, String[] sourcePatterns, String destination) throws IOException {

        int heapSize = computeHeapSizeMb();

        // Runs the same Java runtime as the current process; Windows needs the ".exe" suffix.
        String javaCommand = System.getProperty("java.home") + "/bin/java";
        if (Misc.isWindows()) {
            javaCommand = javaCommand + ".exe";
        }

        // The child gets this process's classpath and this class's name, so the child's main runs
        // doExecute.
        String classpath = System.getProperty("java.class.path");

        CommandExecutor commandExecutor = new CommandExecutor();

        ArrayList<String> args = new ArrayList<String>();
        args.add(javaCommand);
        args.add("-Xmx" + heapSize + "m");
        args.add("-cp");
        args.add(classpath);
        args.add(getClass().getCanonicalName());

        // The order must match the split in doExecute: first the base directory, last the
        // destination, every argument in between a pattern.
        args.add(baseDirectory);
        for (String pattern : sourcePatterns) {
            args.add(pattern);
        }
        args.add(destination);

        String[] cmdArgs = args.toArray(new String[0]);
        int retValue = commandExecutor.execute(cmdArgs);

        if (retValue != 0) {
            throw new IOException("Backing up files to " + destination + " failed with exit code " + retValue);
        }

    }

    /**
     * Caps the child heap at 1300 MB; below that it leaves 256 MB of physical memory free but
     * never goes under 512 MB. For example, 1000 MB gives 744, 600 MB gives 512 (344 is raised),
     * and 4096 MB gives 1300.
     */
    private int computeHeapSizeMb() throws IOException {
        int value = 0;
        int preferred = 1300;

        int available = new Memory().getPhysicalMemoryMB();

        if (available < preferred) {
            value = available - 256;

            if (value < 512) {
                value = 512;
            }
        } else {
            value = preferred;
        }

        return value;
    }

    /**
     * The main, worker of this class
     */
    private void doExecute(String... args) throws IOException {
        // At least two arguments are needed; with exactly two there are no patterns and the
        // archive has no entries.
        String baseDirectory = args[0];
        String destination = args[args.length - 1];
        String[] sourcePatterns = Arrays.copyOfRange(args, 1, args.length - 1);

        File baseDir = new File(baseDirectory.trim());
        if (! baseDir.exists()) {
            String message = "Base directory " + baseDirectory + " doesn't exist";
            System.out.println(message);
            throw new IOException(message);
        }

        boolean recursive = false;

        // A destination of "backup/" becomes "backup/.zip", whose name is just ".zip", so the
        // archive is named BDSInstallBackup.zip inside "backup".
        if (! destination.endsWith(".zip")) {
            destination += ".zip";
        }
        File dest = new File(destination);
        File destParent = dest.getParentFile();
        if (dest.getName().equals(".zip")) {
            dest = new File(destParent, "BDSInstallBackup.zip");
        }

        // Parent directories are created so that FileOutputStream can open the archive.
        if (destParent != null && ! destParent.exists()) {
            destParent.mkdirs();
        }

        // An existing archive is renamed to the first free name with a number suffix: if b.zip and
        // b.zip_0 exist, b.zip becomes b.zip_1.
        if (dest.exists()) {
            String path = dest.getCanonicalPath();
            int i = 0;
            File renameTo;
            while (true) {
                renameTo = new File(path + "_" + i);
                if (!renameTo.exists()) {
                    break;
                }
                i++;
            }
            if (!dest.renameTo(renameTo)) {
                throw new IOException("Cannot move " + dest + " to " + renameTo);
            }
        }

        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dest, APPEND)));

        try {
            for (String pattern : sourcePatterns) {
                pattern = pattern.trim();

                // fixing windows path with ## in it
                if (Misc.isWindows() && pattern.contains("##")) {
                    // Text between each pair of "##" markers gets '/' instead of '\':
                    // "C:\a##x\y##\b" becomes "C:\a" + "x/y" + "\b".
                    String[] pieces = pattern.split("##");
                    pattern = "";
                    for (int i = 0; i < pieces.length; i=i+2) {
                        pattern = pattern + pieces[i];
                        if (i+1 < pieces.length) {
                            pattern = pattern + pieces[i+1].replace('\\', '/');
                        }
                    }
                }

                // check for -r flag
                if (pattern.startsWith("-r")) {
                    // "-r.*" becomes pattern ".*" with recursion, and a bare "-r" becomes the
                    // empty pattern, which matches every name. The flag is set anew for each
                    // pattern.
                    if (pattern.length() > 2) {
                        pattern = pattern.substring(2);
                    } else {
                        pattern = "";
                    }
                    recursive = true;
                } else {
                    recursive = false;
                }

                // check for absolute path pattern
                File thisBaseDir = baseDir;
                String base = null;
                if (Misc.isWindows()) {
                    // An absolute pattern replaces the base directory for this pattern only:
                    // "C:/logs/x" uses base "C:/" and pattern "logs/x", and "/var/tmp" uses base
                    // "/" and pattern "var/tmp".
                    if (pattern.matches("^[a-zA-Z]:.*")) {
                        base = pattern.substring(0, 3);
                        pattern = pattern.substring(3);
                    }
                } else {
                    if (pattern.startsWith("/")) {
                        base = "/";
                        pattern = pattern.substring(1);
                    }
                }
                if (base != null) {
                    thisBaseDir = new File(base);
                    base = null;
                }
                System.out.println("Scanning pattern " + pattern + " for " + thisBaseDir.getCanonicalPath().replace('\\', '/') + (recursive ? " recursively" : ""));

                int count = 0;
                // null means the start directory is missing and the pattern is skipped; the
                // archive stays open for the patterns that follow.
                File[] files = findFiles(thisBaseDir, pattern, recursive);
                if (files != null) {
                    count = files.length;
                    System.out.println("Found " + count + " file(s) for backup.");
                    if (count > 0) {
                        writeFiles(thisBaseDir, files, zos);
                    }
                }
            }
        } finally {
            // Closing in finally finishes the archive even when a later pattern throws.
            zos.close();
            System.out.println("Finished writing " + dest.getCanonicalPath());
        }
    }

    /**
     * Names are matched with String.matches, so the pattern is a Java regex that must match the
     * whole name: ".*\.log" accepts "app.log" but not "app.log.1".
     */
    private class NameMatchesFileNameFilter implements FilenameFilter {

        String _pattern = null;

        public NameMatchesFileNameFilter(String pattern) {
            _pattern = pattern;
            if (pattern == null) {
                _pattern = "";
            }
        }

        /**
         * An empty pattern accepts every name.
         */
        @Override
        public boolean accept(File dir, String name) {
            if (_pattern.equals("")) {
                return true;
            }
            if (name.matches(_pattern)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Collect all files from and below path and subdirectories.
     */
    private void findFiles(File path, List<File> fileList) {
        // A path goes into the list before its contents, so a directory always comes right before
        // its children; writeFiles depends on this order to skip directories that have contents.
        fileList.add(path);
        // A path that does not exist is still listed, but nothing below it is searched.
        if (!path.exists()) {
            return;
        }
        if (path.isDirectory()) {
            // A directory that cannot be read is kept like an empty one.
            File[] files = path.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                File candidate = files[i];
                if (candidate.isDirectory()) {
                    findFiles(candidate, fileList);
                } else {
                    fileList.add(candidate);
                }
            }
        }
    }

    /**
     * Find appropriate files in baseDir depending on pattern and recursive.
     */
    private File[] findFiles(File baseDir, String pattern, boolean recursive) throws IOException {

        // use only the last '/' and ignore all prior ones
        int lastSlashIndex = pattern.lastIndexOf('/');
        String startDirectory = baseDir.getCanonicalPath().replace('\\', '/');
        if (lastSlashIndex >= 0) {
            // this is another startdir!
            if (! startDirectory.endsWith("/")) {
                startDirectory += "/";
            }
            startDirectory += pattern.substring(0, lastSlashIndex);
            pattern = pattern.substring(lastSlashIndex+1);
        }

        // get appropriate files
        File startDir = new File(startDirectory);
        if (! startDir.exists()) {
            String message = "Specified directory " + startDirectory + " doesn't exist. Ignored.";
            System.out.println(message);
            return null;
        }
        // The regex filters only the start directory itself; with recursion, everything below a
        // matched directory is taken whatever its name.
        FilenameFilter filter = new NameMatchesFileNameFilter(pattern);
        File[] files = startDir.listFiles(filter);
        // A start directory that cannot be read yields no files.
        if (files == null) {
            files = new File[0];
        }
        if (recursive) {
            List<File> fileList = new ArrayList<File>();
            for (File file : files) {
                findFiles(file, fileList);
            }
            // The list has at least one entry per matched item, so toArray reuses the old array
            // only when the sizes are equal and returns a new array otherwise.
            files = fileList.toArray(files);
        // add only files in top level dir when only one dir is selected,
        // i.e. e.g. /var/tmp below!
        } else {
            // Without recursion, a single matching directory is replaced by the regular files
            // directly inside it; its subdirectories are left out. With several matches,
            // directories stay as they are and writeFiles stores each one as an empty-directory
            // entry.
            if (files.length == 1) {
                File dir = files[0];
                if (dir.isDirectory()) {
                    files = dir.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File file) {
                                return file.isFile();
                            }} );
                }
                // we did not get any files, probably empty dir!
                // so just add the emptyDummyFile trick inside writeFiles()
                if (files.length == 0) {
                    // A directory with no regular files is returned by itself, and writeFiles then
                    // writes it as an emptyDummyFile entry.
                    files = new File[1];
                    files[0] = dir;
                }
            }
        }

        return files;
    }

    /**
     * Iterate through files and write them to zos.
     */
    private void writeFiles(File baseDir, File[] files, ZipOutputStream zos) throws IOException {

        byte buf[] = new byte[BUFFER_SIZE];
        // Its length is the prefix cut from each canonical path; the native separators in those
        // paths have the same length as '/', so the cut lines up.
        String baseDirString = baseDir.getCanonicalPath().replace('\\', '/');
        int baseDirLength = baseDirString.length();
        int end = files.length;

        for (int i = 0; i < end; i++) {

            // skip directories whose contents follow them in the list
            File file = files[i];
            String fileName = file.getCanonicalPath();
            boolean emptyDir = false;
            boolean isDirectory = file.isDirectory();
            if (isDirectory) {
                // A directory is skipped when the next path lies below it, meaning its contents
                // follow. Otherwise it counts as empty.
                if (i != end-1 && files[i+1].getCanonicalPath().startsWith(fileName + File.separator)) {
                    emptyDir = false;
                    continue;
                }
                emptyDir = true;
            }

            // strip the base dir, which may be a root like "c:/" or "/"
            if (Misc.isWindows() && baseDirString.matches("^[a-zA-Z]:/$")) {
                fileName = fileName.substring(3);
            } else {
                if (baseDirString.equals("/")) {
                    fileName = fileName.substring(1);
                } else {
                    fileName = fileName.substring(baseDirLength + 1);
                }
            }
            // maintain empty dirs in zip by adding emptyDummyFile file
            if (emptyDir) {
                fileName += "/" + EMPTYDUMMYFILE;
            }

            // Entry names use '/', also on Windows.
            ZipEntry zipEntry = new ZipEntry(fileName.replace(File.separatorChar, '/'));
            // The entry, including a placeholder, keeps the modification time of the file or
            // directory it stands for.
            zipEntry.setTime(file.lastModified());
            zos.putNextEntry(zipEntry);
            try {
                // A placeholder entry has no data; only regular files are copied into the archive.
                if (! emptyDir) {
                    FileInputStream fis = new FileInputStream(file);
                    BufferedInputStream bin = new BufferedInputStream(fis);
                    try {
                        int len = 0;
                        while ((len = bin.read(buf)) >= 0) {
                            zos.write(buf, 0, len);
                        }
                    } finally {
                        bin.close();
                    }
                }
            } finally {
                // The entry is closed in finally even when reading fails; the exception still
                // reaches doExecute, which then closes the archive.
                zos.closeEntry();
            }
        }
    }
}
