/*
 * Extracts a zip archive. The static Execute turns command-line arguments into an UnZip instance
 * and sets its prefix filter, then the instance Execute streams each entry from a ZipInputStream.
 * For each entry, checkValid filters it, a target path is built (flattened or placed under the
 * destination) and isWithin confirms that path lies inside the destination. The entry is then
 * created as a directory or written as a file with its stored modification time. main reports
 * elapsed whole seconds and exits with 0 on success, or 1 on bad usage or failure.
 */
package com.garnorio.installation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip file into a destination directory, optionally limited to entries below given directory prefixes.
 */
public class UnZip {
    /**
     * Size in bytes of both the read buffer and the output stream buffer.
     */
    final static int UNZIP_BUFFER = 25600;

    final static String CLAZZ_NAME = "UnZip";

    public static void main(String[] argv) {
        long now = System.currentTimeMillis();
        int status = Execute(argv);
        // Integer division, so a 1.9 s run reports 1s.
        System.out.println("Unzipping took " + (System.currentTimeMillis() - now) / 1000 + "s");
        System.exit(status);
    }

    private static int Execute(String[] argv) {
        int length = argv.length;
        // Accepts one to three arguments. Without a destination the current working directory is
        // used, and a third argument is a comma-separated list of entry-name prefixes.
        if (length < 1 || length > 3) {
            System.err.println("Usage: " + CLAZZ_NAME + " zip-file [destination-dir [filter1,filter2,...]");
            return 1;
        }
        String zipFile = argv[0];
        String destination = "";
        if (length >= 2) {
            destination = argv[1];
        } else {
            destination = System.getProperty("user.dir");
        }
        String[] directories = null;
        if (length == 3) {
            directories = argv[2].split(",");
            Misc.trimStringArrayMembers(directories);

            // An empty third argument splits into a single empty member, which would match every
            // entry anyway, so it becomes no filter at all.
            if (directories.length == 1 && directories[0].length() == 0) {
                directories = null;
            }
        }

        try {
            UnZip unZip = new UnZip();
            if (directories != null) {
                unZip.setDirectories(directories);
            }
            unZip.Execute(zipFile, destination);
            return 0;
        } catch (Exception ex) {
            System.err.println("Error while unpacking " + zipFile + ": " + ex.getMessage());
            ex.printStackTrace();
            return 1;
        }
    }

    private boolean _verbose = false;

    private boolean _veryVerbose = false;

    private boolean _flat = false;

    /**
     * Null means every entry is extracted; otherwise only entries starting with one of these
     * prefixes are extracted.
     */
    private String[] _directoryNames = null;

    public UnZip() {
    }

    public void setVerbose() {
        _verbose = true;
    }

    /**
     * Very verbose also turns on verbose, and additionally reports filtered-out entries.
     */
    public void setVeryVerbose() {
        _verbose = true;
        _veryVerbose = true;
    }

    /**
     * Flat mode drops each entry's directory part and skips directory entries, so same-named files
     * from different folders land on the same target path and the later one overwrites the
     * earlier.
     */
    public void setFlat() {
        _flat = true;
    }

    /**
     * The given array is stored and rewritten in place, so the caller's array also ends up with
     * forward slashes; e.g. conf\lib becomes conf/lib.
     */
    public void setDirectories(String[] directoryNames) {
        _directoryNames = directoryNames;

        int i = 0;
        for (String directoryName : _directoryNames) {
            _directoryNames[i++] = directoryName.replaceAll("\\\\", "/");
        }
    }

