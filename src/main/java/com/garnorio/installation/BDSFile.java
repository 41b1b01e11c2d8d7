package com.garnorio.installation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps java.io.File. On non-Windows systems it adds symbolic link checks by running the external
 * "file" and "readlink" commands.
 */
public class BDSFile {

    private File _file = null;

    /**
     * For testing
     */
    public static void main(String[] args) {
        // Prints "C:/abc/cde".
        System.out.println(toJavaPath("C:\\abc\\cde"));
    }

    /**
     * Ctor
     *
     */
    public BDSFile(File file) {
        // Rejecting null here lets every other method use _file without a check.
        if (file == null)
            throw new IllegalArgumentException("file argument cannot be null");
        _file = file;
    }

    /**
     * Ctor
     *
     */
    public BDSFile(String path) {
        this(new File(path));
    }

    /*
     * Determine if this file is a symbolic link.
     */
    public boolean isSymbolicLink() {
        // On Windows no file is ever reported as a link, and no command is run.
        if (Misc.isWindows()) {
            return false;
        }
        Map<String, String> envMap = new HashMap<String, String>();
        // The text check below looks for the English phrase "symbolic link", so the locale is
        // pinned to C for the child process.
        envMap.put("LANG", "C"); // Force english language output
        CommandExecutor cmd = new CommandExecutor(envMap);
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        cmd.setStdout(stdout);
        try {
            // Only the stdout text is inspected; the exit code is ignored. If the command cannot
            // be run, the answer is false.
            cmd.execute("file", _file.getPath());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        String result = stdout.toString();
        if (result.contains("symbolic link")) {
            return true;
        }
        return false;
    }

    /*
     * Determine if this file is a valid symbolic link pointing to
     * an existing file.
     */
    public boolean isValidSymbolicLink() {
        if (!isSymbolicLink()) {
            return false;
        }
        // java.io.File.exists() follows the link, so this checks the target
        return _file.exists();
    }

    /*
     * Get the target of a symbolic link.
     */
    public BDSFile getSymbolicLinkTarget() throws IOException {
        // Returns null when the file is not a link or when readlink exits with a non-zero code.
        if (isSymbolicLink()) {
            Map<String, String> envMap = new HashMap<String, String>();
            envMap.put("LANG", "C"); // Force english language output
            CommandExecutor cmd = new CommandExecutor(envMap);
            ByteArrayOutputStream stdout = new ByteArrayOutputStream();
            cmd.setStdout(stdout);
            int retVal = cmd.execute("readlink", _file.getPath());
            if (retVal != 0) {
                return null;
            }
            // trim() drops the trailing newline. readlink prints the stored link text, so a
            // relative target is taken from the link's directory.
            String result = stdout.toString().trim();
            BDSFile target = new BDSFile(result);
            if (!target.isAbsolute()) {
                target = new BDSFile(new File(_file.getAbsoluteFile().getParentFile(), result));
            }
            return target;
        }
        return null;
    }

    /*
     * Like java.io.File.exists(), but on non-Windows systems a symbolic
     * link whose target is missing is also reported as existing.
     */
    public boolean exists() {
        boolean doesExist = _file.exists();
        // Only a missing path on a non-Windows system costs an extra "file" command.
        if (!doesExist && !Misc.isWindows()) {
            // A broken symbolic link still exists
            return isSymbolicLink();
        }
        return doesExist;
    }

    /**
     * Does not fail
     * @see java.io.File#isAbsolute()
     */
    public boolean isAbsolute() {
        return _file.isAbsolute();
    }


    /**
     * @see java.io.File#getAbsoluteFile()
     */
    public BDSFile getAbsoluteFile() {
        File f = _file.getAbsoluteFile();
        if (f == null)
            return null;
        return new BDSFile(f);
    }

    /**
     * Does not fail
     * @see java.io.File#getAbsolutePath()
     */
    public String getAbsolutePath() {
        return _file.getAbsolutePath();
    }

    /**
     * @see java.io.File#isDirectory()
     */
    public boolean isDirectory() {
        return _file.isDirectory();
    }

    /**
     * @see java.io.File#isFile()
     */
    public boolean isFile() {
        return _file.isFile();
    }

    /**
     * Resolves '.' and '..' in the path.
     * @see java.io.File#getCanonicalPath()
     */
    public String getCanonicalPath() throws IOException {
        return _file.getCanonicalPath();
    }


    /**
     * Resolves '.' and '..' in the path.
     * @see java.io.File#getCanonicalFile()
     */
    public BDSFile getCanonicalFile() throws IOException {
        File f = _file.getCanonicalFile();
        if (f == null)
            return null;
        return new BDSFile(f);
    }

    /**
     * Does not fail
     * It does not check symbolic link consitency,
     * just get and return the parent path.
     * @see java.io.File#getParentFile()
     */
    public BDSFile getParentFile() {
        File f = _file.getParentFile();
        // null when the path has no parent part, for example "abc".
        if (f == null)
            return null;
        return new BDSFile(f);
    }

    /**
     * Does not fail
     * It does not check symbolic link consitency,
     * just get and return the parent path.
     * @see java.io.File#getParent()
     */
    public String getParent() {
        return _file.getParent();
    }

    public File getFile() {
        return _file;
    }

    public boolean createNewFile() throws IOException {
        return _file.createNewFile();
    }

    public boolean delete() {
        return _file.delete();
    }

    public boolean mkdir() {
        return _file.mkdir();
    }

    public String toString() {
        return _file.toString();
    }

    /**
     * Replaces all backslashes with forward slashes.
     */
    public static String toJavaPath(String path){
        // replaceAll takes a regex, and "\\\\" is the regex for one backslash. Example:
        // "C:\abc\cde" becomes "C:/abc/cde".
        String substitute = path.replaceAll("\\\\", "/");
        return substitute;
    }

}
