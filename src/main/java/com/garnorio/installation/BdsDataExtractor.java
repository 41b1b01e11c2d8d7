/*
 * Rebuilds data files in a target directory from a source directory that holds them as plain
 * files, gzip files or numbered pieces. extractAll checks both directories, then runs four passes
 * in a fixed order (plain, split, gzip, split gzip). Each pass lists the names matching one regex
 * through getFilesForPattern and hands the sorted array to a processing method. Each output name
 * is regex group 1, the stub followed by three digits, so every form of one file writes the same
 * target. Progress text for each target goes to CustomActionEntry.
 */
package com.garnorio.installation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class handles differently formatted input files:<br>
 *
 * <ol>
 *   <li>Regular files - copied with their target name</li>
 *   <li>Compressed files - single GZIPed files</li>
 *   <li>Split files - targetname.ext or targetname.ext.gz splits that are joined into one target file</li>
 * </ol>
 *
 */
public class BdsDataExtractor {

    private static final int BUFFER_SIZE = 16384;
    private static final String FINGERPRINT_FILE_STUB = "current_fingerprintfile_";

    /**
     * Group 1 is the target file name, such as "current_fingerprintfile_007".
     */
    private static final String FINGERPRINT_FILE_GROUP1_PATTERN = "(" + FINGERPRINT_FILE_STUB + "[0-9][0-9][0-9])";

    /**
     * Names that match: "current_fingerprintfile_007.aa.gz" here, "current_fingerprintfile_007.gz"
     * for simpleGZPattern, "current_fingerprintfile_007.aa" for splitPattern and
     * "current_fingerprintfile_007" for regularDataFilePattern. All four are used with
     * Matcher.matches, so the whole name must match.
     */
    private static Pattern splitGZPattern = Pattern.compile(FINGERPRINT_FILE_GROUP1_PATTERN + "\\.[a-z]+\\.gz$");
    private static Pattern simpleGZPattern = Pattern.compile(FINGERPRINT_FILE_GROUP1_PATTERN + "\\.gz$");
    private static Pattern splitPattern = Pattern.compile(FINGERPRINT_FILE_GROUP1_PATTERN + "\\.[a-z]+$");
    private static Pattern regularDataFilePattern = Pattern.compile(FINGERPRINT_FILE_GROUP1_PATTERN + "$");

