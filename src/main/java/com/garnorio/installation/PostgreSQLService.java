/*
 * Prepares an operating-system account for the PostgreSQL service on Unix by running external
 * commands (id, userdel, useradd, groupadd, chown, chmod, su or runuser) through CommandExecutor.
 * On Windows it tests a password against a policy script using a throwaway account.
 * ensureUserExists is the entry point: it keeps an existing user only if the user's recorded home
 * exists and is the same inode as the configured one, and otherwise deletes and recreates it. It
 * then fixes the ownership and access of the home directory. Progress text is printed and also
 * collected in a static buffer, which getMessages returns and clears.
 */
package com.garnorio.installation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Stack;

public class PostgreSQLService {

  /**
   * Management class for PostgreSQLService user and group.
   */

  private final static String DELETE = "/DELETE";
  private final static String ADD = "/add";
  private final static String USER = "user";
  private final static String NET = "net";
  /**
   * Static, so one buffer is shared by all instances and static helpers. It must be set by the
   * constructor or by checkPasswordWindows before inform runs.
   */
  static StringBuilder _messageBuffer = null;

  private String _userName;
  private String _groupName;
  private String _homeDirectory;
  private String _shell;

  public PostgreSQLService(String userName, String groupName, String homeDirectory, String shell, String password) {
    _userName = userName;
    _groupName = groupName;
    _homeDirectory = homeDirectory;
    _shell = shell;
    // Replaces the shared buffer, so messages gathered by an earlier instance are lost unless
    // getMessages was called first.
    _messageBuffer = new StringBuilder();
  }

  /**
   * Empty messages are skipped, so blank stdout or stderr from a command adds nothing. Other
   * messages are printed and appended with a newline.
   */
  private static void inform(String message) {
    if (message.length() > 0) {
      System.out.println(message);
      _messageBuffer.append(message + "\n");
    }
  }

  /**
   * Reports a failure message followed by the command's captured stdout and stderr. Callers pass
   * the Result of an executor on which setProvideResult(true) was called.
   */
  private static void notify(String message, CommandExecutor.Result out_err) {
    inform(message);
    inform(out_err.getStdout());
    inform(out_err.getStderr());
  }

  /**
   * Returns everything collected since the last call or since the buffer was created, then starts
   * a fresh buffer, so each message is handed out once.
   */
  public static String getMessages() {
    String message = _messageBuffer.toString();
    _messageBuffer = new StringBuilder();
    return message;
  }

  /**
   * @return if everything is OK
   */
  public boolean ensureUserExists() throws IOException {
    if (Misc.isWindows()) {
      // Creating the service user is not supported on Windows.
      String message = "Creation of PostgreSQLServiceUser not yet supported";
      inform(message);
      return false;
    } else {
      boolean userThere = userExistsUnix();
      if (userThere) {
        // if user ok, test whether HOME is accessible. If not, delete the user and recreate!
        String currentHomeDirPath = userHomeDirectoryUnix();
        File currentHomeDir = null;
        boolean currentHomeDirExists = false;
        boolean homeDirsMatch = false;

        // An empty path means the home lookup failed. currentHomeDir then stays null, and the user
        // is removed below.
        if (!currentHomeDirPath.equals("")) {
          currentHomeDir = new File(currentHomeDirPath);
          currentHomeDirExists = currentHomeDir.exists();
          inform(currentHomeDir + " exists? " + currentHomeDirExists);
          if (currentHomeDirExists) {
            // The configured directory is created if needed before the comparison, so both paths
            // exist when their inodes are compared.
            if (ensureSpecifiedHomeDirExistsUnix()) {
              homeDirsMatch = homeDirectoriesMatchUnix(currentHomeDirPath);
              inform("Current home directory " + currentHomeDirPath + " matches specified home directory " + _homeDirectory + "? " + homeDirsMatch);
            } else {
              inform("Couldn't create specified home directory " + _homeDirectory);
            }
          }
        }
        // The user is kept only if the lookup succeeded, the directory exists and it is the same
        // inode as the configured one. Any other case deletes the user so that it is recreated
        // with the configured home.
        if (currentHomeDir == null || currentHomeDirExists == false || homeDirsMatch == false) {
          removeUserUnix();
          userThere = false;
        }
      }
      if (!userThere) {
        // The helper remembers only the directories it creates itself. Cleanup after a failed
        // group or user creation therefore removes just those and leaves paths that already
        // existed.
        DirectoryCreationHelper helper = new DirectoryCreationHelper();
        helper.ensureDirectory(_homeDirectory);
        boolean groupExists = ensureGroupUnix();
        if (!groupExists) {
          helper.cleanup();
          return false;
        }
        boolean userCreated = createUserUnix();
        if (!userCreated) {
          helper.cleanup();
          return false;
        }
      }
      // Runs for both kept and newly created users, so ownership and access are checked on every
      // run.
      return ensureHomeDirectoryUnix();
    }
  }

