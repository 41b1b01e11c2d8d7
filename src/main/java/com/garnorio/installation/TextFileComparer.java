/*
 * Compares two text files and reports whether they match, with 0 meaning identical. compareFiles
 * uses the platform's tool (fc.exe on Windows, diff -u elsewhere) when Misc.commandExists finds
 * it, and otherwise a line-by-line Java comparison. main validates arguments before comparing and
 * exits with 1 for too many paths, 2 for missing or unreadable files, 3 for an IOException, or the
 * comparison result.
 */
package com.garnorio.installation;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class TextFileComparer {

    private static final String NO_STATUS_OPTION = "--no-status";

    private static final String SET_STATUS_OPTION = "--status";

    private static final String ERROR_MESSAGE = "Please specify two readable files for comparison!  'NO_STATUS_OPTION' is optional."
            .replaceAll("NO_STATUS_OPTION", NO_STATUS_OPTION);

    private static final String[] UNIX_COMPARE = { "diff", "-u" };

    private static final String[] WIN_COMPARE = { "fc.exe", "/W", "/N" };

    public static void main(String[] args) {
        boolean setStatus = true;
        File left = null;
        File right = null;
        // Options match case-insensitively, may appear anywhere, and the last one wins. Any other
        // argument is a path: the first two fill left and right, and a third aborts with status 1.
        for (String arg : args) {
            if (NO_STATUS_OPTION.equalsIgnoreCase(arg)) {
                setStatus = false;
            } else if (SET_STATUS_OPTION.equalsIgnoreCase(arg)) {
                setStatus = true;
            } else {
                if (left == null) {
                    left = new File(arg);
                } else if (right == null) {
                    right = new File(arg);
                } else {
                    System.err.println(ERROR_MESSAGE);
                    System.exit(1);
                }
            }
        }
        if (left == null || !left.isFile() || !left.canRead() || right == null || !right.isFile()
                || !right.canRead()) {
            System.err.println(ERROR_MESSAGE);
            System.exit(2);
        }
        TextFileComparer textFileComparer = new TextFileComparer();
        try {
            int status = textFileComparer.compareFiles(left, right);
            // With --no-status, main returns without calling System.exit even when the files
            // differ.
            if (setStatus) {
                System.exit(status);
            }
        } catch (IOException e) {
            System.err.println(e.getMessage());
            System.exit(3);
        }
    }

    public int compareFiles(String file1, String file2) throws IOException {
        return compareFiles(new File(file1), new File(file2));
    }

    /**
     * If the current platform's tool is not found, including on Windows without fc.exe, the Java
     * comparison runs instead. A nonzero result is then a line number rather than the tool's exit
     * code.
     */
    public int compareFiles(File file1, File file2) throws IOException {
        String[] command = null;
        if (Misc.isWindows()) {
            if (Misc.commandExists(WIN_COMPARE[0])) {
                command = WIN_COMPARE;
            }
        } else if (Misc.commandExists(UNIX_COMPARE[0])) {
            command = UNIX_COMPARE;
        }

        int retValue = 0;
        if (command != null) {
            retValue = osDiff(command, file1.getCanonicalPath(), file2.getCanonicalPath());
        } else {
            retValue = simpleCompare(file1, file2);
        }
        return retValue;
    }

    /*
     * @return an error code or 0 if the files are identical
     */
    private int osDiff(String[] command, String file1, String file2) throws IOException {
        CommandExecutor ce = new CommandExecutor();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ce.setStdout(b); // capture the command's stdout
        String[] args = new String[command.length + 2];
        int i;
        for (i = 0; i < command.length; i++) {
            args[i] = command[i];
        }
        args[i++] = file1;
        args[i] = file2;
        int exitVal = ce.execute(args);

        // The captured output is printed only on a nonzero exit, so a tool reporting a match
        // prints nothing.
        if (exitVal != 0) {
            System.out.println("File " + file1 + " and " + file2 + " don't match!");
            String diff = b.toString();
            System.out.println(diff);
        }
        return exitVal;
    }

    public int simpleCompare(File file1, File file2) throws IOException {
        BufferedReader reader1 = null;
        BufferedReader reader2 = null;
        try {
            reader1 = Misc.openFileForRead(file1);
            reader2 = Misc.openFileForRead(file2);
            return simpleCompare(file1.getPath(), reader1, file2.getPath(), reader2);
        } finally {
            if (reader1 != null)
                reader1.close();
            if (reader2 != null)
                reader2.close();
        }
    }

    public int simpleCompare(String fileName1, BufferedReader rdr1, String fileName2, BufferedReader rdr2)
            throws IOException {
        int line = 0;
        String diff = null;

        String line1 = null;
        String line2 = null;
        // Lines are read in pairs, and line is incremented before the checks, so it holds the
        // 1-based number of the first differing line. For example, files that agree on two lines
        // and differ on the third return 3.
        while (true) {
            line1 = rdr1.readLine();
            line2 = rdr2.readLine();
            line++;
            if (line1 == null && line2 == null) {
                break;
            }
            // One file ended first, so only the other file's line is shown, marked '>' for the
            // second file or '<' for the first.
            if (line1 == null) {
                diff = "> " + line2;
                break;
            }
            if (line2 == null) {
                diff = "< " + line1;
                break;
            }
            // The comparison is exact and case-sensitive, but readLine has already dropped line
            // terminators, so differing line endings are not counted.
            if (line1.compareTo(line2) != 0) {
                diff = "< " + line1 + "\n" + "> " + line2;
                break;
            }
        }
        if (diff != null) {
            System.out.println("File " + fileName1 + " and " + fileName2 + " differ starting on line " + line + "!");
            System.out.println(diff);
            return line;
        }
        return 0;
    }
}
