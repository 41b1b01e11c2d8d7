/*
 * Decompresses one or more gzip files and writes their contents, one after another, into a single
 * output: a destination file, a stream owned by the caller, or standard output. Every constructor
 * ends in doWork, which streams each file through a GZIPInputStream in BUFFER-sized chunks,
 * flushes, and deletes the source file when the flag is set. execute wraps the file-based path for
 * command-line use and turns any exception into a status of 1 after printing it.
 */
package com.garnorio.installation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.GZIPInputStream;

public class GUnZip {
    public static final String GZ_SUFFIX = ".gz";
    /**
     * Used as the size of the input buffer, the output buffer, the gzip buffer and each read
     * chunk.
     */
    static final int BUFFER = 25600;
    static final String clazzname = "GUnZip";
    private boolean _deleteFlag = false;

    public static void main(String[] argv) {
        final int status = execute(argv, false);
        System.exit(status);
    }

    public static int execute(String[] argv, boolean deleteFlag) {
        // One argument writes to standard output because destination stays null; two arguments
        // name a destination file.
        final int length = argv.length;
        if (length < 1 || length > 2) {
            System.err.println("Usage: " + clazzname + " gzip-file [destination-file]");
            return 1;
        }
        String zipFileName = argv[0];
        File zipFile = new File(zipFileName);
        String destination = null;
        if (length == 2) {
            destination = argv[1];
        }
        try {
            new GUnZip(zipFile, destination, deleteFlag);
        } catch (Exception ex) {
            System.err.println(clazzname + ": Error while unpacking " + zipFile + ": " + ex.getMessage());
            ex.printStackTrace();
            return 1;
        }
        return 0;
    }

    public GUnZip(File zipFile, String destination, boolean deleteFlag) throws IOException {
        // without a destination the output goes to stdout
        this(new File[] { zipFile }, destination == null ? null : new File(destination), deleteFlag);
    }

    public GUnZip(File zipFile, File destination, boolean deleteFlag) throws IOException {
        this(new File[] { zipFile }, destination, deleteFlag);
    }

    /**
     * Only a stream opened here is closed; when the output is System.out it is left open.
     */
    public GUnZip(File[] zipFiles, File destination, boolean deleteFlag) throws IOException {
        BufferedOutputStream dest = null;
        try {
            _deleteFlag = deleteFlag;
            FileOutputStream fos = null;
            OutputStream os = null;
            if (null != destination) {
               fos = new FileOutputStream(destination);
               dest = new BufferedOutputStream(fos, BUFFER);
               os = dest;
            } else {
               os = System.out;
            }
            this.doWork(zipFiles, os);
        } finally {
              // Runs even when doWork throws, and closing the buffered stream also closes the
              // FileOutputStream under it.
              if(dest != null) {
                 dest.close();
              }
        }
    }

    public GUnZip(File zipFile, OutputStream bos, boolean deleteFlag) throws IOException {
        this(new File[] { zipFile }, bos, deleteFlag);
    }

    /**
     * The caller keeps ownership of bos: it is flushed after each file but never closed here.
     */
    public GUnZip(File[] zipFiles, OutputStream bos, boolean deleteFlag) throws IOException {
        _deleteFlag = deleteFlag;
        this.doWork(zipFiles, bos);
    }

    private void doWork(File[] zipFiles, OutputStream bos) throws IOException {
        byte data[] = new byte[BUFFER];
        int count;
        int fileIndex = 1;
        for (File zipFile : zipFiles) {
            FileInputStream fis = null;
            GZIPInputStream zis = null;
            // The timestamped log line goes to stderr when the decompressed data goes to stdout,
            // so the two never mix.
            try {
                (bos == System.out ? System.err : System.out).println(new Date(System.currentTimeMillis()) + " GUnzipping " + zipFile.getCanonicalPath());

                // Files are counted from 1, e.g. the second of three gives "Extracting b.gz (2 of
                // 3)"; a single file sets no progress text.
                if (zipFiles.length > 1) {
                    CustomActionEntry.setProgressStatusText("Extracting " + zipFile.getName() + " (" + fileIndex++ + " of " + zipFiles.length + ")");
                }

                fis = new FileInputStream(zipFile);
                zis = new GZIPInputStream(new BufferedInputStream(fis, BUFFER), BUFFER);
                while ((count = zis.read(data, 0, BUFFER)) != -1) {
                    bos.write(data, 0, count);
                }
                bos.flush();
            } finally {
                // Closing the gzip stream closes the buffered stream and fis with it; fis is
                // closed on its own only when the GZIPInputStream constructor failed, for example
                // on a bad header.
                if (zis != null) {
                    zis.close();
                } else if (fis != null) {
                    fis.close();
                }
            }
            // Only a file unpacked in full is deleted.
            if (_deleteFlag) {
                zipFile.delete();
            }
        }
    }
}
