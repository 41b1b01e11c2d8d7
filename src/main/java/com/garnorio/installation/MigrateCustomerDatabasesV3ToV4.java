package com.garnorio.installation;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * Wrapper for the customer database conversion and migration from V3 to V4.
 */
public class MigrateCustomerDatabasesV3ToV4 {
    private static String COMMAND_LICENSE = "license";
    private static String COMMAND_PROJECT = "project";
    private static String COMMAND_LIST_SCAN_DATA_PROJECTS = "list-scandata-projects";
    private static String COMMAND_SCAN_DATA = "scandata";

    private static String COMMAND_SCAN_DATA_COMPLETED = "set-scandata-completed";
    private static String COMMAND_RECORD_SCAN_DATA_PROJECT_FAILURE = "record-scandata-project-failure";

    private static String COMMAND_LIST_BOM_PROJECTS = "list-bom-projects";
    private static String COMMAND_BOM = "bom";
    private static String COMMAND_BOM_COMPLETED = "set-bom-completed";

    private static String COMMAND_PRINT_STATUS = "print-status";

    private static String STATUS_SUCCESS = "success";

    private Map<String, String> _envMap = new Hashtable<String, String>();

    /** Command line entry point: runs the first part, or the BOM part if a second argument is given */
    public static void main(final String args[]) {
        if (args.length < 1) {
            System.out.println("Parameter: conversion-executable [bom]");
            System.exit(1);
        }
        try {
            String executable = args[0];
            MigrateCustomerDatabasesV3ToV4 migrator = new MigrateCustomerDatabasesV3ToV4(executable);
            boolean failed;
            if (args.length > 1) {
                failed = migrator.migrateSecond();
            }
            else {
                failed = migrator.migrateFirst();
            }
            if (failed) {
                System.exit(1);
            }
        } catch (final IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
    }

    private void prepareEnvironment() {
        // Each migrate run starts with a fresh map whose only entry is an empty CLASSPATH.
        _envMap = new Hashtable<String, String>(1);
        _envMap.put("CLASSPATH", "");
    }

    private String _migrationExecutable = null;
    private String _lastCommandStdout = null;
    private String _lastCommandStderr = null;
    /**
     * These logs grow across both migrate calls on the same instance and are never reset.
     */
    String _stdoutLog = "";
    String _stderrLog = "";
    /**
     * Once set, it is never cleared. Every later migrateFirst or migrateSecond on this instance
     * returns true, and true means a step failed.
     */
    boolean _somethingFailed = false;

    /**
     * Constructor
     *
     * @param migrationExecutable path to program that does the database migration.
     *            The stdout of this program should end with "success" in the last line in case of success.
     *            In case there is no success marker, the migration step is considered as unsuccessful.
     * @throws IOException Is thrown if given migrationExecutable doesn't exist.
     */
    public MigrateCustomerDatabasesV3ToV4(final String migrationExecutable) throws IOException {
        String executable = migrationExecutable;
        if (Misc.isWindows()) {
            // On Windows ".exe" is appended before the existence check, so the argument is given
            // without an extension.
            executable = executable + ".exe";
        }
        File f = new File(executable);
        if (!f.exists()) {
			throw new IOException("Required program (" + executable + ") for database conversion missing!");
		}
        _migrationExecutable = executable;
    }

    /* -------------------------------------------------------------------------------------------------------------------------------- */

    /**
     * @return The accumulated stderr output from the commands executed by
     *         {@link #migrateFirst()} or {@link #migrateSecond()}; if nothing
     *         was accumulated, then returns just the stderr
     *         from the most recently-executed command.
     */
    public String getStderr() {
        return _stderrLog == "" ? _lastCommandStderr : _stderrLog;
    }

    /**
     * @return The accumulated stdout output from the commands executed by
     *         {@link #migrateFirst()} or {@link #migrateSecond()}; if nothing
     *         was accumulated, then returns just the stdout
     *         from the most recently-executed command.
     */
    public String getStdout() {
        return _stdoutLog == "" ? _lastCommandStdout : _stdoutLog;
    }

    /**
     * @return Migration status
     * @throws IOException
     */
    public String getMigrationStatus() throws IOException {
        // Exit 0 here already includes the success-marker check, so the returned stdout ends with
        // "success".
        int exitVal = execute(COMMAND_PRINT_STATUS);
        if (exitVal == 0) {
            return _lastCommandStdout;
        } else {
            return "Couldn't retrieve migration status. Exit code was: " + exitVal;
        }
    }

    /**
     * Execute commands with 0 or 1 String parameters, and store the output
     * in {@link #_lastCommandStderr} and {@link #_lastCommandStdout}.
     *
     * @param command: The first command line argument
     *
     * @return The exit status of the command
     *
     * @throws IOException
     */
    private int execute(final String command) throws IOException {
        return execute(command, null);
    }

    /**
     * Execute commands with 0 or 1 String parameters, and store the output
     * in {@link #_lastCommandStderr} and {@link #_lastCommandStdout}.
     *
     * @param command: The first command line argument
     * @param projectID: Optional, the second command line argument
     *
     * @return The exit status of the command
     *
     * @throws IOException
     */
    private int execute(final String command, final String projectID) throws IOException {
        // Reset first, so output from an earlier command is never reported for this one.
        _lastCommandStdout = "";
        _lastCommandStderr = "";

        CommandExecutor ce = new CommandExecutor(_envMap);
        ce.setProvideResult(true);

        String[] commandArgs = null;
        if (projectID == null) {
            commandArgs = new String[] { _migrationExecutable, command };
        }
        else {
            commandArgs = new String[] { _migrationExecutable, command, projectID };
        }
        String out = "Executing: ";
        for (String s : commandArgs) {
            out += s + " ";
        }
        System.out.println(out);

        // execute with command line arguments
        int exitVal = ce.execute(commandArgs);

        CommandExecutor.Result result = ce.getResult();
        _lastCommandStdout = result.getStdout();
        _lastCommandStderr = result.getStderr();
        if (exitVal == 0) {
            // Line breaks are removed so the marker is tested at the very end. "...\nsuccess\r\n"
            // passes; "success " with a trailing space does not.
            String s = _lastCommandStdout.replaceAll("[\\n\\r]", "");
            if (!s.endsWith(STATUS_SUCCESS)) {
                String message = "Couldn't find success marker as last line of stdout!\n Considering step as failed.";
                System.out.println(message);

                _lastCommandStdout += "\n" + message;
                // A zero exit without the marker counts as failure, giving callers a single
                // failure signal.
                exitVal = 1;
            }
        }

        if (exitVal != 0) {
            _somethingFailed = true;
        }

        return exitVal;
    }

    public boolean migrateFirst() throws IOException {
        prepareEnvironment();
        long start = System.currentTimeMillis();
        System.out.println(new Date(start) + ": First part of bds_customer database conversion starting.");
        try {
            return doLicenseAndScanDataMigration();
        }
        finally {
            long end = System.currentTimeMillis();
            System.out.println(new Date(end) + ": First part of bds_customer database conversion finished. Duration: " + ((end - start) / 1000) + " seconds.");
        }
    }

    public boolean migrateSecond() throws IOException {
        prepareEnvironment();
        long start = System.currentTimeMillis();
        System.out.println(new Date(start) + ": Second part of customer database conversion starting.");
        try {
            return doBomMigration();
        }
        finally {
            long end = System.currentTimeMillis();
            System.out.println(new Date(end) + ": Second part of bds_customer database conversion finished. Duration: " + ((end - start) / 1000) + " seconds.");
        }
    }

    private boolean doLicenseAndScanDataMigration() throws IOException {
        // invoke license migration; stop on failure
        System.out.println("Initiating license migration...");
        int exitVal = execute(COMMAND_LICENSE);
        if (exitVal != 0) {
            // License, project and listing failures are fatal: they return at once, and the
            // completion marker is not set.
            return _somethingFailed;
        }
        System.out.println("Initiating project data migration...");
        exitVal = execute(COMMAND_PROJECT);
        if (exitVal != 0) {
            return _somethingFailed;
        }

        // start actual scan data project migration
        System.out.println("Retrieving scan data projects...");
        exitVal = execute(COMMAND_LIST_SCAN_DATA_PROJECTS);
        if (exitVal != 0) {
            return _somethingFailed;
        }

        // for each scan data project
        String[] scanProjects = Misc.toStringArray(_lastCommandStdout, "\n", true);
        // Output consisting only of the "success" marker line means there are no projects.
        if ((scanProjects == null) || (scanProjects.length == 0) || ((scanProjects.length == 1) && scanProjects[0].equals(STATUS_SUCCESS))) {
            _stdoutLog += "No scan data projects to migrate.\n";
        }
        else {
            // The count assumes exactly one non-project line, the trailing marker. For example, "a
            // b c success" gives 3. Blank lines skipped below are still counted here.
            int scanProjectsCount = scanProjects.length - 1;
            int i = 0;
            for (String projectID : scanProjects) {
                if (projectID.equals(STATUS_SUCCESS) || (projectID.length() == 0)) {
					continue;
				}
                i++;
                System.out.println("Invoking conversion for scan project " + projectID + " (" + i + " of " + scanProjectsCount + ")");
                // A failed project does not stop the loop; the remaining projects are still
                // attempted.
                exitVal = execute(COMMAND_SCAN_DATA, projectID);
                if (exitVal != 0) {
                    _stdoutLog += "Project " + projectID + " migration failed (exitCode=" + exitVal + ")\n" + _lastCommandStdout;
                    _stderrLog += "Stderr for failed scan data migration of project " + projectID + "\n" + _lastCommandStderr + "\n";

                    // record scan data project failure
                    exitVal = execute(COMMAND_RECORD_SCAN_DATA_PROJECT_FAILURE, projectID);
                    if (exitVal != 0) {
                        _stdoutLog += "Marking the scan data migration of project " + projectID + " as failed did not succeed (exitCode=" + exitVal + ")\n";
                        _stderrLog += "Stderr of marking scan data migration as failed:\n" + _lastCommandStderr + "\n";
                    }
                }
            }
        }

        System.out.println("Marking scan data migration completed...");
        // Completion is marked even when individual projects failed; only the fatal steps above
        // skip it.
        exitVal = execute(COMMAND_SCAN_DATA_COMPLETED);
        if (exitVal != 0) {
            _stdoutLog = _stdoutLog + "Couldn't mark scan data migration as completed. Exit code (" + exitVal + ")\n" + _lastCommandStdout;
            _stderrLog = _stderrLog + "Stderr of marking scan data migration as completed\n" + _lastCommandStderr;
        }
        return _somethingFailed;
    }

    private boolean doBomMigration() throws IOException {
        // BOM
        // retrieve bom projects
        System.out.println("Retrieving BOM projects...");
        int exitVal = execute(COMMAND_LIST_BOM_PROJECTS);
        if (exitVal != 0) {
            // Unlike the scan data part, a listing failure here is added to the accumulated logs
            // before returning, and BOM completion is not marked.
            _stdoutLog += "Couldn't get list of BOM migration projects. Exit code (" + exitVal + ")\n" + _lastCommandStdout;
            _stderrLog += "Stderr of getting list of BOM migration projects.\n" + _lastCommandStderr;
            return _somethingFailed;
        }

        // migrate BOM projects
        String[] bomProjects = Misc.toStringArray(_lastCommandStdout, "\n", true);
        if ((bomProjects != null) && (bomProjects.length > 0)
            && !((bomProjects.length == 1) && bomProjects[0].equals(STATUS_SUCCESS))) {
            int i = 0;
            int bomProjectsCount = bomProjects.length - 1;
            for (String projectID : bomProjects) {
                if (projectID.equals(STATUS_SUCCESS) || (projectID.length() == 0)) {
					continue;
				}
                i++;
                System.out.println("Invoking conversion for BOM project " + projectID + " (" + i + " of " + bomProjectsCount + ")");
                exitVal = execute(COMMAND_BOM, projectID);
                // No failure is recorded with the tool here; the failure only appears in the logs.
                if (exitVal != 0) {
                    _stdoutLog += "Project " + projectID + " BOM migration failed (exitCode=" + exitVal + ")\n" + _lastCommandStdout;
                    _stderrLog += "Stderr for failed BOM migration of project " + projectID + "\n" + _lastCommandStderr + "\n";
                }
                // can ignore exit value
            }
        }

        // mark BOM migration finished
        System.out.println("Marking BOM migration completed...");
        exitVal = execute(COMMAND_BOM_COMPLETED);
        if (exitVal != 0) {
            _stdoutLog += "Couldn't mark BOM migration as completed. Exit code (" + exitVal + ")\n" + _lastCommandStdout + "\n";
            _stderrLog += "Stderr for marking BOM migration failure.\n" + _lastCommandStderr + "\n";
        }
        return _somethingFailed;
    }
}