    public void Execute(String zipFile, String destination) throws IOException {
        ZipInputStream zis = null;
        try {
            // A null or empty destination falls back to the current working directory.
            if (destination == null || destination.equals("")) {
                destination = System.getProperty("user.dir");
            }

            File zip = new File(zipFile);
            // retry with the .zip extension appended
            if (!zip.exists() && !zipFile.endsWith(".zip")) {
                // So "archive" is tried as "archive.zip" when it does not exist as given.
                zipFile = zipFile + ".zip";
                zip = new File(zipFile);
            }

            if (!zip.exists()) {
                throw new IOException("Zip file " + zipFile + "does not exist.");
            }

            BufferedOutputStream dest = null;
            FileInputStream fis = new FileInputStream(zip);
            zis = new ZipInputStream(new BufferedInputStream(fis));
            File destinationDir = new File(destination);
            // An existing destination that is not a directory is rejected, and a missing one is
            // created with all its parents.
            if (destinationDir.exists()) {
                if (!destinationDir.isDirectory()) {
                    throw new IllegalArgumentException("Destination " + destination + " is not a directory!");
                }
            } else {
                boolean success = destinationDir.mkdirs();
                if (!success) {
                    throw new IllegalArgumentException("Specified directory " + destination + " cannot be created!");
                }
            }

            // The trailing separator lets entry names be appended directly to form paths.
            String destinationPath = destinationDir.getAbsolutePath() + File.separator;
            System.out.println("Unzipping " + zipFile + " to " + destinationPath);

            // Whether entry names are taken below the destination or as they are; decided once
            // from the first entry that is not flattened. Every entry must lie within the destination.
            boolean needsAbsoluteCheck = true;
            // Only the first non-flattened entry decides. If it is "lib/a.jar", every later name
            // gets the destination path prepended.
            boolean isRelativePath = true;

            // extract the entries
            byte[] data = new byte[UNZIP_BUFFER];
            ZipEntry entry;
            // The label lets the nested checks skip straight to the next entry.
            ZIPENTRY: while ((entry = zis.getNextEntry()) != null) {
                String message = "Found: " + entry;
                String fileName = entry.getName();

                // Filtering uses the raw entry name, before any flattening or destination prefix
                // is applied.
                if (!checkValid(fileName)) {
                    if (_veryVerbose) {
                        System.out.println(message + " - not extracted.");
                    }
                    continue ZIPENTRY;
                }

                if (_flat) {
                    if (entry.isDirectory()) {
                        continue ZIPENTRY;
                    }
                    File f = new File(fileName);
                    // E.g. "conf/server.xml" becomes the destination path plus "server.xml".
                    fileName = destinationPath + f.getName();
                } else {
                    if (needsAbsoluteCheck) {
                        needsAbsoluteCheck = false;
                        isRelativePath = !new File(fileName).isAbsolute();
                    }

                    if (isRelativePath) {
                        fileName = destinationPath + fileName;
                    }
                }

                File fEntry = new File(fileName);

                // Canonical paths resolve ".." segments, so an entry such as "../x" ends the whole
                // extraction with an IOException rather than being skipped.
                if (!isWithin(destinationDir, fEntry)) {
                    throw new IOException("Entry " + entry.getName() + " is outside of " + destinationPath);
                }

                // if a directory is encountered, create it
                if (entry.isDirectory()) {
                    if (!fEntry.exists()) {
                        boolean success = fEntry.mkdirs();
                        if (!success) {
                            throw new IOException("Creating Directory " + fileName + " failed.");
                        }
                    }
                    continue ZIPENTRY;
                }
                // for non dir. entries create files
                try {
                    if (_verbose) {
                        System.out.println("Writing File: " + fileName);
                    }
                    // Parent directories are created before the placeholder check below, so a
                    // placeholder entry still leaves its directory behind.
                    File dir = fEntry.getParentFile();
                    if (dir != null && !dir.exists()) {
                        if (_verbose) {
                            System.out.println("Needed to create directory: " + dir);
                        }
                        dir.mkdirs();
                    }
                    // Entries ending with BackupFilesToZip.EMPTYDUMMYFILE are not written; only
                    // their parent directory, created above, remains.
                    if (fileName.endsWith(BackupFilesToZip.EMPTYDUMMYFILE)) {
                        continue ZIPENTRY;
                    }
                    FileOutputStream fos = new FileOutputStream(fEntry);
                    dest = new BufferedOutputStream(fos, UNZIP_BUFFER);
                    try {
                        int count;
                        // ZipInputStream.read returns -1 at the end of the current entry, not the
                        // archive, so this loop copies exactly one entry.
                        while ((count = zis.read(data, 0, UNZIP_BUFFER)) != -1) {
                            dest.write(data, 0, count);
                        }
                        dest.flush();
                    } finally {
                        dest.close();
                    }
                    // getTime returns -1 when the entry stores no time, and the file then keeps
                    // the time it was written.
                    long modTime = entry.getTime();
                    if (modTime != -1L) {
                        fEntry.setLastModified(modTime);
                    }
                } catch (Exception ex) {
                    // Any failure while writing a file is rethrown as an IOException naming the
                    // target path, which stops the extraction.
                    throw new IOException("Couldn't unzip to file " + fileName + ". " + ex.toString());
                }
            } // while (there's another entry in the zip file)

        } finally {
            // Closing the zip stream also closes the file stream wrapped inside it.
            if (zis != null) {
                zis.close();
            }
        }
    }

    /**
     * Both paths are canonicalized, so symbolic links and ".." are resolved before comparing. The
     * separator suffix keeps a sibling such as /opt/appX from passing as inside /opt/app.
     */
    private static boolean isWithin(File baseDir, File file) throws IOException {
        String base = baseDir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Checks if a given path starts with (begins with) at least one of the configured directory names. This method
     * does <b>not</b> check if this path represents a subdirectory. For instance, "foo/bar" starts with the "foo"
     * directory, but "foobar" does <b>not</b> start with the "foo/" directory. Backslashes are converted to forward
     * slashes, so you can name your directories with either forward or backward slashes.
     *
     * @param entryName
     *            the path to match
     */
    protected boolean checkValid(String entryName) {
        if (_directoryNames == null) {
            return true;
        }

        // Entry names are normalized the same way setDirectories normalizes the prefixes, so names
        // using either slash style match.
        String s = entryName.replaceAll("\\\\", "/");

        for (String directoryName : _directoryNames) {
            if (s.startsWith(directoryName)) {
                return true;
            }
        }

        return false;
    }
}