    public static void main(String[] args) {
        // Runs only with exactly two arguments, the source and target directories; an IOException
        // is printed and not rethrown.
        if (args.length == 2) {
            try {
                extractAll(args[0], args[1]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Regular files are dumped with their target name.
     */
    private void processRegularDataFiles(File targetDirectory, File[] files) throws IOException {
        int i = 1;
        for (File file : files) {
            // Determine target name
            String filename = getTargetFilename(file, regularDataFilePattern);

            // Create target path
            File targetFile = new File(targetDirectory, filename);

            // Copy the file
            System.out.println(new Date(System.currentTimeMillis()) + " Going to copy " + file.getName() + " to " + targetFile.getCanonicalPath());
            // Post-increment shows 1 for the first file and files.length for the last.
            CustomActionEntry.setProgressStatusText("Retrieving " + filename + " (" + i++ + " of " + files.length + ")");
            // FileOutputStream replaces any existing target file of that name.
            FileOutputStream fos = new FileOutputStream(targetFile);
            try {
                copy(file, fos);
            } finally {
                fos.flush();
                fos.close();
            }
        }
    }

    /**
     * All splits of one target are written one after the other into the target file.
     */
    private void processSplitDataFiles(File targetDirectory, File[] files, boolean compressed) throws IOException {

        // splitFiles collects the pieces of the target named rememberedFilename. Pieces of one
        // target must be next to each other in files, which relies on the sort done in
        // getFilesForPattern.
        List<File> splitFiles = new ArrayList<File>();
        String rememberedFilename = null;
        boolean end = false;
        Pattern pattern;

        if (compressed) {
            pattern = splitGZPattern;
        } else {
            pattern = splitPattern;
        }

        int i = 1;
        for (File file : files) {

            String filename = getTargetFilename(file, pattern);

            if (rememberedFilename == null) {
                rememberedFilename = filename;
            }

            // More splits to come
            if (rememberedFilename.equals(filename)) {
                // For pieces a.aa, a.ab and b.aa (targets a, a, b), the first two are collected,
                // then b.aa writes target a from two pieces and starts target b; the check after
                // the loop writes b.
                splitFiles.add(file);
                // If this is the last file, we must process it now
                if (file != files[files.length-1]) {
                    continue;
                } else {
                    end = true;
                }
            }

            // We have all splits for current target, process this target
            // now and store data for new target
            writeSplitTarget(targetDirectory, rememberedFilename, splitFiles, compressed, i++, files.length);

            // Prepare next target
            if (! end) {
                rememberedFilename = filename;
                splitFiles.add(file);
            }
        }
        // The last file started a new target of its own
        if (! splitFiles.isEmpty()) {
            writeSplitTarget(targetDirectory, rememberedFilename, splitFiles, compressed, i, files.length);
        }
    }

    private void writeSplitTarget(File targetDirectory, String rememberedFilename, List<File> splitFiles, boolean compressed, int i, int count) throws IOException {
        File targetFile = new File(targetDirectory, rememberedFilename);
        System.out.println(new Date(System.currentTimeMillis()) + " Going to " + (compressed ? "extract " : "copy ") + splitFiles.size() + " files to " + targetFile.getCanonicalPath());
        CustomActionEntry.setProgressStatusText("Retrieving " + rememberedFilename + " (" + i + " of " + count + ")");
        if (compressed) {
            // The pieces are passed to GUnZip together, in list order, with the target file.
            new GUnZip(splitFiles.toArray(new File[splitFiles.size()]), targetFile, false);
        } else {
            FileOutputStream fos = new FileOutputStream(targetFile);
            try {
                // Plain pieces are concatenated into the target in list order.
                for (File source : splitFiles) {
                    copy(source, fos);
                }
            } finally {
                fos.flush();
                fos.close();
            }
        }
        // Clearing is needed before the next target's pieces are collected, and it is what the
        // check after the loop in processSplitDataFiles relies on.
        splitFiles.clear();
    }

    /**
     * Compressed files are treated like regular data files and copied as uncompressed file.
     */
    private void processCompressedDataFiles(File targetDirectory, File[] files) throws IOException {
        int i = 1;
        for (File file : files) {
            // Determine target name
            String filename = getTargetFilename(file, simpleGZPattern);

            // Create target path
            File targetFile = new File(targetDirectory, filename);

            // Copy the file
            System.out.println(new Date(System.currentTimeMillis()) + " Going to extract " + targetFile.getCanonicalPath());
            CustomActionEntry.setProgressStatusText("Retrieving " + filename + " (" + i++ + " of " + files.length + ")");
            new GUnZip(file, targetFile, false);
        }
    }

    private void copy(File source, OutputStream os) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int countRead;

        FileInputStream fis = new FileInputStream(source);
        try {
            countRead = 0;
            // read returns -1 at end of file, and never 0 here because the buffer is not empty, so
            // the loop copies the whole file.
            while ((countRead = fis.read(buffer)) > 0 ) {
                os.write(buffer, 0, countRead);
            }
        } finally {
            fis.close();
        }
    }

    /**
     * Returns group 1 of a matching name, for example "current_fingerprintfile_007" from
     * "current_fingerprintfile_007.aa.gz"; a name that does not match comes back unchanged.
     */
    private String getTargetFilename(File file, Pattern pattern) {
        String filename = file.getName();
        Matcher m = pattern.matcher(filename);
        if (m.matches()) {
            filename = m.group(1);
        }
        return filename;
    }

    private File[] getFilesForPattern(File sourceDirectory, Pattern pattern) {
        File[] files = sourceDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                Matcher matcher = pattern.matcher(name);
                if (matcher.matches()) {
                    return true;
                }
                return false;
            }
        });
        // listFiles returns null for a directory it cannot read; callers treat null and an empty
        // array alike and skip the pass.
        if (files != null && files.length > 0) {
            Arrays.sort(files, new SimpleFileComparator());
            System.out.println("Found " + files.length + " files for pattern: " + pattern);
        } else {
            System.out.println("No files found for pattern: " + pattern);
        }
        return files;
    }

    /**
     * Prints whether the name matches the pattern and, if so, its group 1.
     */
    private static void matches(String name, Pattern pattern) {
        Matcher m = pattern.matcher(name);
        boolean matched = m.matches();
        System.out.println(name + " matches " + pattern + ": " + (matched ? "true - " + m.group(1) : "false"));
    }

    public static void extractAll(String sourceDirectoryPath, String targetDirectory) throws IOException {

        // Check source
        File sourceDirectory = new File(sourceDirectoryPath);
        // Both directories are checked before anything is written, so a bad path fails without
        // partial output.
        if (! sourceDirectory.exists()) {
            throw new IOException("Specified data source directory does not exist! " + sourceDirectoryPath);
        }
        if (! sourceDirectory.isDirectory()) {
            throw new IOException("Specified data source directory is not a directory! " + sourceDirectoryPath);
        }

        // Check target
        File targetDir = new File(targetDirectory);
        if (! targetDir.exists()) {
            throw new IOException("Specified target directory does not exist! " + targetDirectory);
        }
        if (! targetDir.isDirectory()) {
            throw new IOException("Specified target directory is not a directory! " + targetDirectory);
        }

        BdsDataExtractor extractor = new BdsDataExtractor();

        // Uncompressed data files
        File[] sources = extractor.getFilesForPattern(sourceDirectory, regularDataFilePattern);
        if (sources != null && sources.length > 0) {
            extractor.processRegularDataFiles(targetDir, sources);
        }

        // Split data files
        sources = extractor.getFilesForPattern(sourceDirectory, splitPattern);
        if (sources != null && sources.length > 0) {
            extractor.processSplitDataFiles(targetDir, sources, false);
        }

        // GZipped data file
        sources = extractor.getFilesForPattern(sourceDirectory, simpleGZPattern);
        if (sources != null && sources.length > 0) {
            extractor.processCompressedDataFiles(targetDir, sources);
        }

        // Split GZipped data file
        sources = extractor.getFilesForPattern(sourceDirectory, splitGZPattern);
        if (sources != null && sources.length > 0) {
            extractor.processSplitDataFiles(targetDir, sources, true);
        }
    }
}
