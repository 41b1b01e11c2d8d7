package com.garnorio.installation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Checks free space per volume for a set of install directories. installDirs, requiredSpace and
 * recommendedSpace are parallel arrays, as are correctionDirs and currentlyUsedSpace; all sizes
 * are in MB.
 */
public class DiskSpaceChecker {
    private String[] _installDirs = null;
    private int[] _requiredSpace = null;
    private int[] _recommendedSpace = null;
    private String[] _correctionDirs = null;
    private int[] _currentlyUsedSpace = null;

    // These hashtables hold one entry per mount point, which is assumed to be location to which installed files are copied
    private Map<String, Integer> _requiredSpacePerVolume = null;
    private Map<String, Integer> _recommendedSpacePerVolume = null;
    private Map<String, Integer> _availableSpacePerVolume = null;
    private Map<String, Integer> _currentlyUsedSpacePerVolume = null;

    // Message that this space checker returns as a result
    private String _spaceMessage = "";

    /**
     * For internal testing only
     * @param args
     */
    public static void main(String[] args) {
        String[] installDirs = null;
        String[] correctionDirs = null;

        if (Misc.isWindows()) {
            installDirs = new String[] { "/Program Files", "D:/Check me out", "e:/", "c:\\Program Files\\Software" };
        } else {
            installDirs = new String[] { "/usr/local/bin", "/var/lib/bds-protexip", "/opt/blackduck/", "/tmp" };
        }

        int[] requiredSpace = new int[] { 60000, 400000, 5000, 4000 };
        int[] recommendedSpace = new int[] { 70000, 0, 10000, 0 };
        int[] usedSpace = new int[] { 10000 };

        DiskSpaceChecker checker = new DiskSpaceChecker(installDirs, requiredSpace, recommendedSpace, correctionDirs, usedSpace);
        try {
            checker.execute();
            System.out.println(checker.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The arrays are stored without copying and indexed by position, so each size array needs at
     * least as many entries as its directory array. recommendedSpace and correctionDirs may be
     * null.
     */
    public DiskSpaceChecker(String[] installDirs, int[] requiredSpace, int[] recommendedSpace, String[] correctionDirs, int[] currentlyUsedSpace) {
        _installDirs = installDirs;
        _requiredSpace = requiredSpace;
        _recommendedSpace = recommendedSpace;
        _correctionDirs = correctionDirs;
        _currentlyUsedSpace = currentlyUsedSpace;
    }

    /**
     * @return boolean "more disk space needed" (true means there is not enough space)
     */
    public boolean execute() throws IOException {
        boolean spaceRequiredIndicator = false;

        // Order matters: the required map supplies the volumes to query, and the correction totals
        // must exist before available space is computed.
        computeRequiredSpacePerVolume();
        computeCorrectionSpacePerVolume();
        queryAvailableSpacePerVolume(_requiredSpacePerVolume.keySet());

        // Iterate over all the volumes that are impacted by the product installation
        for (final String driveLetter : _requiredSpacePerVolume.keySet()) {
            final int requiredSpace = _requiredSpacePerVolume.get(driveLetter);
            final int availableSpace = _availableSpacePerVolume.get(driveLetter);
            int recommendedSpace = requiredSpace; // defaults to the required space when no recommendation is given
            String recommended = "";

            if (_recommendedSpace != null) {
                recommendedSpace = _recommendedSpacePerVolume.get(driveLetter);
                if (recommendedSpace > requiredSpace) {
                    // the string is needed only if there is not enough space
                    recommended = "Recommended: " + recommendedSpace + " MB.";
                }
            }

            // Generate error if available volume space is less than required volume space
            if (availableSpace < requiredSpace) {
                // _spaceMessage is appended to, so calling execute again adds to the earlier text.
                _spaceMessage += "Not enough space on volume " + driveLetter + "! Required: " + requiredSpace + " MB. " + recommended
                        + " Available: " + availableSpace + " MB.\n";
                spaceRequiredIndicator = true;
            } else if (_recommendedSpace != null && availableSpace < recommendedSpace) {
                _spaceMessage += "Please consider adding space to volume " + driveLetter + "! Recommended: " + recommendedSpace
                        + " MB. Available: " + availableSpace + " MB.\n";
            }
            System.out.println("Space check: " + driveLetter + ": Avail: " + availableSpace + " Req: " + requiredSpace);
        }

        System.out.println("Space checks finished with result: Requires more space? " + spaceRequiredIndicator);
        return spaceRequiredIndicator;
    }

    /**
     * @return composed message from space checker
     */
    public String getMessage() {
        return _spaceMessage;
    }

    /**
     * Compute correction space for each volume.<br>
     */
    private void computeCorrectionSpacePerVolume() throws IOException {
        _currentlyUsedSpacePerVolume = new Hashtable<String, Integer>();
        if (_correctionDirs == null) {
            return;
        }

        for (int i = 0; i < _correctionDirs.length; i++) {
            final String directoryName = _correctionDirs[i];
            if (directoryName.isEmpty()) {
                // skip if we got no directory name
                continue;
            }

            // Space already used by a directory being corrected is later counted as available on
            // its volume.
            int currentlyUsedSpace = _currentlyUsedSpace[i];

            // Find the partition of the installation directory
            String partition = getFSRoot(directoryName); // throws IOException if partition is not found

            System.out.println("Volume to correct space for was detected as: " + partition);

            Integer currentlyUsedSpacePerVolume = _currentlyUsedSpacePerVolume.get(partition);

            if (currentlyUsedSpacePerVolume == null) {
                // Several directories on one volume add up, e.g. 60000 and 5000 MB give 65000 MB
                // for that volume.
                currentlyUsedSpacePerVolume = currentlyUsedSpace;
            } else {
                currentlyUsedSpacePerVolume = currentlyUsedSpacePerVolume + currentlyUsedSpace;
            }

            _currentlyUsedSpacePerVolume.put(partition, currentlyUsedSpacePerVolume);
        }
    }

    /**
     * Compute the required space for storing all the installables for products selected by the user that is needed on each volume.
     * Volumes are identified by mount point. A different volume requires an individual entry in the requiredSpacePerVolume map.<br>
     */
    private void computeRequiredSpacePerVolume() throws IOException {
        _requiredSpacePerVolume = new Hashtable<String, Integer>();
        if (_recommendedSpace != null) {
            _recommendedSpacePerVolume = new Hashtable<String, Integer>();
        }

        for (int i = 0; i < _installDirs.length; i++) {
            final String directoryName = _installDirs[i];
            // An empty name skips index i in every parallel array, keeping the arrays aligned.
            if (directoryName.isEmpty()) {
                // skip if we got no directory name
                continue;
            }
            int requiredSpace = _requiredSpace[i];

            // Find the partition of the installation directory
            String partition = getFSRoot(directoryName); // throws IOException if partition is not found

            System.out.println("Volume to analyze was detected as: " + partition);
            Integer requiredSpacePerVolume = _requiredSpacePerVolume.get(partition);
            if (requiredSpacePerVolume == null) {
                requiredSpacePerVolume = requiredSpace;
            } else {
                requiredSpacePerVolume = requiredSpacePerVolume + requiredSpace;
            }
            _requiredSpacePerVolume.put(partition, requiredSpacePerVolume);

            if (_recommendedSpace != null) {
                int recommendedSpace = _recommendedSpace[i];
                Integer recommendedSpacePerVolume = _recommendedSpacePerVolume.get(partition);
                // if no recommended space is given then the volume is not warned about low free space for this particular location
                if (recommendedSpace == 0) {
                    recommendedSpace = requiredSpace;
                }
                if (recommendedSpacePerVolume == null) {
                    recommendedSpacePerVolume = recommendedSpace;
                } else {
                    recommendedSpacePerVolume = recommendedSpacePerVolume + recommendedSpace;
                }
                _recommendedSpacePerVolume.put(partition, recommendedSpacePerVolume);
            }
        }
    }

    private void queryAvailableSpacePerVolume(Set<String> volumeIdentifiers) throws IOException {
        _availableSpacePerVolume = new Hashtable<String, Integer>();

        final Space space = new Space();
        for (final String volumeIdentifier : volumeIdentifiers) {
            int availableSpaceMB = 0;
            availableSpaceMB = (int) space.freeSpaceMB(volumeIdentifier);

            if (_currentlyUsedSpacePerVolume != null) {
                Integer used = _currentlyUsedSpacePerVolume.get(volumeIdentifier);
                if (used != null) {
                    // Example: 3000 MB free plus 10000 MB already used by corrected directories
                    // reports 13000 MB available.
                    availableSpaceMB += used; // Add space already used in case we have units to correct
                }
            }

            _availableSpacePerVolume.put(volumeIdentifier, availableSpaceMB);
        }
    }

    /**
     * When using a UNIX OS: execute the following command and parse its output:<br>
     * <tt>df -P <i>directoryName</i></tt>
     *
     * @param directoryName
     * @return
     * @throws IOException
     */
    protected String getFSRoot(String directoryName) throws IOException {
        String fsRoot = null;
        File directory = new File(directoryName);
        System.out.println("Attempting to find volume/partiton for " + directoryName);
        String fullPath = directory.getCanonicalPath();
        if (Misc.isWindows()) {
            // Compute volume letter from the canonical path
            fsRoot = fullPath.substring(0, fullPath.indexOf(":"));
        } else {
            int i = 0;
            // df needs an existing path, so the nearest existing ancestor stands in for a
            // directory not yet created.
            while (!directory.exists()) {
                directory = directory.getParentFile();
                i++;
                if (directory == null) {
                    throw new IOException("Couldn't find existing directory traversing up (" + i + " layers) from " + directoryName);
                }
            }

            CommandExecutor commandExecutor = new CommandExecutor();
            ByteArrayOutputStream stdout = new ByteArrayOutputStream();
            commandExecutor.setStdout(stdout);
            // -P selects the POSIX output format, which keeps each filesystem on a single line
            // even when device names are long.
            int exitVal = commandExecutor.execute("df", "-P", directory.getCanonicalPath());
            if (exitVal != 0) {
                throw new IOException("Cannot execute df. Returned: " + exitVal);
            }

            String dfResult = stdout.toString();
            String[] lines = dfResult.split("\n");
            if (lines.length < 2) {
                throw new IOException("Cannot successfully parse df output " + dfResult);
            }

            // second line contains the mount point in its last column:
            StringTokenizer tokenizer = new StringTokenizer(lines[1]);
            // Only the last token is kept, which is the mount point.
            while (tokenizer.hasMoreTokens()) {
                fsRoot = tokenizer.nextToken();
            }
        }
        return fsRoot;
    }
}