  public boolean removeUserUnix() throws IOException {
    inform("Going to remove user " + _userName);
    CommandExecutor cmd = new CommandExecutor();
    cmd.setProvideResult(true);
    // Exit code 0 means the user was deleted. On failure, the captured output is added to the
    // messages.
    int retVal = cmd.execute("userdel", _userName);
    if (retVal == 0) {
      return true;
    } else {
      String message = "Couldn't delete user " + _userName;
      CommandExecutor.Result result = cmd.getResult();
      notify(message, result);
      return false;
    }
  }

  public boolean userExistsUnix() throws IOException {
    // Without id, the user's existence cannot be decided, so this throws instead of returning
    // false.
    if (!Misc.commandExists("id")) {
      String message = "Missing required executable >id<";
      inform(message);
      throw new IOException(message);
    }
    ByteArrayOutputStream stderr = new ByteArrayOutputStream();
    CommandExecutor cmd = new CommandExecutor();
    cmd.setStderr(stderr);
    int retVal = cmd.execute("id", _userName);
    if (retVal == 0) { // exit code 1 := no such user, 0 := exists
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns the home directory for a user according to the /etc/passwd file
   */
  public String userHomeDirectoryUnix() throws IOException {

    inform("Retrieving home directory for " + _userName);
    CommandExecutor cmd = new CommandExecutor();
    cmd.setProvideResult(true);

    // Bash tilde expansion of ~name gives the user's home directory. An unknown name would be
    // echoed unexpanded with exit 0, but ensureUserExists calls this only after id has found the
    // user.
    int retVal = cmd.execute("bash", "-c", "echo ~" + _userName);
    CommandExecutor.Result result = cmd.getResult();
    if (retVal == 0) {
      String homeDirectory = result.getStdout().trim();
      inform("Home directory for " + _userName + " is " + homeDirectory);
      return homeDirectory;
    } else {
      notify("Could not determine home directory of user " + _userName, result);
      // An empty string signals failure to ensureUserExists.
      return "";
    }
  }

  public boolean createUserUnix() throws IOException {
    CommandExecutor cmd = new CommandExecutor();
    int retVal;
    // The group named by -g must already exist, which is why ensureUserExists runs ensureGroupUnix
    // first. -s and -d set the login shell and the home directory.
    retVal = cmd.execute("useradd", "-s", _shell, "-d", _homeDirectory, "-g", _groupName, _userName);
    if (retVal == 0) {
      inform("Created user " + _userName);
      return true;
    } else {
      inform("Error creating user " + _userName);
      return false;
    }
  }

  public boolean ensureGroupUnix() throws IOException {
    if (groupExists()) {
      inform("Group " + _groupName + " exists.");
      return true;
    }
    CommandExecutor cmd = new CommandExecutor();
    int retVal = cmd.execute("groupadd", _groupName);
    if (retVal == 0) {
      inform("Created group " + _groupName);
      return true;
    } else {
      inform("Error creating group " + _groupName);
      return false;
    }
  }

  /**
   * Creates the configured home and any missing parents. A fresh helper is used, so nothing
   * created here is ever rolled back.
   */
  public boolean ensureSpecifiedHomeDirExistsUnix() throws IOException {
    DirectoryCreationHelper helper = new DirectoryCreationHelper();
    return helper.ensureDirectory(_homeDirectory);
  }

  /**
   * Makes sure the home directory is writable, accessible and owned by the service user
   */
  public boolean ensureHomeDirectoryUnix() throws IOException {
    // The Misc buffer is cleared before and after the write probe, so only this probe's messages
    // are forwarded on failure.
    Misc.resetMessageBuffer();
    boolean weCanWrite = Misc.testWrite(_homeDirectory + File.separator + "removeMe", true, true);
    if (!weCanWrite) {
      inform(Misc.getMessages());
      inform("Could not write into " + _homeDirectory);
      return false;
    }
    Misc.resetMessageBuffer();

    File homeDirFile = new File(_homeDirectory);

    if (homeDirFile.exists()) {
      // Parents get o+x first so that the service user can traverse to its home. Because recurse
      // is false, ownership changes only for the directory and its direct entries.
      ensureTotalParentAccessUnix(homeDirFile);
      boolean ownerChanged = ensureOwnerRecursiveUnix(homeDirFile, false);
      if (!ownerChanged) {
        inform("Problems changing ownership for " + _homeDirectory + ". In case you are using NFS root squash needs to be disabled");
        return false;
      }

      // Last, a write is tried as the service user itself. This catches cases such as an NFS share
      // where root's chown did not give the owner real write access.
      boolean writeSuccessful = testWriteAsOwner(homeDirFile);
      if (!writeSuccessful) {
        return false;
      }
    }
    // If the directory does not exist at this point, the ownership and owner-write checks are
    // skipped and true is returned.
    return true;
  }

  /**
   * Ensures the ownership and group membership of all files in the directory, recursively if requested
   */
  public boolean ensureOwnerRecursiveUnix(File directory, boolean recurse) throws IOException {
    boolean success = true;
    // listFiles returns null when the path is not a readable directory, so callers must pass an
    // existing directory.
    File[] files = directory.listFiles();
    System.out.println("Ensuring ownership for " + _userName + " in " + directory + " ...");
    // With recurse false, a subdirectory is chowned but its contents are not; with recurse true,
    // the recursive call chowns it at its end. A failure is recorded but the loop continues, so
    // every entry is attempted.
    for (File file : files) {
      if (file.isDirectory()) {
        boolean worked = false;
        if (recurse) {
          worked = ensureOwnerRecursiveUnix(file, recurse);
        } else {
          worked = chown(file);
        }
        if (!worked) {
          success = false;
        }
      } else {
        boolean worked = chown(file);
        if (!worked)
          success = false;
      }
    }
    // The directory itself is chowned last, after its entries.
    boolean worked = chown(directory);
    if (!worked)
      success = false;
    return success;
  }

  /**
   * Runs chown -f user:group on one path. -f only silences chown's error text; a nonzero exit
   * still counts as failure.
   */
  private boolean chown(File file) throws IOException {
    CommandExecutor cmd = new CommandExecutor();
    // avoid errors such Cannot dereference ‘/export/home/postgres/autooffload’: Permission denied
    int retVal = cmd.execute("chown", "-f", _userName + ":" + _groupName, file.getPath());
    if (retVal != 0) {
      inform("Couldn't change ownership for " + file + " to " + _userName);
      return false;
    }
    return true;
  }

  public boolean testWriteAsOwner(File homeDirFile) throws IOException {
    /*
     * Write (temporarily) as owner into subdirectory to see if postgres user may write into the location (e.g.,
     * wouldn't work on a NFS share with "root squash" enabled...)
     */
    String su = "su";
    // runuser is preferred when present, with su as the fallback. Both start a login session ("-")
    // for the service user with _shell as its shell.
    if (Misc.commandExists("runuser", true))
      su = "runuser";
    CommandExecutor cmd = new CommandExecutor();
    cmd.setProvideResult(true);
    String homeDir = homeDirFile.getAbsolutePath();
    // The shell command runs as the service user inside homeDir, and the exit status of su or
    // runuser decides the result.
    int retVal = cmd.execute(su, "-s", _shell, "-", _userName, "-c", "cd " + homeDir + " ; touch removeMe; rm -f removeMe");
    if (retVal != 0) {
      CommandExecutor.Result result = cmd.getResult();
      PostgreSQLService.notify("Couldn't write in " + homeDir + " as user " + _userName, result);
      return false;
    }
    return true;
  }

  private boolean groupExists() throws IOException {
    CommandExecutor cmd = new CommandExecutor();
    // The name is anchored at the line start and must be followed by a colon, so a group "pg" does
    // not match a "pgadmin" line. grep exits 0 only on a match.
    int retVal = cmd.execute("grep", "-E", "^" + _groupName + ":", "/etc/group");
    return (retVal == 0);
  }

  public boolean homeDirectoriesMatchUnix(String oldHomeDirectory) throws IOException {
    // Comparing inode numbers treats two paths that reach the same directory, for example through
    // a symlink, as equal.
    long oldINode = Misc.getINodeNumber(oldHomeDirectory);
    long newINode = Misc.getINodeNumber(_homeDirectory);
    inform("Inodes for home directory (/etc/passwd) and specified home directory (" + oldINode + "/" + newINode + ")");
    if (newINode == oldINode)
      return true;
    return false;
  }

  private boolean ensureTotalParentAccessUnix(File directory) throws IOException {
    /*
     * Make sure parents are accessible - by setting o+x
     */
    boolean success = ensureParentAccessUnix(directory);
    if (success == false)
      return false;
    // Incase this was a link, follow it and repeat
    File canonical = directory.getCanonicalFile();
    // For a link /home/pg pointing at /data/pg, the parents of both paths get o+x: /home and /,
    // then /data and /.
    if (canonical.equals(directory) == false) {
      // Also repair new path
      success = ensureParentAccessUnix(canonical);
    }
    return success;
  }

  /**
   * Walks from the parent up to the root, running chmod o+x on each directory. It returns false at
   * the first chmod failure and true once getParentFile yields null. For /a/b/c it touches /a/b,
   * /a, then /.
   */
  private boolean ensureParentAccessUnix(File directory) throws IOException {
    do {
      directory = directory.getParentFile();
      if (directory == null)
        return true;
      String path = directory.toString();
      inform("Setting o+x on " + path);
      int retVal;
      CommandExecutor cmd = new CommandExecutor();
      retVal = cmd.execute("chmod", "o+x", path);
      if (retVal != 0) {
        return false;
      }
    } while (true);
  }

  /**
   * @param username
   * @return true if the user exists on the system, false if not, throws exception if undetermined (e.g., could not
   *         call net user).
   */
  private static boolean checkUserExistsWindows(String username) throws IOException {
    CommandExecutor cmd = new CommandExecutor();
    // net user NAME exits 0 when the account exists.
    int retValue = cmd.execute(NET, USER, username);
    return retValue == 0;
  }

  /**
   * @param password
   * @param checkScript
   * @return the encrypted password if the check passed or was skipped, and an empty string if the password was
   *         determined to not be compliant to policies.
   */
  public static String checkPasswordWindows(String password, File checkScript) throws IOException {
    boolean encrypted = true;
    // An empty result from Misc.getText means the password was not in encrypted form. It is then
    // used as cleartext, and the flag records that it must be encrypted before being returned.
    String clearTextPassword = Misc.getText(password);

    if (clearTextPassword.isEmpty()) {
      clearTextPassword = password;
      encrypted = false;
    }

    // Resets the shared buffer, because this static method may run before any constructor.
    _messageBuffer = new StringBuilder();

    String checkUser = "bdpwtest";
    boolean goodToGo = false;
    CommandExecutor cmd;
    System.out.println("Probing users...");
    for (int i = 0; i < 50; i++) {
      // Suffixes accumulate rather than replace, so the names tried are bdpwtest0, bdpwtest01,
      // bdpwtest012 and so on, for up to 50 attempts. The first name that net user does not know
      // is used.
      checkUser = checkUser + i;
      if ( !checkUserExistsWindows(checkUser)) {
        System.out.println("Test account does not exist - good!");
        goodToGo = true;
        break;
      }
    }
    if ( !goodToGo) {
      throw new IOException("Could not find a suitable username to test password policy compliance!");
    }

    System.out.println("Checking password compliance...");
    cmd = new CommandExecutor();
    cmd.setProvideResult(true);
    CommandExecutor.Result result = null;
    // Called right before the command whose arguments include the cleartext password. The console
    // line printed for that command masks the password as ****.
    CommandExecutor.suppressNextLog();
    int retValue = 0;
    try {
      // When the script is missing, retValue stays 0 and result stays null, so the check counts as
      // passed.
      if (checkScript.exists()) {
        System.out.println("Executing: cscript //nologo " + checkScript.getAbsolutePath() + " " + checkUser + " " + "****");
        retValue = cmd.execute("cscript", "//nologo", checkScript.getAbsolutePath(), checkUser, clearTextPassword);
        result = cmd.getResult();
      } else {
        System.out.println("Could not find password check script: " + checkScript.getAbsolutePath() + ". Check ignored!");
      }
    } finally {
      // delete user again, just in case the command worked.
      System.out.println("Removing temporary test account (just in case, should not be there)...");
      new CommandExecutor().execute(NET, USER, checkUser, DELETE);
    }
    if (retValue != 0) {
      PostgreSQLService.notify("The specified password was invalid.", result);
      return "";
    } else {
      System.out.println("Password check finished successfully!");
      // Returns the caller's value unchanged if it was already encrypted, and otherwise the
      // cleartext passed through Misc.setText.
      return (encrypted ? password : Misc.setText(clearTextPassword));
    }
  }

  /**
   * Inner, non-static class. Each instance tracks the directories it created so that a failed
   * setup can undo them.
   */
  class DirectoryCreationHelper {

    /**
     * depth is never reset, so the 100-level limit counts parents across all ensureDirectory calls
     * on one helper, including the symlink recursion.
     */
    int depth = 0;
    Stack<BDSFile> _toBeDeleted = new Stack<BDSFile>();

    boolean ensureDirectory(String directory) throws IOException {
      BDSFile dir = new BDSFile(directory);
      return ensureDirectory(dir);
    }

    boolean ensureDirectory(BDSFile directory) throws IOException {
      Stack<BDSFile> directories = new Stack<BDSFile>();

      if ( !directory.isAbsolute()) {
        directory = directory.getAbsoluteFile();
      }
      // Paths are stacked from the target up to the root, so popping checks or creates them root
      // first. For /a/b the order is /, /a, then /a/b.
      directories.push(directory);
      BDSFile dir = directory;
      while ((dir = dir.getParentFile()) != null) {
        depth++;
        if (depth > 100)
          throw new IOException("Interrupted infinite recursion for ensureDirectory " + directory);
        directories.push(dir);
      }
      while ( !directories.empty()) {
        directory = directories.pop();
        if (directory.exists()) {
          // A symlink is replaced by its target, which is ensured recursively. The walk then
          // continues with the next deeper path as originally given.
          if (directory.isSymbolicLink()) {
            directory = directory.getSymbolicLinkTarget();
            if (!ensureDirectory(directory)) {
              return false;
            }
            continue;
          } else if ( !directory.isDirectory()) {
            throw new IOException("Specified path " + directory.getAbsolutePath() + " exists but it is not a directory!");
          }
        } else {
          if (!directory.mkdir()) {
            System.out.println("Couldn't create directory " + directory);
            return false;
          }
          System.out.println("Created directory " + directory);
          // mark directory to be deleted again upon failure
          _toBeDeleted.push(directory);
        }
      }
      return true;
    }

    void cleanup() {
      // Pops in reverse order of creation, so the deepest created directory is deleted first. A
      // non-empty directory or a non-directory stops the cleanup and leaves the rest in place.
      while ( !_toBeDeleted.empty()) {
        BDSFile f = _toBeDeleted.pop();
        if (f.exists()) {
          if (f.isDirectory()) {
            File[] content = f.getFile().listFiles();
            if (content != null && content.length > 0) {
              System.out.println("Directory not empty. Cannot clean up.");
              return;
            }
            f.delete();
          } else {
            System.out.println("Shouldn't have gotten here.");
            return;
          }
        }
      }
    }
  }

}
