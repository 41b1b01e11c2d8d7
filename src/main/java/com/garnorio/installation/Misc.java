/*
 * Static helpers for an installer, grouped around files, paths, the process environment and
 * Windows system state. Deletion goes through deleteDirectory, which checks each target against
 * _requiredPathMembers and the forbidden and dont-install-under lists before it recurses. External
 * programs such as reg, uname, netsh and fsutil are run through CommandExecutor, and their stdout
 * is captured into a ByteArrayOutputStream and parsed as text. The static fields are shared by
 * every caller in the JVM: isWindows and is64Bit cache their first answer, and notify appends to
 * _messageBuffer until getMessages returns the text and clears it.
 */
package com.garnorio.installation;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import java.util.Base64;

/**
 * Has no instance state and every member is static, so the cached OS flags and the message buffer
 * are shared by all callers in the process.
 */
public class Misc {

    /**
     * Manual check of several helpers, run in a fixed order: the pending-rename query and cleanup,
     * then the OS detection and PATH lookups, then on non-Windows a create and delete of a scratch
     * directory that exercises the deletion guard.
     */
    public static void main(String[] args) {
        try {
            hasPendingFileRenameOperations();
            // Clears the registry value only when getPendingFileRenameOperations reports an entry
            // containing this directory. On non-Windows systems the content is empty, so nothing
            // runs.
            removePendingFileRenameOperations("C:/Program Files/Sample Vendor/CodeCenter");
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        System.out.println("os.name: " + System.getProperty("os.name"));
        System.out.println("Is Windows? " + isWindows());
        if (isWindows()) {
            System.out.println("Does fc exist? " + commandExists(""));
        } else {
            System.out.println("Does diff exist? " + commandExists("diff"));
            try {
                createDirectory("/tmp/protexIP");
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The path contains one of the _requiredPathMembers entries, so the
            // forbidden-directory checks are skipped. With deleteContentOnly false the directory
            // itself is removed after its contents.
            deleteDirectory("/tmp/protexIP", false, false);
        }
    }
    
    private static final String ZERO_G_REGISTRY = "Zero G Registry";
    /**
     * Chunk size in bytes shared by copyFile and concatFilesUniversal, so at most 32 KiB is held
     * per read.
     */
    private static final int BUFFER = 32768;
    private static final String PENDING_FILE_RENAME_OPERATIONS = "PendingFileRenameOperations";
    /**
     * The literal double quotes are part of the string because the key path contains a space. It
     * is passed to reg both for the query and for the value removal.
     */
    private static final String HKLM_SYSTEM_CURRENT_CONTROL_SET_CONTROL_SESSION_MANAGER = "\"HKLM\\System\\CurrentControlSet\\Control\\Session Manager\"";

    /**
     * Set once isWindows has read os.name; after that _isWindows is returned without looking at
     * the property again.
     */
    private static boolean _isWindowsDefined = false;
    private static boolean _isWindows = false;
    // Compared case-insensitively on Windows
    private static final String _requiredPathMembers[] = {"blackduck", "bds-protexip", "protexIP", "bds-exportip",
        "exportIP", "bds-codecenter", "CodeCenter", "CodeSight", "bds-codesight"};
    /**
     * Bare executable name that hasIPv6 first looks up in PATH via commandExists and then runs.
     */
    private static final String NETSH = "netsh.exe";
    
    /**
     * Matched by exact string equality against a directory's canonical path on non-Windows
     * systems. A hit refuses the deletion unless the path already qualified through
     * _requiredPathMembers.
     */
    private static String _linuxForbiddenDirectories[] = {"/", "/bin", "/boot", "/boot/grub", "/dev", "", "/home",
        "/initrd", "/lib", "/lost+found", "/media", "", "/opt", "/proc", "/root", "/sbin", "", "", "/tmp", "",
        "", "/usr/local", "/usr/local/bin", "/var", "/var/lib"};

    /* Note: no need to add "/", subfolders of "/" are already included */
    private static String _linuxDontInstallUnder[] = {"/bin", "/boot", "/dev", "", "/lib", "/lost+found", "/media",
        "/proc", "/sbin", ""};

    /**
     * Compared against a canonical path that deleteDirectory has lower-cased on Windows, so the
     * entries must stay lower-case to match.
     */
    private static String _winForbiddenDirectories[] = {"\\", "", "c:\\program files", "c:\\windows",
        "c:\\documents and settings", "cygwin", "recycler"};

    /* Note: no need to add "c:\", subfolders of "c:\" are already included */
    private static String _winDontInstallUnder[] = {"c:\\windows"};

    /**
     * Collects every notify message, each followed by a newline, until getMessages hands the text
     * over and starts a new builder.
     */
    private static StringBuilder _messageBuffer = new StringBuilder();

    /**
     * Same lazy caching as the Windows flag: _is64BitDefined marks whether _is64Bit already holds
     * the answer.
     */
    private static boolean _is64BitDefined;
    private static boolean _is64Bit;

    /**
     * Renames to the first free name of the form name.N and returns the canonical path of the new
     * name. For example, with /opt/app and /opt/app.1 both present, the result is /opt/app.2. It
     * throws IOException when the source is missing or renameTo reports failure.
     */
    public static String renameFileOrDirectoryAsBackup(String oldName) throws IOException {
        File oldFile = new File(oldName);
        if (!oldFile.exists()) {
            throw new IOException("Cannot rename file or directory. File or directory '" + oldName
                    + "' doesn't exist.");
        }
        // The backup name is chosen before renaming; no lock is taken, so the name is only known
        // to be free at the moment getBackupFile checked it.
        File newFile = getBackupFile(oldFile);
        if (!oldFile.renameTo(newFile)) {
            throw new IOException("Cannot rename file or directory '" + oldName + "' to '" + newFile + "'.");
        }
        // The path is resolved after the rename, so the returned name points at the file that now
        // exists.
        String newName = newFile.getCanonicalPath();
        System.out.println("renameFileOrDirectoryAsBackup: Renamed '" + oldName + "" + newName
                + "'");
        return newName;
    }

    /* returns first available name of the form "/path/to/name.<number>" */
    public static File getBackupFile(File currentFile) throws IOException {
        // The suffix is added to the canonical path, so relative input and symbolic link parts are
        // resolved before the numbered name is built.
        String currentName = currentFile.getCanonicalPath();
        // The counter starts at 1 and is post-incremented, so the first candidate tried is name.1.
        // The loop stops at the first number whose file does not exist, for example name.3 when
        // name.1 and name.2 are taken.
        int i = 1;
        File newFile = null;
        String newName = null;
        do {
            newName = currentName + "." + i++;
            newFile = new File(newName);
        } while (newFile.exists());

        return newFile;
    }

    /**
     * String form of the File overload below; it returns the canonical path of the backup that was
     * written.
     */
    public static String copyFileAsBackup(String filename) throws IOException {
        File file = new File(filename);
        File backup = copyFileAsBackup(file);
        return backup.getCanonicalPath();
    }

    /**
     * A missing source is reported on stdout and yields null instead of an exception. Otherwise
     * the bytes are copied to the next free name.N, and the original stays in place.
     */
    public static File copyFileAsBackup(File file) throws IOException {
        if (!file.exists()) {
            System.out.println("File " + file.getCanonicalPath() + " does not exist. Nothing to copy.");
            return null;
        }

        File backup = getBackupFile(file);

        copyFile(file, backup);

        return backup;
    }

    /**
     * Copies raw bytes in BUFFER-sized chunks. FileOutputStream creates the target or truncates an
     * existing one. The streams are closed in the finally block, output first and then input, even
     * when a read or write throws.
     */
    public static void copyFile(File source, File target) throws IOException {
        System.out.println("Copying " + source + "" + target);

        InputStream r = null;
        OutputStream w = null;

        try {
            r = new FileInputStream(source);
            w = new FileOutputStream(target);
            byte[] bytes = new byte[BUFFER];
            int count;
            // read returns -1 only at end of stream and may return fewer bytes than the buffer
            // holds, so only count bytes are written each time.
            while ((count = r.read(bytes)) != -1) {
                w.write(bytes, 0, count);
            }
        } finally {
            if (w != null) {
                w.close();
            }
            if (r != null) {
                r.close();
            }
        }
    }


    /*
     * @ deleteContentOnly If true: deletes only contents of directory, not
     * directory itself
     */
    public static boolean deleteDirectory(String directory, boolean deleteContentOnly, boolean isUninstall) {
        // Wraps the path in a File; the guard and return rules are those of the File overload.
        return deleteDirectory( new File(directory), deleteContentOnly, isUninstall);
    }

    /*
     * @ deleteContentOnly - If true: deletes only contents of directory, not
     * directory itself
     */
    public static boolean deleteDirectory(File directory, boolean deleteContentOnly,boolean isUninstall) {
        // A path that is missing or is not a directory counts as nothing to delete and yields
        // true. Otherwise the canonical path must pass the guard, and then the contents are
        // removed depth-first. The return value is false when the guard refuses, when the path
        // cannot be resolved or listed, or when the final directory.delete() fails. With
        // deleteContentOnly set it is true once the children have been issued for deletion.
        if (directory.exists() && directory.isDirectory()) {
            String path = "";
            try {
                path = directory.getCanonicalPath();
                // Lower-casing on Windows lets the later checks match there regardless of case; on
                // other systems case stays significant.
                if (isWindows())
                    path = path.toLowerCase();
                // These checks run only for uninstalls on Windows and depend only on the
                // directory's own name and its parent's name. A directory named uninstall is left
                // untouched and false is returned.
                if (isUninstall && isWindows()){
                     String dirName = directory.getName().toLowerCase();    
                     if (( dirName.equals("") && directory.getParentFile().getName().toLowerCase().equals("lib") ) 
                            || dirName.equals("uninstall")){
                        System.out.println("Won't delete directory " + dirName + " during uninstall. IA might still need it for cleanup.");
                        return false;
                    }
                    
                }
                // Once a path counts as ours, the forbidden and dont-install-under lists below are
                // not consulted at all.
                boolean isOurs = false;
                for (String requiredPathMember : _requiredPathMembers) {
                    if (isWindows()) {
                        requiredPathMember = requiredPathMember.toLowerCase();
                    }
                    // This is a plain substring test on the whole canonical path, so a member name
                    // anywhere in it, even inside a longer directory name, marks the path as ours.
                    if (path.contains(requiredPathMember)) {
                        System.out.println("Safe to delete " + path + ": " + "Contained " + requiredPathMember);
                        isOurs = true;
                        break;
                    }

                }

                if (!isOurs) {
                    String forbiddenDirectories[] = null;
                    String dontInstallUnder[] = null;
                    if (isWindows()) {
                        forbiddenDirectories = _winForbiddenDirectories;
                        dontInstallUnder = _winDontInstallUnder;
                    } else {
                        forbiddenDirectories = _linuxForbiddenDirectories;
                        dontInstallUnder = _linuxDontInstallUnder;
                    }
                    // Exact equality only: a child of a forbidden directory is not caught here,
                    // only by the prefix list that follows.
                    for (String forbidden : forbiddenDirectories) {
                        if (forbidden.equals(path)) {
                            System.out.println("Asked to delete forbidden directory " + forbidden
                                    + ". Request denied!");
                            return false;
                        }
                    }
                    for (String dontInstall : dontInstallUnder) {
                        // This is a raw string prefix with no separator check, so on Linux a path
                        // such as /binaries also starts with /bin and is refused.
                        if (path.startsWith(dontInstall)) {
                            System.out.println("Won't delete directory " + path + " underneath "
                                    + "special system directory " + dontInstall + ". Why do we try this?");
                            return false;
                        }
                    }
                }
            } catch (Exception ex) {
                System.out.println("Couldn't retrieve absolute path for " + directory + ". Not deleted.");
                return false;
            }

            // listFiles returns null on an I/O error or when the path is no longer a directory.
            // That case ends with false before anything is removed.
            File[] files = directory.listFiles();
            if (files == null) {
                System.out.println("Couldn't list " + directory + ". Not deleted.");
                return false;
            }
            for (File candidate : files) {
                if (candidate.isDirectory()) {
                    // Subdirectories are deleted through the same guarded method with the same
                    // isUninstall flag. The boolean results are ignored, so a child that fails
                    // only shows up when the final delete of this directory fails.
                    deleteDirectory(candidate, false, isUninstall);
                } else {
                    candidate.delete();
                }
            }

            System.out.println("Issued deletion for all members within " + directory.getPath());

            // In content-only mode the directory is kept and true is returned, whatever happened
            // to the individual children.
            if (deleteContentOnly) {
                return true;
            } else {
                return directory.delete();
            }
        } else {
            System.out.println("Nothing to delete in path: " + directory.getPath());
            return true;
        }
    }
    
    /**
     * Deletes only regular files. A path that does not exist yields true. A directory is refused
     * with a message but still yields true, so callers cannot tell the refusal apart from success
     * by the return value.
     */
    public static boolean deleteFile(File file){       
        if ( file.exists() ){
            if (file.isFile())
                return file.delete();
            else
                System.out.println("Asked to delete directory " + file + ". Request denied - you must use deleteDirectory instead!");          
        }
        
        return true;
    }
    
    /**
     * String form of deleteFile(File), with the same return rules.
     */
    public static boolean deleteFile(String path){       
        File f = new File(path);
        return deleteFile(f);
    }

    /**
     * Uses mkdirs, so any missing parents are created as well. The result is true when something
     * already exists at the path (a regular file there also counts) or when mkdirs succeeded. It
     * is false only when mkdirs failed.
     */
    public static boolean createDirectory(String directoryPath) throws IOException {
        File directory = new File(directoryPath);
        boolean exists = false;
        if (!directory.exists()) {
            exists = directory.mkdirs();
            if (exists) {
                System.out.println("Created directory " + directoryPath);
            } else {
                System.out.println("Couldn't create directory " + directoryPath);
            }
        } else {
            System.out.println("Directory " + directoryPath + " already existed");
            exists = true;
        }

        return exists;
    }

    // Makes sure directory exists as empty directory
    public static void ensureEmptyDirectory(File directory, boolean keepOldDirectory) throws IOException {
        String directoryName = directory.toString();
        System.out.println("Ensuring directory " + directoryName + " exists as empty directory");
        if (directory.exists()) {
            if (!directory.isDirectory()) {
                throw new IOException("Specified path " + directory.toString() + " is not a directory!");
            }

            // An existing empty directory needs no action; only one with entries is renamed or
            // cleared.
            if (directory.list().length > 0) {
                if (keepOldDirectory) {
                    System.out.println("Renaming existing directory " + directoryName);

                    int i = 0;
                    File moveToDir = null;
                    String path = directory.getCanonicalPath();
                    do {
                        // The index is appended directly to the canonical path with no separator
                        // and starts at 0, so /data/work is moved to /data/work0, or /data/work1
                        // if /data/work0 is taken.
                        moveToDir = new File(path + i);
                        i++;
                    } while (moveToDir.exists());

                    // After a successful rename the original path no longer exists, so the mkdirs
                    // step below creates a fresh empty directory there.
                    directory.renameTo(moveToDir);

                } else {
                    System.out.println("Deleting content of directory " + directoryName);

                    // The guard in deleteDirectory may refuse this path. In that case the content
                    // stays, and the emptiness check at the end throws.
                    deleteDirectory(directory, true, false);
                }
            }
        }

        // Also covers the case where the path never existed, and the one where the rename moved
        // the old directory away.
        if (!directory.exists()) {
            System.out.println("Creating directory " + directoryName);
            directory.mkdirs();
        }

        // This final check is what enforces the contract. Whatever the earlier steps did, leftover
        // entries turn into an IOException.
        if (directory.list().length > 0) {
            throw new IOException("Could not ensure directory " + directoryName + " to be empty!");
        }
    }


    /**
     * Prepends newPathEntry to the search path stored in envMap, writes the result back and
     * returns it. Because a value already present in envMap is preferred over the process
     * environment, repeated calls stack. For example, with PATH=/usr/bin and an empty map, adding
     * /opt/db/bin gives /opt/db/bin:/usr/bin, and then adding /jre/bin gives
     * /jre/bin:/opt/db/bin:/usr/bin.
     */
    public static String insertIntoPath(Map<String, String> envMap, String newPathEntry) {
        String path = newPathEntry;
        String pathKey = "PATH";
        
        // Windows environment names are case-insensitive, and the process may spell the variable
        // as Path. The first key matching path in any case is used, so the map entry replaces the
        // existing variable instead of adding a second one.
        if (isWindows()) {
            Map<String, String> allEnv = System.getenv();
            for (String key : allEnv.keySet()) {
                if (key.equalsIgnoreCase("path")) {
                    pathKey = key;
                    break;
                }
            }
        }

        String sysPath = envMap.get(pathKey);  // someone put it in already?
        if (sysPath == null) {
            sysPath = System.getenv(pathKey);
        }
        
        // Reached only on Windows when the chosen key has no value in either place; the upper-case
        // PATH is tried as a last fallback.
        if ( sysPath == null && ! pathKey.equals("PATH") ){
            sysPath = System.getenv("PATH");
        }
        
        // When no existing path is found, or it is empty, the result is just newPathEntry with no
        // separator added.
        if (sysPath != null && sysPath.length() > 0) {
            path = path + File.pathSeparator + sysPath;
        }
        envMap.put(pathKey, path);
        
        return path;
    }
    
    /**
     * Copies each non-null argument into envMap under a fixed variable name, leaving existing
     * entries alone for null arguments. It then extends the search path: pgBinaryPath is prepended
     * first and the Java bin directory second. Because each insertion goes in front, the Java bin
     * directory ends up first, ahead of pgBinaryPath and the old path.
     */
    public static void fillEnvMap(Map<String, String> envMap, String pghost, String pgport, String pgdatabase,
            String pguser, String pgpassword, String pgBinaryPath, String dbAdmin, 
            String dbAdminPassword, String scriptDir) {
        if (pguser != null) {
            envMap.put("PGUSER", pguser);
        }
        if (pgpassword != null) {
            envMap.put("PGPASSWORD", pgpassword);
        }
        if (pghost != null) {
            envMap.put("PGHOST", pghost);
        }
        if (pgport != null) {
            envMap.put("PGPORT", pgport);
        }
        if (pgdatabase != null) {
            envMap.put("PGDATABASE", pgdatabase);
        }
        
        if (dbAdmin != null) {
            envMap.put("PGSUPERUSER", dbAdmin);
        }

        if (dbAdminPassword != null) {
            envMap.put("PGSUPERPASSWORD", dbAdminPassword);
        }

        if (scriptDir != null) {
            envMap.put("SCRIPTDIR", scriptDir);
        }

        if (pgBinaryPath != null) {
            envMap.put("PGBINDIR", pgBinaryPath);
            // PGBINDIR gets the directory as given, and the same value is also placed on the
            // search path so the tools in it can be found by name.
            insertIntoPath(envMap, pgBinaryPath);
        }
        
        // This is the bin directory of the JVM running this code, added even when no database
        // arguments were given.
        String javaBin = System.getProperty("java.home") + File.separator + "bin";
        insertIntoPath(envMap, javaBin);
    }
    
    /**
     * Reads the file line by line and returns true at the first line containing pattern, ignoring
     * case with Locale.US rules. A pattern that spans a line break never matches. The reader is
     * closed in finally, including on the early return.
     */
    public static boolean contains(String fileName,String pattern) throws IOException {
        FileReader fr = new FileReader( fileName );
        BufferedReader br = new BufferedReader( fr );
        
        try {
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.toLowerCase( Locale.US ).contains( pattern.toLowerCase( Locale.US ) )) {
                    return true;
                }            
            }
        } finally {
            br.close();
        }
        
        return false;
    }

