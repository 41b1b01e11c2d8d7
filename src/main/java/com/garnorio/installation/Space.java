package com.garnorio.installation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Class to find space, find NTFS drives, find drive with most space,
 * and also locate the program files location.
 *
 */
public class Space {

	/**
	 * Each entry is matched as a substring of the stat output.
	 */
	private static final String[] DEFAULT_LINUX_ALLOWED_FILESYSTEMS = { "ext2", "ext3", "reiserfs", "xfs", "jfs" };
	private static String[] _allowedFilesystems = DEFAULT_LINUX_ALLOWED_FILESYSTEMS;
	
	public static void main(String[] args) {
		try {
			Space space = new Space();
			if (Misc.isWindows()) {
				System.out.println("System Drive is "+space.findSystemDrive());
				space.findNTFSDrives();
				String mostSpaceDrive = space.findDriveWithMostSpaceWin();
				System.out.println("Drive with most space is: "+mostSpaceDrive);
				String pfLocation = space.findProgramFilesLocation();
				System.out.println("Proposed location for programs is: "+pfLocation);
			}			
			if (args.length > 0) {
				for (String arg: args) {
					space.isAllowedDrive(arg);
					space.freeSpaceMB(arg);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Set the list of Linux file systems that will considered compatible when verifying the location of a path.
	 * The result of stat -f -c %T on the given directory must contain one of the filesystem type names.
	 */
	public static void setAllowedFilesystems(String[] allowedFilesystems) {
		if ((allowedFilesystems == null) || (allowedFilesystems.length == 0)) {
			System.out.println("Cannot unset allowed Linux filesystems definition.");
		} else {
			// The caller's array is kept and trimmed in place, so its entries are modified.
			_allowedFilesystems = allowedFilesystems;
			int i = 0;
			for (String fs: _allowedFilesystems) {
				_allowedFilesystems[i++] = fs.trim();
			}
		}
	}
	
	public String findSystemDrive() throws IOException {
		String systemDrive = System.getenv("SystemDrive");
		return systemDrive;
	}

	public String[] findNTFSDrives() throws IOException {
        ArrayList<String> ntfsDrives = new ArrayList<String>();
		File[] roots = File.listRoots();
        for (File root: roots) {
                // A root such as "C:\" gives "C:", and the drive is returned as "C:/". The
                // returned array is sorted.
                String drive = root.toString().substring(0,2);
                boolean isNTFS = isLocalNTFSDrive(drive);
                if (isNTFS) {
                        ntfsDrives.add(drive + "/");
                }
        }
        int noOfNTFSDrives = ntfsDrives.size();
        String[] drives = new String[noOfNTFSDrives];
        drives = ntfsDrives.toArray(drives);
        Arrays.sort(drives);
        return drives;
	}
	
	/**
	 * "D" becomes "D:", "D:\data" becomes "D:", and a two-character input is returned unchanged.
	 */
	public String normalizeDriveLetter(String driveLetter) {
		if (driveLetter.length() > 2) {
			driveLetter = driveLetter.substring(0,2);
		} else if (driveLetter.length() == 1) {
			driveLetter = driveLetter+":";
		}
		return driveLetter;
	}
	
	/**
     * Returns true if the given identifier refers to a local NTFS drive on Windows,
     * or is on an allowed file system on other systems, false otherwise.
     */
	public boolean isAllowedDrive(String identifier) throws IOException {
		if (Misc.isWindows()) {
			return isLocalNTFSDrive(identifier);
		} else {
			return isLocalLinuxDrive(identifier);
		}
	}
	
	/**
     * Returns true if the given drive letter refers to a NTFS drive on Windows, false otherwise.
     */
	protected boolean isLocalNTFSDrive(String path) throws IOException {
        String driveLetter = normalizeDriveLetter(path);
        CommandExecutor commandExecutor = new CommandExecutor();
		ByteArrayOutputStream b = new ByteArrayOutputStream(512);
        commandExecutor.setStdout( b );
        System.out.print("Checking NTFS for drive "+driveLetter);
        int exitCode = commandExecutor.execute("fsutil","fsinfo","ntfsinfo",driveLetter);
        b.flush();
        boolean isNTFS = exitCode == 0;
        // A nonzero exit still counts as NTFS if the output holds at least three "0x" values. Line
        // breaks are removed first so the pattern can match across lines.
        if (!isNTFS) {
        	String output = b.toString().replace("\r\n","");
        	isNTFS = output.matches(".*0x.*0x.*0x.*");
        }
        b.reset();
        System.out.println(" "+isNTFS);
        return isNTFS;
	}
	
	/**
     * Returns true if the given directory is on an allowed file system, false otherwise.
     */
	protected boolean isLocalLinuxDrive(String path) throws IOException {
	
		File f = new File(path).getAbsoluteFile();
		// Walks up to the nearest existing ancestor, so a directory not yet created can be
		// checked. A relative path is taken from the working directory.
		while (!f.exists()) {
			f = f.getParentFile();
		}
		path = f.getCanonicalPath();
        CommandExecutor commandExecutor = new CommandExecutor();
		ByteArrayOutputStream b = new ByteArrayOutputStream(512);
        commandExecutor.setStdout(b);
        System.out.println("Checking filesystem type for "+path);
        int exitCode = commandExecutor.execute("stat", "-f", "-c", "%T", path);
        if (exitCode != 0) {
        	System.out.println("Cannot execute stat -f -c %T " + path);
    		return false;
        }
        String result = b.toString();
        boolean isAllowed = false;
        if (_allowedFilesystems != null) {
        	for (String fs: _allowedFilesystems) {
        		// Substring match: with "ext3" allowed, any stat output containing "ext3" is
        		// accepted.
        		if (result.contains(fs)) {
            		System.out.println(path+" is on fs with valid type "+result);
        			isAllowed = true;
        			break;
        		}
        	}
        }
        if (!isAllowed) System.out.println(path+" is on fs with invalid type "+result);
        return isAllowed;
	}
		
	public long freeSpaceMB(String volumeIdentifier) throws IOException {
		if (Misc.isWindows()) {
	        // On Windows the identifier is reduced to its drive root, for example "C:/".
	        String driveLetter = normalizeDriveLetter(volumeIdentifier);
	        String driveRoot = driveLetter + "/";
	        volumeIdentifier = driveRoot;
		}
    	File file = new File(volumeIdentifier);
        long availableSpaceBytes = file.getUsableSpace();
    	// Integer division truncates: 1,572,864 bytes gives 1 MB.
    	long availableSpaceMB = availableSpaceBytes / (1024 * 1024);
    	System.out.println("Uncorrected free space in "+volumeIdentifier+": "+availableSpaceMB+" MB.");
    	return availableSpaceMB;
	}
	
	public String findDriveWithMostSpace() throws IOException {
		if (Misc.isWindows()) {
			return findDriveWithMostSpaceWin();
		} else {
			throw new IOException("Just use /var/lib/pgsql for linux...");
		}
	}
	
	protected String findDriveWithMostSpaceWin() throws IOException {
        String[] ntfsDrives = findNTFSDrives();
        // A drive with zero free bytes is never chosen. If there are no NTFS drives, the result is
        // an empty string. This uses free space, not the usable space used by freeSpaceMB.
        long mostSpace = 0;
        String mostSpaceDrive = "";
        for (String drive: ntfsDrives) {
        	long availableSpace = new File(drive).getFreeSpace();
        	if (availableSpace > mostSpace) {
        		mostSpace = availableSpace;
        		mostSpaceDrive = drive;
        	}
        }
        return mostSpaceDrive;
	}
	
	/**
	 * Subdirectory totals come back in whole MB and are scaled back to bytes, so each
	 * subdirectory's remainder below 1 MB is dropped. listFiles returns null for a directory that
	 * cannot be read (or a non-directory), which counts as empty.
	 */
	protected int usedSpaceMBInDirectory(File directory, boolean recursive) {
		long usedSpace = 0;
		File[] files = directory.listFiles();
		for (int i=0; files != null && i<files.length; i++) {
			File candidate = files[i];
			if (candidate.isDirectory()) {
				if (recursive) usedSpace += usedSpaceMBInDirectory(candidate, recursive) * (1024L * 1024L);
			} else {
				usedSpace += candidate.length();
			}
		}
		int usedSpaceMB = (int) (usedSpace / (1024 * 1024));		
		System.out.println("Directory "+directory.getPath()+" uses "+usedSpaceMB+" MB of disk space "+(recursive ? "recursively." : "directly."));
		return usedSpaceMB;
	}
	
	protected int usedSpaceMBInDirectory(File directory) {
		return usedSpaceMBInDirectory(directory,false);
	}
	
	public String findProgramFilesLocation() throws IOException {
		String programFiles = System.getenv("ProgramFiles");
		return programFiles;		
	}
	
}
