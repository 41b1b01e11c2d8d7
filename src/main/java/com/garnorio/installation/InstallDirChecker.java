/*
 * Judges whether a path can serve as an installation directory and returns one of four statuses.
 * For rejections it keeps a reason in a message field. findInvalidChars screens the path text, and
 * execute then inspects the resolved path, its file system and its current contents, deleting
 * leftover tmp, uninstall and lib folders as part of the check. main runs both steps on sample
 * paths for the current OS, calling execute only when the text check passes. The message belongs
 * to the instance and is never cleared, so read it right after the call that set it.
 */
package com.garnorio.installation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class InstallDirChecker {
	private String _message = "";

	public enum InstallDirStatus {
		invalid, clean, upgrade, unsupportedFSType
	};

	public static void main(String[] args) {

		String os = System.getProperty("os.name");
		String path = null;

		if (os.toLowerCase().startsWith("win")) {
			path = "O:\\haventSeen\\many\\machines\\with O";
			doCheck(path);

			path = "\\Program Files (x86)";
			doCheck(path);

			path = System.getenv("ProgramFiles");
			doCheck(path);

			path += "\\asdfasdfJJJJ";
			doCheck(path);

			path += ":\\;&\\";
			doCheck(path);

			path = "A:\\whatever";
			doCheck(path);

			path = "C:\\";
			doCheck(path);
		}
		else
		{
			path = "blackduck software";
			doCheck(path);

			path = "somewhere";
			doCheck(path);

			path = "/tmp";
			doCheck(path);

			path = "/opt/blackduck";
			doCheck(path);

		}

	}

	private static void doCheck(String path) {
		InstallDirChecker checker = new InstallDirChecker();
		InstallDirStatus status = checker.findInvalidChars(path);
		print(path, status, checker.getMessage());

		if(status==InstallDirStatus.clean){
			status = checker.execute(path, true);
			print(path, status, checker.getMessage());
		}
	}

	private static void print(String path, InstallDirStatus status, String message) {
		System.out.print("\nChecked for >" + path + "<.");
		System.out.print(" Status was " + status.toString() + ". ");
		if(status==InstallDirStatus.invalid){
			System.out.println(message);
		}
		else{
			System.out.println("");
		}
	}

	public String getMessage() {
		return _message;
	}

	public InstallDirStatus execute(String installDirectory, boolean checkFSType) {
		return execute(installDirectory, null, null, checkFSType);
	}

	/**
	 * Returns upgrade only when relativePathToExistingBDSFile names an existing file with a line
	 * containing expectedContent. A path that does not exist yet counts as clean.
	 */
	public InstallDirStatus execute(String installDirectory, String relativePathToExistingBDSFile, String expectedContent, boolean checkFSType) {
		File installDir = new File(installDirectory);

		String absolutePath = null;
		try {
			absolutePath = installDir.getCanonicalPath();
			if (absolutePath == null) {
				throw new IOException("Absolute path got resolved to null");
			}
		} catch (IOException ex) {
			System.out.println("Couldn't get canonical path for " + installDirectory);
			ex.printStackTrace();
			_message = installDir + " is invalid. " + ex.getMessage();
			return InstallDirStatus.invalid;
		}

		System.out.println("Path resolved to: " + absolutePath);

		Space space = new Space();
		boolean isAllowedDrive = false;
		try {

			if (!Misc.isWindows() && absolutePath.contains(" ")) {
				_message = "Spaces in the installation directory path are not allowed!";
				return InstallDirStatus.invalid;
			}

			if (checkFSType) {
				isAllowedDrive = space.isAllowedDrive(absolutePath);

				if (!isAllowedDrive) {
					_message = installDirectory + " is not on a valid local drive/volume!";
					return InstallDirStatus.unsupportedFSType;
				}
			}
		} catch (IOException ex) {
			// After an IOException from the file system check, the check goes on as if the drive
			// were allowed.
			System.out.println("Couldn't check " + installDirectory + " for local drive/volume");
			ex.printStackTrace();
		}

		if (installDir.exists()) {
			// make sure it's a directory.
			if (!installDir.isDirectory()) {
				_message = installDirectory + " is not a directory!";
				System.out.println(_message);
				return InstallDirStatus.invalid;
			}
			// tmp is removed before listing, so a directory holding only tmp counts as empty.
			File tmpDir = new File(installDir, "tmp");
			if (tmpDir.exists()) {
				Misc.deleteDirectory(tmpDir, false, false);
			}
			String[] content = installDir.list();
			if (content.length == 0) {
				return InstallDirStatus.clean;
			}

			if (Misc.isWindows()) {
				// Only "uninstall" and "lib" may be left over; they are removed.
				if (content.length <= 2) {
					for (int n = 0; n < content.length; n++) {
						if (!content[n].equals("uninstall") && !content[n].equals("lib")) {
							_message = "Content check: Directory " + installDirectory + " not empty!";
							System.out.println(_message);
							return InstallDirStatus.invalid;
						}
						Misc.deleteDirectory(new File(installDir, content[n]), false, false);
					}
					return InstallDirStatus.clean;
				}
			}
			else
			{
				// Outside Windows, only a lone uninstall folder is removed. Anything else falls
				// through to the upgrade check.
				if (content.length == 1) {
					if (content[0].equals("uninstall")) {
						Misc.deleteDirectory(new File(installDir, "uninstall"), false, false);
						return InstallDirStatus.clean;
					}
				}
			}
			// Any directory not cleared above ends here, for example three entries on Windows. The
			// result is upgrade on a content match and invalid otherwise.
			if(relativePathToExistingBDSFile!=null && !relativePathToExistingBDSFile.equals("")){
				String bdsFileString = installDirectory + File.separator + relativePathToExistingBDSFile;
				File bdsFile = new File(bdsFileString);
				if(bdsFile.exists()){
					// read it and check for the expected content.
					BufferedReader reader = null;
					try {
						reader = new BufferedReader(new FileReader(bdsFile));
						String line = "";
						while ((line = reader.readLine()) != null) {
							if (line.contains(expectedContent)) {
								return InstallDirStatus.upgrade;
							}
						}
						System.out.println("Found matching file " + relativePathToExistingBDSFile + ", but content didn't match " + expectedContent);
					} catch (IOException e) {
						System.out.println("Couldn't read " + relativePathToExistingBDSFile + "\n" + e.getMessage());
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

			_message = "Directory " + installDirectory + " not empty!";
			System.out.println(_message);

			return InstallDirStatus.invalid;
		}

		// A path that does not exist is clean, and nothing is created here.
		return InstallDirStatus.clean;
	}

	public InstallDirStatus findInvalidChars(String toCheck) {
		String result = "";
		String invalidChars;
		if (Misc.isWindows()) {
			invalidChars = "~!@#$%^&*+=|[]`\"\':/?><,;";

			// A leading drive letter and colon are dropped so the colon isn't flagged. For
			// example, C:\a;b is checked as \a;b and reports ;.
			if (toCheck.matches("[a-zA-Z]:.*")) {
				toCheck = toCheck.substring(2);
			}
		}
		else
		{
			// Unlike the Windows set, this one includes backslash, parentheses, braces and space,
			// but not slash.
			invalidChars = "\\~!@#$%^&*()+=|[]{}`\"\':?><;, ";
		}

		System.out.println("Checking " + toCheck);

		// Each offending character is listed once, in the order of invalidChars rather than the
		// order in the path.
		for (int i = 0; i < invalidChars.length(); i++) {
			String s = invalidChars.substring(i, i + 1);
			if (toCheck.contains(s)) {
				result += s;
			}
		}
		// .. is flagged separately because it is two characters and the loop tests single ones.
		if (toCheck.contains("..")) {
			result += "..";
		}
		if (result.equals("")) {
			return InstallDirStatus.clean;
		}
		_message = "Invalid characters: -->" + result + "<---";
		return InstallDirStatus.invalid;
	}
}