    /**
     * Computed once per JVM from the os.name property: a lower-cased value starting with windows
     * means true. Later calls return the cached flag.
     */
    public static boolean isWindows() {
        if (_isWindowsDefined)
            return _isWindows;

        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.startsWith("windows")) {
            _isWindows = true;
        } else {
            _isWindows = false;
        }

        _isWindowsDefined = true;
        return _isWindows;
    }

    /**
     * Answers once per JVM and caches the result, including a false result from a failed check. On
     * Windows it checks two processor-architecture environment variables. Elsewhere it runs uname
     * and reports 64 bit when the command exits with 0 and its stdout contains 64 anywhere.
     */
    public static boolean is64Bit() throws IOException {
        if (_is64BitDefined)
            return _is64Bit;

        _is64Bit = false;

        System.out.println("Checking for 32 or 64 bit operating system.");

        if (isWindows()) {
            // A 32 bit process on a 64 bit system reports its own architecture in
            // PROCESSOR_ARCHITECTURE; the system's one is then in PROCESSOR_ARCHITEW6432
            
            String arch = System.getenv("PROCESSOR_ARCHITECTURE");
            if (arch != null && arch.equalsIgnoreCase("")) 
            {
                _is64Bit = true;
            } 
            else 
            {
                arch = System.getenv("PROCESSOR_ARCHITEW6432");
                if (arch != null && arch.equalsIgnoreCase("")) 
                {
                    _is64Bit = true;
                }
            }
        } else {
            // Without setProvideResult(true) there would be no result for getResult() to return
            // below.
            CommandExecutor executor = new CommandExecutor();
            executor.setProvideResult( true );

            int exitValue = executor.execute( "uname", "" );
            // A non-zero exit leaves _is64Bit false, and that false is then cached like a real
            // answer.
            if (exitValue == 0) {
                String output = executor.getResult().getStdout();
                if (output.contains( "64" ))
                    _is64Bit = true;
            }
        }// end if windows

        System.out.println("System is " + (_is64Bit ? 64 : 32) + " bit.");

        _is64BitDefined = true;
        return _is64Bit;
    }

    /**
     * Non-quiet form: a miss is printed and also recorded through notify.
     */
    public static boolean commandExists(String command) {
        return commandExists(command, false);
    }

    // looks for the command in every directory of PATH
    public static boolean commandExists(String command, boolean quiet) {

        // Splits the PATH environment variable on File.pathSeparator, which is ; on Windows and :
        // elsewhere, and checks each existing directory in order.
        String binPath = System.getenv("PATH");
        String binPathParts[] = binPath.split(File.pathSeparator);
        for (String directory : binPathParts) {
            File dir = new File(directory);
            if (dir.exists()) {
                File exe = new File(dir, command);
                // Only existence is tested, with the name taken exactly as given. No extension is
                // added and no execute permission is checked, so a plain file or a directory with
                // that name also counts.
                if (exe.exists())
                    return true;
            }
        }

        if (!quiet) {
            // notify puts the message into _messageBuffer as well, so it shows up in a later
            // getMessages call.
            notify("Couldn't find " + command + " in path " + binPath);
        }

        return false;
    }

    /**
     * Opens the named file for reading; the caller owns the returned reader and must close it,
     * which also closes the underlying file stream.
     */
    public static BufferedReader openFileForRead(String fileName) throws IOException {
        FileInputStream fis = new FileInputStream(fileName);
        return getBufferedReader(fis);
    }

    public static BufferedReader openFileForRead(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        return getBufferedReader(fis);
    }

    /**
     * InputStreamReader without a charset decodes with the platform default, so the same file can
     * read differently on differently configured systems.
     */
    public static BufferedReader getBufferedReader(InputStream is) {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);

        return br;
    }

    /**
     * With append false an existing file is truncated as soon as the stream opens, before anything
     * is written.
     */
    public static BufferedWriter openFileForWrite(String fileName, boolean append) throws IOException {
        FileOutputStream fos = new FileOutputStream(fileName, append);
        return getBufferedWriter(fos);
    }

    public static BufferedWriter openFileForWrite(File file, boolean append) throws IOException {
        FileOutputStream fos = new FileOutputStream(file, append);
        return getBufferedWriter(fos);
    }

    /**
     * Encodes with the platform default charset. Buffered text reaches the stream only on flush or
     * close, so the caller must close the writer.
     */
    public static BufferedWriter getBufferedWriter(OutputStream os) {
        OutputStreamWriter osw = new OutputStreamWriter(os);
        BufferedWriter bw = new BufferedWriter(osw);

        return bw;
    }
    
    /**
     * Trims every element in place and returns the same array object, so the caller's array is
     * changed. A null element causes a NullPointerException.
     */
    public static String[] trimStringArrayMembers(String []sArray){
        int i=0;
        for (String s : sArray) {
            sArray[i++] = s.trim();
        }        
        return sArray;
    }
    
    /**
     * Builds a new array without zero-length elements and leaves the input untouched.
     * Whitespace-only elements are kept unless they were trimmed first, as the toStringArray
     * variants do.
     */
    public static String[] removeEmptyStrings(String []sArray){
        List<String> l = new ArrayList<String>(sArray.length);
        for (String s : sArray) {
            if (s.length() > 0){
                l.add(s);
            }
        }
        
        sArray = l.toArray(new String[l.size()]);
        
        return sArray;
    }
    
    /**
     * Comma-separated form. String.split drops trailing empty pieces, so "a, ,b," becomes ["a",
     * "", "b"] after trimming; the inner empty entry stays unless removal is requested.
     */
    public static String[] toStringArray(String csv){
        return toStringArray(csv, ",");
    }
    
    public static String[] toStringArray(String csv, boolean removeEmptyEntries){
        return toStringArray(csv, ",", removeEmptyEntries);
    }
    
    /**
     * splitRegEx is a regular expression, so characters such as . or | must be escaped to split on
     * them literally.
     */
    public static String[] toStringArray(String listString, String splitRegEx){   
        String[] strings = listString.split(splitRegEx);
        trimStringArrayMembers(strings);        
        return strings;
    }
    
    /**
     * Removing empty entries after the split and trim turns "a, ,b," into ["a", "b"].
     */
    public static String[] toStringArray(String listString, String splitRegEx, boolean removeEmptyEntries){   
        String[] strings = toStringArray(listString, splitRegEx);
        if (removeEmptyEntries){
            strings = removeEmptyStrings( strings );
        }
        return strings;
    }
    
    /**
     * Null input yields null instead of an empty array. Each element is parsed with
     * Integer.parseInt without trimming, so " 3" or a non-number throws NumberFormatException. The
     * toStringArray variants trim beforehand.
     */
    public static int[] toIntArray(String[] sArray){
        if (sArray == null){
            return null;
        }
        
        int i = 0;
        int[] iArray =  new int[sArray.length];
        for (String s : sArray) {
            iArray[i++] = Integer.parseInt( s );
        }       
        
        return iArray;
    }

    /**
     * Lists the entries of parent whose names fully match the regular expression: String.matches
     * must match the whole name, not just part of it. The result is null when parent is not a
     * directory or cannot be read.
     */
    public static File[] getFiles(File parent,final String matchPattern) {
        File[] files = parent.listFiles(new FilenameFilter() { 
            @Override
            public boolean accept(File dir, String name) 
            {                  
               if (name.matches(matchPattern)) 
               { 
                  return true; 
               } else { 
                  return false; 
               } 
            }                     
          });
        
        return files;
    }

    /**
     * Each comma-separated pattern is a regular expression applied to entry names. For every
     * non-blank place, matching entries are deleted both in the place itself and in its
     * subdirectory named linkGroupName. Either directory is removed once it is left empty, the
     * place itself only when its path ends with linkGroupName. Individual delete results are
     * ignored.
     */
    public static void deleteLinks(String linkNamesString, String [] placesToCheck, String linkGroupName) throws IOException{
        String[] linkNames = trimStringArrayMembers(linkNamesString.split(","));
        
        for (String matchPattern : linkNames) {
            
            // Windows patterns get a fixed suffix unless they already end with it.
            if (isWindows() && ! matchPattern.endsWith("") ){
                matchPattern = matchPattern + "";
            }
           
            for (String linkDirName : placesToCheck){
                if (linkDirName.trim().equals(""))
                    continue;
                
                File linkDir = new File(linkDirName);    
                if (linkDir.exists()){
                    File[] files = getFiles(linkDir,matchPattern);
                    if (files != null)
                    {
                        for (File link : files)
                        {
                            System.out.println("Deleting link " + link);
                            link.delete();                
                        }                        
                    }
                    // endsWith compares raw strings, so a place whose path merely ends in the same
                    // characters as linkGroupName is also removed when it is empty.
                    if ( linkDirName.endsWith(linkGroupName) && linkDir.list().length == 0 ){
                        linkDir.delete();
                    }
                    
                    // Links may also sit one level down in a folder named after the group, so that
                    // folder is searched and then removed if it is left empty.
                    File subDir = new File(linkDir, linkGroupName);
                    if (subDir.exists()){
                        files = getFiles(subDir,matchPattern);
                        if (files != null)
                        {
                            for (File link : files)
                            {
                                System.out.println("Deleting link " + link);
                                link.delete();                
                            }                        
                        }                        
                        if ( subDir.list().length == 0 ){
                            subDir.delete();
                        }                        
                    }
                    
                }
            }           
        }
    }
    
    /**
     * Null yields false. Otherwise the trimmed, lower-cased text is tested against a fixed set of
     * prefixes plus one exact value, and any hit gives false. 0 is one of the prefixes, so " 0 ",
     * "0" and "00" all give false.
     */
    public static boolean toBoolean(String variable){
        if (variable==null)
            return false;
        
        variable = variable.trim().toLowerCase();
        
        boolean b = !( variable.startsWith( "0" )   || variable.startsWith( "" )
                        || variable.startsWith( "" ) || variable.equals( "") );
               
        return b;  
    }
    
    /**
     * Returns the string true or false according to toBoolean, so null input becomes false.
     */
    public static String toBooleanString(String variable){
        boolean b = toBoolean(variable);
        String bString = Boolean.toString(b);
        return bString;
    }
    
    /**
     * Prints the question and its answer, and returns true when Version.compareTo gives zero or
     * more for cutOverVersion, meaning equal counts as newer-or-same. The ordering itself is
     * defined by Version.
     */
    public static boolean isNewerOrSame(String version, String cutOverVersion){
        System.out.print( ""+ version + " same or newer than "  + cutOverVersion + "? -> " );
        Version newVersion = new Version(version);
        int comparison = newVersion.compareTo(cutOverVersion);
        if (comparison >= 0){
            System.out.println( "Yes." );
            return true;
        }

        System.out.println( "" );
        return false;
    }
    
    /**
     * Trims first and then strips at most one leading and one trailing dollar sign. For example, "
     * $VAR$ " becomes VAR and "$$X" becomes "$X".
     */
    public static String ensureNoDollars(String variableName){
        variableName = variableName.trim();
        if ( variableName.startsWith( "$" ) ) {
            variableName = variableName.substring( 1 );
        }
         if ( variableName.endsWith( "$" ) ) {
            variableName = variableName.substring( 0,variableName.length()-1  );
        }      
        return variableName;
    }
    
    
    /* Normalizes the separators of dir and appends those of the required leafs
     * that dir doesn't already end with.
     */ 
    public static String ensureLeafDir(String dir, String requiredLeafs){
        // Only leading and trailing whitespace is trimmed; spaces inside path names are kept.
        dir = dir.trim();
        // One replaceAll pass can leave a doubled separator behind: a run of three backslashes
        // becomes two. Repeating until none remain collapses any run to a single backslash. The
        // slash loop below works the same way.
        while (dir.contains( "\\\\" )){
            dir = dir.replaceAll( "\\\\\\\\", "\\" );
        }
        while (dir.contains( "//" )){
            dir = dir.replaceAll( "//", "/" );
        }
        // After the runs are collapsed, every separator is turned into the platform's own kind.
        if (isWindows())
            dir = dir.replaceAll( "/", "\\" );
        else
            dir = dir.replaceAll( "\\\\", "/" );
        
        // A path containing a colon keeps at least three characters, so c:\ stays intact while
        // trailing separators are stripped. Any other path keeps at least one, so / survives.
        int minLength = 1;
        if ( dir.contains( ":" ) ){
            minLength=3;
        }        
        while (dir.length() > minLength && (dir.endsWith("/") || dir.endsWith("\\")) ){
            dir = dir.substring(0,dir.length()-1);            
        }
                
        String regEx = "";
        String[] dirs = dir.split(regEx);
        String[] leafs = requiredLeafs.split(regEx);
        
        // The scan starts leafs.length places before the last element of dirs, clamped at 0, so
        // only a leaf sequence near the end of dir can count as already present.
        int maxDirIndex = dirs.length -1;
        int dirIndex = maxDirIndex - leafs.length;
        if (dirIndex < 0){
            dirIndex = 0;
        }
        
        int leafIndex = 0;
        int maxLeafIndex = leafs.length-1;
        
        while ( dirIndex <= maxDirIndex) {
            // Equal pieces advance both indexes. A mismatch resets leafIndex to 0 and moves on, so
            // the matched leafs must be consecutive.
            if ( dirs[dirIndex].equals( leafs[leafIndex] )  ){
                dirIndex++;
                leafIndex++;
                // A complete match that is followed by more dir pieces restarts the count, so only
                // a match that ends at the last piece of dir is accepted.
                if ( leafIndex > maxLeafIndex && dirIndex <= maxDirIndex ){
                    leafIndex = 0;
                }
            }
            else{
                if (leafIndex > 0){
                    leafIndex = 0;
                }
                dirIndex++;
            }
        }
        
        // leafIndex past the last leaf means dir already ends with every required leaf, so it is
        // returned unchanged.
        if (leafIndex > maxLeafIndex){
            return dir;     // found match
        }
        
        // append the missing leafs
        
        while ( leafIndex <= maxLeafIndex ){
            dir = dir + File.separator + leafs[leafIndex++];
        }
        
        return dir;
    }
    
    // stops the client by running it with --shutdown
    public static int stopClient(String client)throws IOException{
        // Prints that clients are being stopped; the real work is the single run of the client
        // executable below.
        System.out.println( "Going to stop clients..." );
        
        // On Windows a fixed suffix is appended unless the name already ends with it.
        if (isWindows() && ! client.endsWith("") ){
            client = client + "";
        }
        
        // A missing executable is not treated as an error: 0 is returned without running anything.
        File exe = new File(client);
        if ( ! exe.exists() ){
            System.out.println( "Couldn't find client executable: " + client );
            return 0;
        }
        
        CommandExecutor ce = new CommandExecutor();
        // Returns the client's own exit value, which CommandExecutor reports after running it with
        // --shutdown.
        int exitVal = ce.execute(client, "--shutdown");
        return exitVal;
    }

    
    
    /**
     * Starting with idPath, go up the file tree until idFilename is found.
     * If idFilename is reached at the root without finding it, the method
     * returns null. If it is found, the canonical path of it's directory
     * is returned.
     * @param idPath The path under which the search shall start.
     * @return Canonical path of the directory containing the id file,
     *                  null if the file could not be found.
     * @throws IOException 
     */
    public static String findIDFileDirectory(String idPath) throws IOException {
        // idPath names the file itself, not a directory. The exact path is checked first, then the
        // same file name in each ancestor directory. For example, with /a/b/c/id.txt the search
        // goes through /a/b/id.txt and /a/id.txt to /id.txt, and returns null when none of them
        // exists.
        File idFile = new File(idPath);
        String idFileName = idFile.getName();
        String path = idFile.getCanonicalPath();
        // Rebuilding the File from the canonical path gives getParentFile real ancestors to walk.
        // For a relative path such as id.txt it would otherwise return null immediately.
        idFile = new File(path);
        File idDir = idFile.getParentFile();
        boolean found = false;
        while (!found) {
            if (idDir == null)
            {
                System.out.println("Could not find " + idFileName);
                return null;
            }
            System.out.println("Checking " + idDir + " for " + idFileName);
            
            if ( idFile.exists() ) 
            {
                found = true;
            } 
            else 
            {
                // Once the root's parent is reached, idDir becomes null and the check at the top
                // of the next pass ends the search with null.
                idDir = idDir.getParentFile();
                idFile = new File(idDir, idFileName);
            }
        }
        String idFileDirectory = idDir.getCanonicalPath();
        System.out.println("Found " + idFileName + "" + idFileDirectory);
        return idFileDirectory;

    }
    
    
    /**
     * Returns the canonical path of the directory containing id.txt, searching
     * upward from the directory of the given uninstaller, or null if not found.
     */
    public static String findIDFileDirectoryFromUninstaller(String startPath) throws IOException {
        File checkPath = new File(startPath);
        String idFileName = "id.txt";
        // Same upward walk as findIDFileDirectory, but with the fixed name id.txt and starting in
        // the directory that holds the uninstaller rather than at the given path.
        String path = checkPath.getCanonicalPath();
        checkPath = new File(path);
        // start in dir that contains uninstaller
        File checkDir = checkPath.getParentFile();
        // check if id file is here
        checkPath = new File(checkDir,idFileName);
        // checkPath and checkDir move up together, so checkDir is always the directory whose
        // id.txt is being tested when the search succeeds.
        boolean found = false;
        while (!found) {
            if (checkDir == null)
            {
                System.out.println("Could not find " + idFileName);
                return null;
            }
            System.out.println("Checking " + checkDir + " for " + idFileName);
            
            if ( checkPath.exists() ) 
            {
                found = true;
            } 
            else 
            {
                checkDir = checkDir.getParentFile();
                checkPath = new File(checkDir, idFileName);
            }
        }
        String idFileDirectory = checkDir.getCanonicalPath();
        System.out.println("Found " + idFileName + "" + idFileDirectory);
        return idFileDirectory;

    }

    // version is the first entry of the first line starting with a digit
    public static String getVersionFromIDFile(String idPath, String fileName) throws IOException {

        // Stays empty when the file is missing or empty, or when no token on the first line starts
        // with a digit. Only the first line is read.
        String version = "";

        File idFile = new File(idPath, fileName);
        if ( idFile.exists() ) {
            BufferedReader reader = null;
            try {
                FileInputStream fis = new FileInputStream(idFile);
                reader = getBufferedReader(fis);
                String contentString = reader.readLine();
                // Tokens are split on single spaces and trimmed, so for a first line "release
                // 7.2.0 final" the loop below returns 7.2.0. Runs of spaces yield empty tokens,
                // which cannot match the digit test.
                String[] contentArray = contentString == null ? null : toStringArray( contentString , " ");
                if (contentArray != null && contentArray.length > 0){
                   // find first entry starting with a digit
                   for (String content : contentArray){
                       if ( content.matches( "^[0-9].*" ) ){
                           version = content;
                           break;
                       }                           
                   }
                }                
            }
            finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        return version;

    }

    /**
     * Checks on a per-directory leaf basis whether path belongs under parent.
     * For example: iff. parent = /tmp/one and path = /tmp/one/two/three then true. 
     * If path = /tmp/oneManyMany or path = /tmp/owner the method returns false (as the check
     * is done on a per-directory leaf basis). Both paths are resolved to canonical paths first.
     * 
     * @param parent First path parameter
     * @param path Second path parameter
     * @return true if path belongs under parent
     * @throws IOException 
     */
    public static boolean doesPathStartWith(String parent, String path) throws IOException
    {
        System.out.println("Got paths to compare: Is " + path + " subdirectory of " + parent + "?");

        // Both paths are made canonical first, so . and .. parts and symbolic links are resolved
        // before comparing, and a path outside the parent that reaches in through .. is judged by
        // where it really is.
        File commonRoot = new File(parent).getCanonicalFile();
        File subPath = new File(path).getCanonicalFile();

        System.out.println("Resolved (canonical) paths to compare: Is " + subPath.getPath() + " subdirectory of " + commonRoot.getPath() + "?");

        // A path counts as lying under itself.
        if (subPath.equals(commonRoot))
            return true;

        File parentFile = subPath;

        // Whole File objects are compared up the ancestor chain instead of string prefixes. That
        // is why /tmp/owner does not count as under /tmp/one. File.equals ignores case on Windows
        // and respects it elsewhere.
        while ((parentFile = parentFile.getParentFile()) != null) {
            if (parentFile.equals(commonRoot)) {
                return true;
            }
        }

        return false;

    }
    
    /**
     * compares currently installed version against 
     * the requested client version and returns an answer
     * as to whether they are compatible. Note: this tests
     * a versioning scheme specific to these projects;
     * compatibility has different semantics than numerical comparisons.
     * @param installedVersion 
     * @param clientVersionString
     * @return
     * @throws IOException 
     */
    public static boolean isClientVersionCompatible(String installedVersion, String clientVersionString) throws IOException{
       
        // A null or empty installed version gives false without constructing a ClientVersion.
        // Otherwise the answer comes entirely from ClientVersion.isCompatibleWith.
        boolean clientIsCompatible = false;     // unless proven otherwise

        if (installedVersion != null && ! installedVersion.equals( "" ) ){
            ClientVersion clientVersion = new ClientVersion(clientVersionString);
            clientIsCompatible = clientVersion.isCompatibleWith(installedVersion);
        }
        
        
        return clientIsCompatible;
    }
    
    /**
     * Tests whether a file can be created at filePath. An existing file is tested by deleting it,
     * so it is gone afterwards, and the result is whether the delete worked. Otherwise missing
     * ancestors are found, created only if createDirs allows, then the test file is created and
     * always removed. With keepDirs false the directories created here are removed again.
     */
    public static boolean testWrite( String filePath,boolean createDirs, boolean keepDirs ) throws IOException {
        BDSFile testFile = new BDSFile(filePath);
        
        if (testFile.exists()){
            // exists already: test by deleting it
            boolean deleted = testFile.delete();
            if (deleted && ! testFile.exists()){
                // deleted
                return true;
            }
            else{
                return false;
            }
        }
        
        // Making the path absolute lets the parent walk reach the real ancestors instead of
        // stopping at the first element of a relative path.
        if (! testFile.isAbsolute()){
            testFile = testFile.getAbsoluteFile();
        }
       
        ArrayList<BDSFile> dirsToCreate = new ArrayList<BDSFile>();
        
        BDSFile parent = testFile.getParentFile();
        
        while (parent != null){
            boolean validParent = isValidParent( parent );
            if (validParent){
                break;          // all good
            }
            else {
                // A link whose target is missing is reported and ends the test, because mkdir
                // cannot create a directory where the link entry already exists.
                if ( parent.isSymbolicLink() && ! parent.isValidSymbolicLink() ) {
                    notify("Broken symbolic link " + parent);
                    return false;                    
                }
                else {
                    if (! createDirs){
                        notify("Missing required directory " + parent);
                        return false;
                    }
                    // Inserting at index 0 keeps the outermost missing directory first, so the
                    // mkdir loop creates parents before their children.
                    dirsToCreate.add( 0, parent ) ;
                }               
            }
            parent = parent.getParentFile();
        }
        
        boolean testFileCreated = false;
        int missingDirsCount = dirsToCreate.size();
        try{
            if (missingDirsCount > 0 && createDirs){
                for (BDSFile directory : dirsToCreate){
                    // mkdir creates one level; this works because the list is ordered outermost
                    // first and every earlier entry has just been made.
                    boolean created = directory.mkdir();
                    if ( ! created ){
                        notify("Could not create directory " + directory);
                        return false;
                    }
                }
            }
            
            testFileCreated = testFile.createNewFile();
            if (testFileCreated){
                notify("Succcessfully created " + testFile);
            }
            else{
                notify("Could not create " + testFile);
            }
        }
        finally{
            // The file could not exist before this attempt, since an existing file returned
            // earlier, so anything at the path now is the test file and is removed.
            if (testFile.exists()){
                testFile.delete();                
            }
            
            if ( ! keepDirs  && missingDirsCount > 0 ){
                // Removed in reverse order, innermost first, because File-style deletion only
                // removes empty directories. The created directories are removed here whether or
                // not the test file could be created.
                for (int i=missingDirsCount-1;i>=0;i--){
                    BDSFile directory = dirsToCreate.get(i);
                    if (directory.exists())
                        directory.delete();
                }
            }
        }
        
        return testFileCreated;
    }

    // true if parent exists and, if it is a symbolic link, the link is valid
    private static boolean isValidParent( BDSFile parent ) {
        
        // A missing parent is invalid. An existing symbolic link counts as valid only if
        // isValidSymbolicLink confirms it, and any other existing entry is valid.
        boolean validParent = false;
        
        if (parent.exists()){
            if (parent.isSymbolicLink()){
                validParent = parent.isValidSymbolicLink();
            }
            else{
                validParent = true;
            }
        }
        else{
            validParent = false;
        }
        
        return validParent;        
    }
    
    /**
     * Runs a command in the given directory, captures its stdout and parses the inode number from
     * it. A non-zero exit gives -1, and output that is not a number throws NumberFormatException.
     */
    public static long getINodeNumber(String directoryString) throws IOException{
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        CommandExecutor cmd = new CommandExecutor();
        cmd.setStdout(stdout);
        cmd.setExecDir(directoryString);
        
        int retVal = cmd.execute("", "", ".");
        
        if (retVal == 0){
            // The output is trimmed, dots are turned into spaces, and it is trimmed again. For
            // example, "123456 .\n" becomes "123456  " and then "123456", which parses to 123456.
            String result = stdout.toString().trim();
            result = result.replace('.',' ').trim();
            
            long iNode = Long.parseLong(result);
            return iNode;
        }
        else{
            return -1;
        }
    }
    
    /**
     * Drops the collected messages; when nothing is buffered, the existing builder is kept.
     */
    static void resetMessageBuffer(){
        if (_messageBuffer.length() > 0){
            _messageBuffer = new StringBuilder();
        }
    }
    
    /**
     * Messages go both to stdout and to the shared buffer, each followed by a newline, until
     * getMessages drains them.
     */
    static void notify(String message){
        System.out.println( message );
        _messageBuffer.append( message + "\n" );
    }
    
    /**
     * Returns everything buffered since the last call and starts a new builder, so each message is
     * returned by only one call. With nothing buffered, an empty string is returned.
     */
    static String getMessages(){
        String message = "";
        if (_messageBuffer.length() > 0){
            message = _messageBuffer.toString();
            _messageBuffer = new StringBuilder();    // clear
        }
        
        return message;        
    }
    
    /**
     * Windows only; other systems get an IOException. When netsh is not found in PATH the answer
     * is false, and commandExists also records the miss through notify. Otherwise the exit code of
     * netsh interface ipv6 show address decides: 0 means true.
     */
    public static boolean hasIPv6() throws IOException {
        if (! isWindows()) {
            throw new IOException("Only implemented for Windows.");
        }
        if (commandExists(NETSH)) {
            CommandExecutor commandExecutor = new CommandExecutor();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            commandExecutor.setStdout(output);
            System.out.println("Checking for ipv6 via netsh.exe");
            int exitCode = commandExecutor.execute(NETSH, "interface", "ipv6", "show", "address");
            String result = output.toString();
            System.out.println(result);
            if (exitCode != 0) {
                System.out.println("ipv6 not installed. Exit code was: " + exitCode);
                return false;
            }
            System.out.println("ipv6 is installed.");
            return true;
        }
        return false;
    }
    
    /**
     * The target's parent must exist, and its usable space must exceed the sum of all file lengths
     * plus 1 GiB. For example, files of 300 MiB and 200 MiB need more than 1524 MiB free. If
     * either condition fails, false is returned and nothing is written.
     */
    public static boolean concatFiles(File files[], File target) throws IOException{
        boolean concatenated = false;
        
        File dir = target.getParentFile();
        if ( dir.exists() ){
            long freeSpace = dir.getUsableSpace();
            long requiredSpace = 1024L*1024*1024;   // some slack...
            for (File file : files){
                requiredSpace += file.length();
            }            
            if ( freeSpace > requiredSpace ){
               System.out.println("Found enough free space to concatenate files to " + target);
               
               // Non-Windows systems join the files with shell commands; Windows uses the Java
               // stream copy.
               if (!isWindows())
                   concatenated = concatFilesLinux(files,target);
               else
                   concatenated = concatFilesUniversal(files,target);
            }
            else{
                System.out.println("Not enough space in " + dir + 
                        ". Required at least " + requiredSpace/(1024*1024L) + " MB. Free only " + 
                            freeSpace/(1024*1024L) + "");
            }
        }
        
        return concatenated;
    }
    
    /**
     * Runs only when both required commands are found in PATH, and returns false otherwise. The
     * first file is written to the target with >, which creates or truncates it, and every later
     * file is added with >>. A non-zero exit stops the loop and returns false with the partial
     * target left in place.
     */
    private static boolean concatFilesLinux(File files[], File target) throws IOException{
        boolean concatenated = false;
        
        if ( commandExists("") && commandExists("") ){
            String targetFilePath = target.getCanonicalPath();
            String targetFileName = target.getName();
            
            CommandExecutor concatenator = new CommandExecutor();
            String redirector = " > ";
            int i = 1;
            int total = files.length;
            for (File file : files){
                String message = "Add " + file.getName() + "->" + targetFileName + " (" + i + "" + total + ")";
                System.out.println( message );  
                // Each file updates the installer's progress text with its position, counted from
                // 1 against the total.
                CustomActionEntry.setProgressStatusText( message);
                
                i++;
                
                String filePath = file.getCanonicalPath();
                String catCommand= "" + filePath + redirector + targetFilePath;
                if (concatenator.execute("","",catCommand) != 0) {
                    return false;
                }
                redirector = " >> ";
            }     
            concatenated = true;
        }
        
        return concatenated;
    }
    
    /**
     * The target is opened, and truncated, before the loop, and every file is streamed into it in
     * BUFFER-sized chunks. Any exception prints a stack trace, closes the target and yields false,
     * leaving whatever was already written.
     */
    private static boolean concatFilesUniversal( File files[], final File target ) throws IOException {
        FileInputStream fis = null;
        FileOutputStream fos = new FileOutputStream( target );
        boolean concatenated;
        int count = 0;
        byte bytes[] = new byte[BUFFER];
        String info = "Concatenating ";
        try {
            int i = 1;
            for (File file : files) {
                long start = System.currentTimeMillis();
                System.out.print( new Date(start) + " " + info + file.getCanonicalPath() + " ..." );
                CustomActionEntry.setProgressStatusText( info + file.getName() + " (" + i++ + ""
                                + files.length + ")" );
                try {
                    fis = new FileInputStream( file );
                    while ( (count = fis.read( bytes, 0, BUFFER )) != -1 ) {
                        fos.write( bytes, 0, count );
                    }
                } finally {
                    if ( fis != null ) {
                        fis.close();
                    }
                    long duration = System.currentTimeMillis() - start;
                    // Integer division prints the file's copy time in whole seconds, dropping the
                    // remainder.
                    System.out.println( duration/1000 );
                }
            }
            fos.flush();
            fos.close();
            concatenated = true;
        } catch ( Exception e ) {
            e.printStackTrace();
            // count holds the size of the last chunk read, so this figure is at most BUFFER bytes.
            System.out.println( "Still had " + count + " bytes to write." );
            concatenated = false;
            fos.close();
        }
        return concatenated;
    }
    
    /**
     * Hashes the string's bytes in the platform default charset and returns the digest as
     * upper-case hexadecimal, two characters per byte.
     */
    public static String getMd5(String content) throws NoSuchAlgorithmException{
        MessageDigest digest = MessageDigest.getInstance("");
        digest.update(content.getBytes());
        byte []hash = digest.digest();
        char[] hexArray = { '0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F' };
        char[] hexChars = new char[hash.length * 2];
        int v;
        for ( int j = 0; j < hash.length; j++ ) {
            // Masking with 0xFF turns the signed byte into 0 to 255. For example, byte -1 becomes
            // 255, so v/16 and v%16 both give F and the pair is FF, while byte 10 becomes 0A.
            v = hash[j] & 0xFF;
            hexChars[j * 2] = hexArray[v / 16];
            hexChars[j * 2 + 1] = hexArray[v % 16];
        }
        return new String(hexChars);
    }
    
    /**
     * The file is first read into a String with the default charset, and the digest is taken over
     * that string re-encoded. A missing algorithm is reported as an IOException.
     */
    public static String getMd5(final File f) throws IOException{
        String content = readFileAsString(f);
        try {
            String md5 = getMd5(content);
            return md5;
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("Couldn't compute md5 sum for " + f.toString());
        }        
    }
    
    public static String readFileAsString(final File f) throws IOException{
        long length = f.length();
        // The whole file goes into one byte array, whose size is limited to int, so larger files
        // are rejected before any allocation.
        if (length > Integer.MAX_VALUE)
            throw new IOException("File " + f + " is too big for being read into a string");
        byte[] buffer = new byte[(int)length];

        BufferedInputStream bis = null;
        try {          
          bis = new BufferedInputStream(new FileInputStream(f));          
          // The buffer is sized from f.length(), and a single read call fills it.
          bis.read(buffer);          
        }
        finally {
          if (bis != null) {
           try {
             bis.close();
           }
           catch (IOException whoCares) {
           }
          }
        }
        // Bytes are decoded with the platform default charset.
        return new String(buffer);        
    }
    
    /**
     * FileWriter without the append flag truncates the file first, and text is written in the
     * platform default charset. The writer is closed in finally, which flushes the buffer even if
     * write throws.
     */
    public static void writeStringToFile(final File f, final String content) throws IOException{
        // open a buffered writer
        final BufferedWriter fileWriter = new BufferedWriter(new FileWriter(f));
        try {
            fileWriter.write(content);
        } finally {
            fileWriter.close();
        }
    }
    
    /**
     * Reads until end of stream in 1024-byte chunks instead of trusting f.length(). Files under
     * /proc report a length of 0, so readFileAsString would read nothing from them.
     */
    public static String readLinuxProcFileAsString(File f) throws IOException{
        byte buffer[] = new byte[1024];
        BufferedInputStream bis = null;
        StringBuilder sb = new StringBuilder();
        try {          
          bis = new BufferedInputStream(new FileInputStream(f));          
          int read;
          while( (read = bis.read(buffer)) != -1 ) {
              sb.append(new String( buffer, 0, read ) );              
          }
        }
        finally {
          if (bis != null) {
           try {
             bis.close();
           }
           catch (IOException whoCares) {
           }
          }
        }
        
        return sb.toString();
    }
    
    public static void removeWindowsRegistryKey(String key) throws IOException{
        // A null value selects deletion of the whole key rather than a single value under it.
        removeWindowsRegistryKey(key,null);
    }
    
    /**
     * Runs reg with one of two prepared argument lists and decides the outcome only by whether
     * stdout contains error in any case. The exit code is ignored, and neither outcome throws:
     * both just print a message.
     */
    public static void removeWindowsRegistryKey(String key, String value) throws IOException{
        CommandExecutor cmd = new CommandExecutor();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        cmd.setStdout( output );
        String keyRemoval[] = new String []{ "reg", "delete", key, ""};
        String valueRemoval[] = new String []{ "", "", key, "", value, ""};
        String command[] = null;
        if (value == null){
            command = keyRemoval;
        }
        else{
            command = valueRemoval;
        }
        cmd.execute(command); 
        
        String content = output.toString();
        if ( content.toLowerCase().contains( "error" )){
            System.out.println("Registry key " + key + (value!=null?" with value " + value : "") + 
                                    " did not exist or wasn't accessible. Nothing to remove.");
        }
        else{
            System.out.println("Removed registry key " + key + (value!=null?" value " + value : ""));
        }
    }
    
    /*
     * get list of all files scheduled for rename (before or after reboot)
     */
    public static String getPendingFileRenameOperations() throws IOException{
        // Stays empty on non-Windows systems and when the reg query exits with a non-zero code,
        // for example when the value is absent. Callers treat empty as no pending operations.
        String content = "";
        
        if ( ! isWindows() )
            return content;        
        
        CommandExecutor cmd = new CommandExecutor();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        cmd.setStdout( output );
        
        String registryKey = HKLM_SYSTEM_CURRENT_CONTROL_SET_CONTROL_SESSION_MANAGER;
        String registryValue = PENDING_FILE_RENAME_OPERATIONS;
        int retValue = cmd.execute("reg", "query", registryKey, "", registryValue);
        
        if (retValue == 0){
            content = output.toString();
            // Line breaks become spaces, so the whole output is one line before the regular
            // expression below is applied.
            content = content.replace( '\n', ' ' ).replace( '\r', ' ' );
            // normalize the value data to one lower-case string with forward slashes
            content = content.replaceFirst( ".*REG_MULTI_SZ", "" ).trim().toLowerCase().replace( '\\', '/' ).replace( '?', '%' ).replaceAll( "/0", "" );
            // .* is greedy, so everything up to the last REG_MULTI_SZ is removed. For example, a
            // value of \??\C:\x\a.dll\0\0 becomes /%%/c:/x/a.dll. This is the /%%/ marker that
            // hasPendingFileRenameOperations splits on.
            System.out.println("Found content for " + PENDING_FILE_RENAME_OPERATIONS + ":\n" + content);  
        }

        return content;  
    }
    
    /**
     * Returns false when nothing is pending. A null or empty directory matches any pending
     * content. Otherwise the directory is lower-cased with forward slashes, so C:\Program
     * Files\App is looked for as c:/program files/app anywhere in the content.
     */
    public static boolean hasPendingFileRenameOperationsMatching( String installationDirectory) throws IOException{
        String content = getPendingFileRenameOperations();
        if ( content.isEmpty() )
            return false;
        
        if ( installationDirectory != null && ! installationDirectory.isEmpty() ){
            installationDirectory = installationDirectory.toLowerCase().replace( '\\', '/' );
            if (content.contains(installationDirectory))
                return true;
            else
                return false;
        }
        
        return true;
    }
    
    public static boolean hasPendingFileRenameOperations() throws IOException{
        String content = getPendingFileRenameOperations();
        if ( content.isEmpty() )
            return false;
        
        // Any ! in the normalized content is treated as a move operation and answered with true
        // right away.
        if ( content.contains( "!" ) ){
            System.out.println("Key contained move operations!");
            return true;
        }
        
        // only remove operations?
        String deletedFiles[] = content.split("/%%/");
        if (deletedFiles.length > 0){
            for(String deletedFile : deletedFiles){
                deletedFile = deletedFile.trim();
                if (deletedFile.isEmpty())
                    continue;
               
                System.out.println("Deletion pending for: " + deletedFile );
                
                //--- workaround for remove.exe           
                if ( ! deletedFile.endsWith( "remove.exe" ) ){
                    return true;
                }
            }
            
            // Reached only when every non-empty entry ends in remove.exe; those entries are not
            // counted as pending operations.
            System.out.println("Content in " + PENDING_FILE_RENAME_OPERATIONS + " only contained remove.exe entries - ignored.");
        }
        
        return false;
    }

    public static void removePendingFileRenameOperations(String installationDirectory) throws IOException{
        // The whole PendingFileRenameOperations value is removed, including entries unrelated to
        // installationDirectory, as soon as one entry contains that directory.
        if(hasPendingFileRenameOperationsMatching(installationDirectory))
        {
            removePendingFileRenameOperations();
        }
    }
    
    public static void removePendingFileRenameOperations() throws IOException {
        // Removes only the PendingFileRenameOperations value; the Session Manager key itself
        // stays.
        removeWindowsRegistryKey( HKLM_SYSTEM_CURRENT_CONTROL_SET_CONTROL_SESSION_MANAGER,
                                    PENDING_FILE_RENAME_OPERATIONS);
    }

    /**
     * On 64-bit Windows, makes the registry file under ProgramW6432 a hard link to the one under
     * ProgramFiles(x86), so both paths share one file. IOException, including one from is64Bit,
     * only prints a message; nothing is thrown to the caller.
     */
    public static void linkZeroGRegistry() {
        try {
            if (isWindows() && is64Bit())
            {
                String programFiles32 = System.getenv("ProgramFiles(x86)");
                String programFiles64 = System.getenv("ProgramW6432");

                File zerog32 = new File(programFiles32, ZERO_G_REGISTRY);
                File zerog64 = new File(programFiles64, ZERO_G_REGISTRY);

                ensureZeroGDirectory(zerog32);
                ensureZeroGDirectory(zerog64);

                File zerog32xml = new File(zerog32, ".com.zerog.registry.xml");
                File zerog64xml = new File(zerog64, ".com.zerog.registry.xml");

                // createNewFile leaves an existing 32-bit file and its content untouched and
                // creates an empty one only when it is missing.
                zerog32xml.createNewFile();
                // The 64-bit file is deleted first because fsutil hardlink create needs the link
                // name to be free; any content it had is lost.
                zerog64xml.delete();

                // The argument order is new link name first, existing file second, so the 64-bit
                // path becomes a link to the 32-bit file.
                new CommandExecutor().execute("fsutil", "hardlink", "create", zerog64xml.getAbsolutePath(),
                        zerog32xml.getAbsolutePath());
            }
        } catch (IOException e) {
            System.out.println("Could not link 64 bit Zero G Registry to 32 bit Zero G Registry.");
        }
    }

    /**
     * Creates a single directory level with mkdir and runs attrib on it only when it was missing.
     * An existing directory keeps its current attributes.
     */
    private static void ensureZeroGDirectory(File zerogDirectory) throws IOException {
        if (!zerogDirectory.exists()) {
            zerogDirectory.mkdir();
            // set attributes on the new Zero G directory
            new CommandExecutor().execute("attrib", "", zerogDirectory.getAbsolutePath());
        }
    }
    
    /**
     * Opens the file in append mode, so existing content is kept, and writes in the platform
     * default charset. The writer is closed in finally.
     */
    public static void appendStringToFile(final File f, final String content) throws IOException{
        // open a buffered writer
        BufferedWriter fileWriter = new BufferedWriter(new FileWriter(f,true));
        try {
            fileWriter.write(content);
        } finally {
            fileWriter.close();
        }
    }
    
    /**
     * Builds the DES key that setText and getText both use. Any exception while building it is
     * swallowed and null is returned, which setText treats as a reason to return an empty string.
     */
    private static Key getPart(){
        SecretKey key = null;
        try {
            DESKeySpec keySpec =
            new DESKeySpec(
            new String( "" ).getBytes( "UTF8" ) );
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance( "DES" );
            key = keyFactory.generateSecret( keySpec );
        } catch ( Exception ex ) {
        }
        return key;
    }

    /**
     * Encodes the text as UTF-8, encrypts it with DES and returns it as MIME Base64, which wraps
     * lines at 76 characters. A null key or any failure gives an empty string instead of an
     * exception.
     */
    public static String setText( String text ) {
        String retValue = "";
        Key key = getPart();
        if ( key != null ) {
            Base64.Encoder base64encoder = Base64.getMimeEncoder();
            try {
                byte[] bytes = text.getBytes( "UTF8" );
                Cipher cipher = Cipher.getInstance( "DES" );
                cipher.init( Cipher.ENCRYPT_MODE, key );
                retValue = base64encoder.encodeToString( cipher.doFinal( bytes ) );
            } catch ( Exception ex ) {
            }
        }
        return retValue;
    }

    /**
     * Reverses setText: MIME Base64 decoding, which skips the inserted line breaks, followed by
     * DES decryption with the same key. Any failure, including a null key, gives an empty string.
     */
    public static String getText( String text ) {
        Key key = getPart();
        Base64.Decoder base64decoder = Base64.getMimeDecoder();
        String plainText = "";
        try {
            byte[] bytes = base64decoder.decode( text );
            Cipher cipher = Cipher.getInstance( "DES" );
            cipher.init( Cipher.DECRYPT_MODE, key );
            byte[] plainTextBytes = cipher.doFinal( bytes );
            // The decrypted bytes are decoded with the platform default charset, although setText
            // encoded them as UTF-8.
            plainText = new String( plainTextBytes );
        } catch ( Exception ex ) {
        }
        return plainText;
    }
}
