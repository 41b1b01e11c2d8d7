/*
 * Drives a local PostgreSQL installation by running its command-line tools (psql, pg_ctl, pg_dump,
 * droplang) and operating-system service commands as child processes. One of the two static
 * initializers must run before any instance is built; it picks password or ident access, and under
 * ident access the nested PostgresCommandExecutor wraps each Postgres tool in an su prefix that
 * runs as the ident user. Connection settings reach every tool through environment variables built
 * by addEnv. Most operations leave the child's exit code in _lastExitVal, and later steps read
 * that field to decide whether to go on, so the order of calls on one instance matters. Larger
 * flows build on these: dumping databases into size-limited chunk files plus a properties file
 * whose MD5 is returned, starting and stopping the server with polling, and uninstalling.
 */
package com.garnorio.installation;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PSQL {
	/**
	 * Key prefix used by writeValidDumpProps, followed by the upper-cased database name; for
	 * database fp_customer the key is PROP_TABLESPACE_FP_CUSTOMER and its value is the tablespace
	 * name.
	 */
	public static final String PROP_TABLESPACE_PREFIX = "PROP_TABLESPACE_";

	/**
	 * Companion key prefix holding the tablespace directory, built the same way from the
	 * upper-cased database name.
	 */
	public static final String PROP_TABLESPACE_LOCATION_PREFIX = "PROP_TABLESPACE_LOCATION_";

	private static final String PG_CTL = "pg_ctl";

	/**
	 * Used unless the three-argument constructor supplies a port; it reaches every tool as PGPORT
	 * and is the port PortChecker tests in startPostgreSQL and stopPostgreSQL.
	 */
	private static final String DEFAULT_PGPORT = "55432";

	private static final String DEFAULT_PGHOST = "127.0.0.1";

	private static final String PSQL_EXECUTABLE = "psql";

	private static final String DEFAULT_DATABASE = "template1";

	private static final String ENV_VAR_PGDATABASE = "PGDATABASE";

	private static final String ENV_VAR_PGPORT = "PGPORT";

	private static final String ENV_VAR_PGHOST = "PGHOST";

	private static final String ENV_VAR_PGPASSWORD = "PGPASSWORD";

	private static final String ENV_VAR_PGUSER = "PGUSER";

	/**
	 * getVersion puts this text into its return value when the executable is missing, and
	 * postmasterVersionCompare searches for it to answer notinstalled, so the two must stay in
	 * step.
	 */
	private static final String NOT_INSTALLED = "is not installed at";

	private static final String VALID_DUMP_PROP_FILE = "ValidDump.properties";

	// default retry time 5 seconds
	private static final long CHECK_POSTGRES_STARTED_SLEEP_TIME_MS = 5000;

	// 5 retries
	private static final int CHECK_POSTGRES_STARTED_ITERATIONS = 5;

	private static final int CHECK_POSTGRES_STOPPED_ITERATIONS = 5;

	/**
	 * Each start or stop attempt polls the status ITERATIONS + 1 times, because the polling loops
	 * run with <=, sleeping 5 s before each check; 5 attempts therefore wait at most 5 × 6 × 5 s =
	 * 150 s.
	 */
	private static final int MAX_POSTGRES_START_ATTEMPTS = 5;

	private static final int MAX_POSTGRES_STOP_ATTEMPTS = 5;

	private static final long CHECK_POSTGRES_STOPPED_SLEEP_TIME_MS = 5000;

	private static final String CMD_POSTMASTER = "postmaster";

	private static final String CMD_POSTGRES = "postgres";

	/**
	 * Directory holding the PostgreSQL tools; every executable is addressed as this path, the file
	 * separator and the tool name.
	 */
	protected String _pgBinaryPath = null;
	protected String _pgHost = DEFAULT_PGHOST;
	protected String _pgPort = DEFAULT_PGPORT;
	/**
	 * Exit code of the most recent child process, written by nearly every operation and by the
	 * background dump thread; callers read it through getExitValue or directly after a call.
	 */
	protected int _lastExitVal = 0;
	protected String _execDir = null;
	protected String _exe;
	/**
	 * The static fields below are shared by all instances and are set only by the two
	 * initializers; while this flag stays true the constructor throws.
	 */
	private static boolean _notInitialized = true;
	private static boolean _postgresAuthenticationViaPassword;
	/**
	 * argv prefix "su -s <shell> <user> -c"; createCommand appends one shell string to it under
	 * ident access.
	 */
	private static String _suPrefix[] = null;
	/**
	 * Ident user name; addEnv leaves out PGUSER and PGPASSWORD when the given user equals it, and
	 * ensureOwnership runs chown only when it is non-empty.
	 */
	private static String _sameIdentUser = "";
	/**
	 * Read size for the streamed dump in writeDataInChunks; chunk boundaries are reached by
	 * shrinking the final read below this size.
	 */
	private static final int BUFFER_SIZE = 16384;
	protected static final String PG_RESTORE = "pg_restore";
	private static final String BLACKDUCK_DB_PASSWORD = "<db-password>";
	private static final String BLACKDUCK_DB_DEFAULT_USER = "blackduck";
	protected static final String WIN_EXE_EXTENSION = ".exe";
	protected static final String PLPGSQL = "plpgsql";
	protected static final String TEMPLATE1 = "template1";

	/**
	 * Manual exercise of the class: args[0] is the binary directory and args[1] the data
	 * directory; it picks password access on Windows and ident access elsewhere, then runs version
	 * checks, existence checks, a chunked dump and a size query.
	 */
	public static void main(final String[] args) {
		try {
			if (args.length != 2) {
				System.out
				.println("Need postgres binary path and pg data directory as arguments");
				return;
			}
			final String pgData = args[1];
			final String superUser = "bds-protexip";
			if (Misc.isWindows()) {
				_initializePostgresAuthenticationViaPassword();
			} else {
				_initializePostgresAuthenticationViaIdent("su", "/bin/bash",
						superUser);
			}

			String version = "8.1.2";
			final PSQL psql = new PSQL(args[0], DEFAULT_PGHOST, DEFAULT_PGPORT);
			psql.ensureTablespaceExists("xx", "/tmp/data2", superUser,
					"<pg-password>");
			print(version, psql.postmasterVersionCompare(version));

			version = psql.getPostmasterVersion();
			print(version, psql.postmasterVersionCompare(version));

			version = "7.1";
			print(version, psql.postmasterVersionCompare(version));

			version = "8.2";
			print(version, psql.postmasterVersionCompare(version));

			psql.doesDatabaseExist("fp_customer", superUser, "<pg-password>");
			psql.doesDatabaseExist("bds_customer", superUser, "<pg-password>");
			psql.dumpDatabasesToFiles(pgData,
					"fp_customer,bds_customer", superUser, "<pg-password>",
					"/tmp/test/bla", 1, "myProduct", "4.0.0");
			getDumpData("/tmp/test/bla");
			psql.getUsedDatabaseSpaceMB(new String[] { "fp_customer",
					"fp_basic", "bds_customer", "bds_basic", "blubber" },
					superUser, "<pg-password>");
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	private static void print(final String version,
			final PGVersionCompatibility result) {
		System.out.println("Checking with " + version + " returned: " + result);
	}

	// Call this once before creating a PSQL instance
	public static void _initializePostgresAuthenticationViaPassword() {
		_postgresAuthenticationViaPassword = true;
		_notInitialized = false;
		// Clearing the ident user means addEnv sets PGUSER for every non-empty user name and
		// ensureOwnership never runs chown.
		_sameIdentUser = "";
	}

	// Call this once before creating a PSQL instance
	public static void _initializePostgresAuthenticationViaIdent(
			final String suCommand, final String shellLocation,
			final String postgresIdentUser) {
		_postgresAuthenticationViaPassword = false;
		_notInitialized = false;
		// With suCommand "su", shell "/bin/bash" and user "pguser" the prefix is su -s /bin/bash
		// pguser -c, and createCommand appends the whole tool command line as the single argument
		// to -c.
		_suPrefix = new String[] { suCommand, "-s", shellLocation,
				postgresIdentUser, "-c" };
		_sameIdentUser = postgresIdentUser;
	}

	/**
	 * Delegates to the one-argument constructor, which checks initialization, and only then
	 * replaces the default host and port.
	 */
	public PSQL(final String pgBinaryPath, final String pgHost,
			final String pgPort) {
		this(pgBinaryPath);
		_pgHost = pgHost;
		_pgPort = pgPort;
	}

	public PSQL(final String pgBinaryPath) {
		// _exe is appended when dumpDatabasesToFiles looks for a pg_dump in an alternate
		// directory.
		if (Misc.isWindows()) {
			_exe = WIN_EXE_EXTENSION;
		} else {
			_exe = "";
		}
		if (_notInitialized) {
			throw new IllegalArgumentException(
					"Please call PSQL.initializePostgresAccess first!");
		}

		_pgBinaryPath = pgBinaryPath;
	}

	public void setExecDir(final String directory) {
		_execDir = directory;
	}

	/**
	 * Only tests that the file exists, adding .exe on Windows; it does not check that the file can
	 * be run.
	 */
	private boolean exists(final String executable) {
		String extension = "";
		boolean isThere = false;
		if (Misc.isWindows()) {
			extension = WIN_EXE_EXTENSION;
		}
		final File psql = new File(_pgBinaryPath + File.separator + executable
				+ extension);
		isThere = psql.exists();
		return isThere;
	}

	public boolean exists() {
		final boolean isThere = exists(PSQL_EXECUTABLE);
		return isThere;
	}

	public int executePSQLWithResultInt(final boolean retry,
			final String psqlCommand, final String pgUser,
			final String pgPassword) throws IOException {
		return executePSQLWithResultInt(retry, psqlCommand, pgUser, pgPassword,
				null);
	}

	/**
	 * Runs the query, turns a non-zero exit into an IOException, and otherwise parses the leading
	 * digits of the output; for "3\n" the result is 3.
	 */
	public int executePSQLWithResultInt(final boolean retry,
			final String psqlCommand, final String pgUser,
			final String pgPassword, final String dbName) throws IOException {
		final String ret = executePSQLWithResultString(retry, psqlCommand,
				pgUser, pgPassword, dbName);
		if (_lastExitVal != 0) {
			throw new IOException("psql returned an error for statement "
					+ psqlCommand + " (exitVal=" + _lastExitVal + ")");
		}

		final int result = convertDBStringToInt(ret);
		return result;
	}

	public String executePSQLWithResultString(final boolean retry,
			final String psqlCommand, final String pgUser,
			final String pgPassword) throws IOException {
		return executePSQLWithResultString(retry, psqlCommand, pgUser,
				pgPassword, null);
	}

	public String executePSQLWithResultString(final boolean retry,
			final String psqlCommand, final String pgUser,
			final String pgPassword, final String dbName) throws IOException {
		// addEnv supplies user, password, port, database and (under password access) host, so the
		// command line itself carries no connection settings.
		final Map<String, String> envMap = addEnv(pgUser, pgPassword, dbName);

		final PostgresCommandExecutor psql = new PostgresCommandExecutor(this,
				envMap);
		if (_execDir != null) {
			psql.setExecDir(_execDir);
		}
		final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		psql.setStdout(stdout);
		// -A gives unaligned output with | between columns and -t drops headers and footers, so
		// the text is raw values, one row per line; the double quotes keep the statement together
		// when createCommand joins all arguments into one su -c shell string.
		_lastExitVal = psql.execute(retry, _pgBinaryPath + File.separator
				+ PSQL_EXECUTABLE, "-A", "-t", "-c", "\"" + psqlCommand + "\"");
		final String ret = stdout.toString();
		// On failure the captured output is printed but still returned; callers decide by reading
		// _lastExitVal.
		if (_lastExitVal != 0) {
			System.out.println(ret);
		}
		return ret;
	}

	public void executePSQL(final boolean retry, final String psqlCommand,
			final String pgUser, final String pgPassword) throws IOException {
		executePSQL(retry, psqlCommand, pgUser, pgPassword, null);
	}

	/**
	 * Same invocation as executePSQLWithResultString but the output is not captured; the outcome
	 * is only in _lastExitVal.
	 */
	public void executePSQL(final boolean retry, final String psqlCommand,
			final String pgUser, final String pgPassword, final String dbName)
					throws IOException {
		final Map<String, String> envMap = addEnv(pgUser, pgPassword, dbName);

		final PostgresCommandExecutor psql = new PostgresCommandExecutor(this,
				envMap);
		if (_execDir != null) {
			psql.setExecDir(_execDir);
		}

		_lastExitVal = psql.execute(retry, _pgBinaryPath + File.separator
				+ PSQL_EXECUTABLE, "-A", "-t", "-c", "\"" + psqlCommand + "\"");
	}

	/**
	 * Builds the child environment. Example: password access, user "admin", password "x", dbName
	 * null gives PGHOST, PGUSER=admin, PGPASSWORD=x, PGPORT and PGDATABASE=template1. Under ident
	 * access with pgUser equal to the ident user only PGPORT and PGDATABASE are set, since su
	 * already runs as that user. A blank or whitespace-only password is left out. pgUser must be
	 * non-null, and pgPassword too whenever pgUser differs from the ident user.
	 */
	protected Map<String, String> addEnv(final String pgUser,
			final String pgPassword, final String dbName) {
		// Hashtable takes no null values, which is one reason a null dbName is replaced by
		// template1 rather than stored.
		final Map<String, String> envMap = new Hashtable<String, String>();
		if (_postgresAuthenticationViaPassword) {
			envMap.put(ENV_VAR_PGHOST, _pgHost);
		}
		if (!pgUser.equals(_sameIdentUser)) {
			envMap.put(ENV_VAR_PGUSER, pgUser);
			if (pgPassword.trim().length() > 0) {
				envMap.put(ENV_VAR_PGPASSWORD, pgPassword);
			}
		}
		envMap.put(ENV_VAR_PGPORT, _pgPort);
		if (dbName != null) {
			envMap.put(ENV_VAR_PGDATABASE, dbName);
		} else {
			envMap.put(ENV_VAR_PGDATABASE, DEFAULT_DATABASE);
		}
		return envMap;
	}

	/**
	 * Splits on every non-digit and parses the first piece: "42\n" gives ["42"] and 42. Empty
	 * output, or output starting with a non-digit such as "-1", leaves an empty first piece and
	 * Integer.parseInt throws NumberFormatException.
	 */
	private int convertDBStringToInt(final String dbString) {
		final String[] lines = dbString.split("[^0-9]");
		final int result = Integer.parseInt(lines[0]);
		return result;
	}

	// Doubles single quotes so the value can be used inside an SQL string literal
	private static String escapeLiteral(final String value) {
		if (value == null) {
			return null;
		}
		// Example: O'Brien becomes O''Brien, which stays a single literal between the surrounding
		// single quotes.
		return value.replace("'", "''");
	}

	public boolean doesDatabaseExist(final String dbName,
			final String pgUser, final String pgPassword) throws IOException {
		// A null name passes through escapeLiteral as null and string concatenation then inserts
		// the text "null".
		final String psqlCommand = "select count(*) from pg_catalog.pg_database where datname = '"
				+ escapeLiteral(dbName) + "';";
		final int result = executePSQLWithResultInt(true, psqlCommand, pgUser,
				pgPassword);
		final boolean dbExists = result > 0 ? true : false;
		System.out.println("Database " + dbName + " exists? " + dbExists);
		return dbExists;
	}

	private String getVersion(final String executable) throws IOException {
		// A missing executable yields a message rather than a version; postmasterVersionCompare
		// depends on the NOT_INSTALLED text in it.
		if (!exists(executable)) {
			return executable + " " + NOT_INSTALLED + " " + _pgBinaryPath;
		}
		final CommandExecutor psql = new CommandExecutor();
		if (_execDir != null) {
			psql.setExecDir(_execDir);
		}
		final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		psql.setStdout(stdout);
		_lastExitVal = psql.execute(_pgBinaryPath + File.separator + executable,
				"--version");
		if (_lastExitVal != 0) {
			throw new IOException("Cannot get version info for " + executable);
		}
		// For output "psql (PostgreSQL) 8.1.2" the tokens are psql, (PostgreSQL) and 8.1.2, and
		// trim removes the trailing newline.
		final String[] result = stdout.toString().split(" ");
		// The version is the third space-separated token of the output
		final String version = result[2].trim();
		System.out.println(executable + " version is " + version);
		return version;
	}

	public String getVersion() throws IOException {
		final String version = getVersion(PSQL_EXECUTABLE);
		return version;
	}

	/**
	 * Prefers a postmaster executable when one exists in the binary directory and otherwise asks
	 * postgres.
	 */
	public String getPostmasterVersion() throws IOException {
		String version = null;
		if (exists(CMD_POSTMASTER)) {
			version = getVersion(CMD_POSTMASTER);
		} else {
			version = getVersion(CMD_POSTGRES);
		}
		return version;
	}

	/**
	 * dbName is placed into the statement as written, so it must be a valid SQL identifier; the
	 * call retries, and a final non-zero exit prints the output and throws.
	 */
	public void dropDatabase(final String dbName, final String pgUser,
			final String pgPassword) throws IOException {
		final String message = "Error dropping database " + dbName;
		final String output = executePSQLWithResultString(true,
				"drop database " + dbName, pgUser, pgPassword);
		if (_lastExitVal != 0) {
			System.out.println(message);
			System.out.println(output);
			throw new IOException(message);
		} else {
			System.out.println("Deleted database " + dbName);
		}
	}

	/**
	 * Names come from Misc.toStringArray; empty entries and databases that do not exist are
	 * skipped, and the first failing drop throws and leaves the remaining names untouched.
	 */
	public void dropDatabases(final String dbNames, final String pgUser,
			final String pgPassword) throws IOException {
		final String[] databases = Misc.toStringArray(dbNames);
		for (int i = 0; i < databases.length; i++) {
			final String dbName = databases[i];
			if (!dbName.isEmpty()) {
				final boolean dbExists = doesDatabaseExist(dbName, pgUser,
						pgPassword);
				if (dbExists) {
					dropDatabase(dbName, pgUser, pgPassword);
				}
			}
		}
	}

	public int getExitValue() {
		return _lastExitVal;
	}

	public static enum PGVersionCompatibility {
		identical, // bundled PostgreSQL version is identical to the one on the
		// machine
		compatible, // on the machine we have the same major version, but a
		// different minor version and we can use that (e.g. 8.3.x to
		// 8.3.y)
		different, // on the machine we have a different major version
		notinstalled; // PostgreSQL is not installed on this machine at all
	}

	/**
	 * Compares the bundled version of PostgreSQL with the existing
	 * PostgreSQL-server
	 *
	 * @param newVersion
	 * @throws IOException
	 */
	public PGVersionCompatibility postmasterVersionCompare(String newVersion)
			throws IOException {
		// A null or blank argument is rejected before any process runs.
		if ((newVersion == null) || (newVersion.trim().length() == 0)) {
			throw new IOException(
					"Missing required argument for bundled postmaster version.");
		}

		final String currentVersion = getPostmasterVersion();

		if (currentVersion.contains(NOT_INSTALLED)) {
			return PGVersionCompatibility.notinstalled;
		}

		// Spaces and tabs are removed from the given version only; the installed version was
		// already trimmed by getVersion.
		newVersion = newVersion.replaceAll("[ \t]", "");

		System.out.println("Postmaster Versions: " + "New " + newVersion
				+ " - Current " + currentVersion);

		// Equality is on the whole string, so "8.3" against "8.3.0" is not identical and continues
		// to the component check, where it comes out compatible.
		if (newVersion.equals(currentVersion)) {
			return PGVersionCompatibility.identical;
		}

		// Only the first two version components are compared.
		// "8.3.12" and "8.3.1" are compatible; "8.3.12" and "9.1.3" are different
		final String[] newVersionArray = newVersion.split("\\.");
		final String[] currentVersionArray = currentVersion.split("\\.");

		// Each of the first two components must be a plain integer or NumberFormatException is
		// thrown; a one-component version whose first part matches the other side throws
		// ArrayIndexOutOfBoundsException at index 1.
		final int newVersionMajor1 = Integer.parseInt(newVersionArray[0]
				.trim());
		final int currentVersionMajor1 = Integer
				.parseInt(currentVersionArray[0].trim());

		if (newVersionMajor1 != currentVersionMajor1) {
			return PGVersionCompatibility.different;
		}

		final int newVersionMajor2 = Integer.parseInt(newVersionArray[1]
				.trim());
		final int currentVersionMajor2 = Integer
				.parseInt(currentVersionArray[1].trim());

		if (newVersionMajor2 != currentVersionMajor2) {
			return PGVersionCompatibility.different;
		}

		return PGVersionCompatibility.compatible;
	}

	/**
	 * Writes dumps of the specified databases into the directory specified by the path
	 *
	 * @param dbNamesString
	 * @param dumpDirectory
	 * @throws IOException
	 */
	public String dumpDatabasesToFiles(final String pgData,
			final String dbNamesString, final String pgUser,
			final String pgPassword, final String dumpDirectory,
			final int maxFileSizeMB, final String productName,
			final String productVersion) throws IOException {
		// Delegates with skipDumps false and no alternate pg_dump directory, so pg_dump comes from
		// the binary directory.
		return dumpDatabasesToFiles(false, pgData, dbNamesString, pgUser, pgPassword, dumpDirectory, maxFileSizeMB, productName, productVersion, null);
	}

	/**
	 * Writes dumps of the specified databases into the directory specified by the path
	 *
	 * @param dbNamesString
	 * @param dumpDirectory
	 * @throws IOException
	 */
	public String dumpDatabasesToFiles(final boolean skipDumps, final String pgData,
			final String dbNamesString, final String pgUser,
			final String pgPassword, final String dumpDirectory,
			final int maxFileSizeMB, final String productName,
			final String productVersion, final String dumpCommandPath) throws IOException {
		// The server must already be running; any failure of the status check, including a missing
		// pg_ctl, is attached as the cause of the IOException.
		boolean isRunning = false;
		Throwable runEx = null;
		try {
			isRunning = isPostgreSQLRunning(pgData, pgUser, pgPassword);
		} catch (final Throwable ex) {
			runEx = ex;
		}
		if (!isRunning) {
			final IOException ex = new IOException(
			"Couldn't create dumps due to PostgreSQL not startable.");
			if (runEx != null) {
				ex.initCause(runEx);
			}
			throw ex;
		}
		final String[] dbNames = Misc.toStringArray(dbNamesString);

		final File directory = new File(dumpDirectory);
		// The directory is prepared through Misc.ensureEmptyDirectory before any file is written,
		// and then handed to the ident user when one is set.
		Misc.ensureEmptyDirectory(directory, true);
		ensureOwnership(dumpDirectory);
		String allDBs = "";
		String comma = "";
		// With skipDumps no dump files are written, but the tablespace info and properties file
		// are still produced, with Databases recorded as "skipped".
		if (skipDumps) {
			allDBs = "skipped";
		} else {
			for (String dbName : dbNames) {
				dbName = dbName.trim();
				// allDBs collects the trimmed names as a comma list, e.g.
				// "fp_customer,bds_customer", for the Databases property.
				allDBs += comma + dbName;
				comma = ",";

				final Map<String, String> envMap = addEnv(pgUser, pgPassword,
						dbName);

				final CommandExecutor pgDump = new PostgresCommandExecutor(this,
						envMap);

				if (_execDir != null) {
					pgDump.setExecDir(_execDir);
				}
				// pg_dump is taken from dumpCommandPath only when pg_dump (plus .exe on Windows)
				// exists there; otherwise the binary directory is used.
				String usePgDumpFrom = _pgBinaryPath;
				if (dumpCommandPath != null) {
					File dumper = new File(dumpCommandPath, "pg_dump" + _exe);
					if (dumper.exists()) {
						usePgDumpFrom = dumpCommandPath;
					}
				}

				// Streaming mode: pg_dump writes to its standard output in a background thread,
				// and this thread reads that stream into chunk files of at most maxFileSizeMB
				// each.
				if (maxFileSizeMB > 0) {
					pgDump.setDoNotHandleStdoutInternally();

					final Thread dumper = startDump(pgDump, usePgDumpFrom);
					InputStream compressedDumpDataStream;
					int i = 0;
					// The process stream appears only after the thread has started pg_dump, so it
					// is polled every 100 ms; with i++ < 300 the loop sleeps at most 301 times,
					// about 30 s. If it never appears, the null stream makes writeDataInChunks
					// fail and that failure ends as an IOException below.
					do {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						compressedDumpDataStream = pgDump.getProcessStandardOutputStream();
					} while ((compressedDumpDataStream == null) && (i++ < 300));
					Throwable writeFailure = null;
					try {
						writeDataInChunks(dumpDirectory, dbName, maxFileSizeMB, compressedDumpDataStream);
					} catch (Throwable t) {
						t.printStackTrace();
						// Killing pg_dump after a write failure lets the join below return instead
						// of waiting on a process whose output is no longer read.
						pgDump.destroy();
						writeFailure = t;
					}
					try {
						// Joining first makes _lastExitVal hold pg_dump's exit code, set by the
						// dump thread, before the shared check below reads it.
						dumper.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (writeFailure != null) {
						throw new IOException("Error writing dump of database " + dbName, writeFailure);
					}
				} else {
					// Without a size limit pg_dump writes one file <db>.dump itself via -f; -Fc
					// selects the custom archive format, -v verbose output, and each -T excludes
					// tables matching the pattern, the same four patterns used in streaming mode.
					final File dumpFile = new File(dumpDirectory, dbName + ".dump");
					final String dumpPath = dumpFile.getCanonicalPath();

					_lastExitVal = pgDump.execute(usePgDumpFrom
							+ File.separator + "pg_dump", "-Fc", "-v", "-T", "rpuid_*.custom_codetree_*_*", "-T",
							"rpuid_*.custom_file_*_*", "-T", "rpuid_*.custom_rawdiscoveryprofile_*_*", "-T",
							"rpuid_*.custom_compressedrawdiscoveryprofile_*_*", "-f", dumpPath);
				}

				// Shared check for both modes; in streaming mode the value was written by the dump
				// thread, and an IOException there is recorded as -1.
				if (_lastExitVal != 0) {
					throw new IOException(
							"Error executing postgres dump process. Exit value: "
							+ _lastExitVal);
				}
			}
		}
		// Tablespace info is gathered and the properties file written only after every dump
		// succeeded; the returned value is the MD5 of that file's text.
		TablespaceInfo[] info = getDatabaseTablespaceInfo(pgUser, pgPassword);
		String md5 = writeValidDumpProps(allDBs, directory, productName,
				productVersion, info);
		return md5;
	}

	/**
	 * Runs chown only when an ident user is set and chown is available; a failure is printed and
	 * does not stop the caller.
	 */
	private void ensureOwnership(final String directory) {
		if ((_sameIdentUser.length() > 0) && Misc.commandExists("chown")) {
			try {
				final CommandExecutor ce = new CommandExecutor();
				ce.execute("chown", _sameIdentUser, directory);
			} catch (final IOException e) {
				System.out
				.println("Could not ensure ownership of directory: "
						+ directory + " for user: " + _sameIdentUser);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Lists each database whose default tablespace has a non-empty location, i.e. not the built-in
	 * ones. A psql row "db|space|/path" has its bars turned into commas and is split by
	 * Misc.toStringArray into database, tablespace name and location. The query runs once without
	 * retry.
	 */
	public TablespaceInfo[] getDatabaseTablespaceInfo(final String pgUser,
			final String pgPassword) throws IOException {
		final List<TablespaceInfo> tablespaceInfos = new ArrayList<TablespaceInfo>();
		TablespaceInfo info;

		final String psqlCommand = "select datname, spcname, spclocation from pg_catalog.pg_tablespace t join pg_catalog.pg_database d on (t.oid = d.dattablespace)  where spclocation <> '';";
		String result = executePSQLWithResultString(false, psqlCommand,
				pgUser, pgPassword);
		result = result.replace('|', ',');

		final BufferedReader r = new BufferedReader(
				new StringReader(result));
		String space;
		while ((space = r.readLine()) != null) {
			final String[] data = Misc.toStringArray(space);
			info = new TablespaceInfo(data[0], data[1], data[2]);
			tablespaceInfos.add(info);
			System.out.println("Found tablespace info for database " + data[0]
					+ ". Tablespace name: " + data[1] + ". Location: "
					+ data[2]);
		}

		return tablespaceInfos.toArray(new TablespaceInfo[tablespaceInfos
		                                                  .size()]);
	}

	/**
	 * pg_dump is started without -f, so the archive goes to the process's standard output, which
	 * the caller reads; an IOException from execute leaves _lastExitVal at -1.
	 */
	private Thread startDump(final CommandExecutor pgDump, final String usePgDumpFrom) {
		final Runnable dumper = new Runnable() {

			@Override
			public void run() {
				final String executable = "pg_dump";
				try {
					_lastExitVal = pgDump.execute(usePgDumpFrom
							+ File.separator + executable, "-Fc", "-T", "rpuid_*.custom_codetree_*_*", "-T",
							"rpuid_*.custom_file_*_*", "-T", "rpuid_*.custom_rawdiscoveryprofile_*_*", "-T",
							"rpuid_*.custom_compressedrawdiscoveryprofile_*_*");
				} catch (final IOException e) {
					_lastExitVal = -1;
					e.printStackTrace();
				}
			}
		};
		final Thread t = new Thread(dumper);
		t.start();
		return t;
	}

	/**
	 * Two-letter suffix counting from .aa: 0 gives ".aa", 1 gives ".ab", 27 gives 27/26 = 1 and
	 * 27%26 = 1, so ".bb". 97 is 'a'. The last usable number is 675, ".zz"; 676 gives a first
	 * letter index of 26 and throws.
	 */
	private String getSplitSuffix(final int number) throws IOException {
		final int first = number / 26;
		if (first > 25) {
			throw new IOException(
			"Sorry, run out of characters for for extension");
		}
		final int second = number % 26;
		final char firstChar = (char) (97 + first);
		final char secondChar = (char) (97 + second);
		return "." + String.valueOf(firstChar) + String.valueOf(secondChar);
	}

	/**
	 * Copies the stream into <db>.dump until it holds exactly maxFileSize bytes, then continues in
	 * <db>.dump.ab, .ac and so on; at the first rollover <db>.dump is renamed to <db>.dump.aa, so
	 * a dump that fits in one file keeps its plain name.
	 */
	private File[] writeDataInChunks(final String dumpDirectory,
			final String dbName, final int maxFileSizeMB,
			final InputStream compressedDumpDataStream) throws IOException {
		int fileCounter = 0;
		String outFileName = dbName + ".dump";
		File outFile = new File(dumpDirectory, outFileName);
		final List<File> outFiles = new ArrayList<File>();
		outFiles.add(outFile);

		final byte[] bytes = new byte[BUFFER_SIZE];
		int len = BUFFER_SIZE;
		// Only this first file opens in append mode; later chunk files are opened with append
		// false.
		FileOutputStream fos = new FileOutputStream(outFile, true);
		System.out.println("Writing dump to file " + outFile.toString());
		long bytesWritten = 0;
		int bytesToBeRead = BUFFER_SIZE;
		boolean finishFile = false;
		// The long multiplier keeps the byte count from overflowing int; 1 MB gives 1,048,576
		// bytes, which is 64 full reads of 16384.
		final long maxFileSize = maxFileSizeMB * 1024L * 1024;
		try {
			while ((len = compressedDumpDataStream.read(bytes, 0,
					bytesToBeRead)) >= 0) {
				fos.write(bytes, 0, len);
				bytesWritten += len;
				// Once the file is nearly full the read asks only for the remaining bytes. A short
				// read shrinks bytesToBeRead and skips the size check below, e.g. 1000 wanted, 600
				// read, next read asks for 400. When a read returns the whole remainder, the file
				// is closed and the next chunk opened.
				if (finishFile) {
					if (len < bytesToBeRead) {
						bytesToBeRead -= len;
						continue;
					} else {
						fos.flush();
						fos.close();
						// Renaming happens only at the first rollover; a leftover .aa file is
						// deleted first so the rename has a free target.
						if (fileCounter == 0) {
							final String suffix = getSplitSuffix(fileCounter);
							final File newFile = new File(dumpDirectory,
									outFileName + suffix);
							if (newFile.exists()) {
								newFile.delete();
							}
							outFile.renameTo(newFile);
							System.out.println("Moved " + outFileName + " to "
									+ newFile.toString());

							outFiles.remove(outFile);
							outFiles.add(newFile);
						}
						fileCounter++;
						// fileCounter is raised before the suffix is made, so the first new chunk
						// after .aa is .ab.
						final String suffix = getSplitSuffix(fileCounter);
						outFile = new File(dumpDirectory, outFileName + suffix);
						outFiles.add(outFile);
						System.out.println("Writing to file "
								+ outFile.toString());

						fos = new FileOutputStream(outFile, false);
						bytesWritten = 0;

						finishFile = false;
					}
				}
				// With a 1 MB limit, after the 64th full read bytesWritten is 1,048,576 and
				// bytesToBeRead becomes 0; a zero-length read returns 0, which is not less than 0,
				// so the next pass rotates to a new file.
				if ((bytesWritten + BUFFER_SIZE) > maxFileSize) {
					bytesToBeRead = (int) (maxFileSize - bytesWritten);
					finishFile = true;
				} else {
					bytesToBeRead = BUFFER_SIZE;
				}
			}
		} finally {
			if (fos != null) {
				fos.flush();
				fos.close();
			}
		}
		// A rollover at the very end of the stream leaves an empty last file, as does an empty
		// stream; it is deleted and removed from the returned list.
		if (bytesWritten == 0) {
			outFile.delete();
			outFiles.remove(outFile);
		}
		return outFiles.toArray(new File[outFiles.size()]);
	}

	/**
	 * Records dump date, database list, server version, product name and version, and two keys per
	 * tablespace entry, writes them to ValidDump.properties, and returns Misc.getMd5 of the same
	 * string that was written. Properties.store also writes a timestamp comment, so the hash
	 * changes on every run.
	 */
	private String writeValidDumpProps(final String allDBs, final File directory, final String productName, final String productVersion, final TablespaceInfo[] tablespaceInfo)
			throws IOException {
		final String dbVersion = getPostmasterVersion();
		final Properties props = new Properties();
		props.setProperty("DumpDate", new Date(System.currentTimeMillis())
		.toString());
		props.setProperty("Databases", allDBs);
		props.setProperty("DBVersion", dbVersion);
		props.setProperty("ProductName", productName);
		props.setProperty("ProductVersion", productVersion);
		for (final TablespaceInfo info : tablespaceInfo) {
			// Keys use the upper-cased database name, e.g. fp_customer gives
			// PROP_TABLESPACE_FP_CUSTOMER and PROP_TABLESPACE_LOCATION_FP_CUSTOMER.
			final String db = info.getDatabase().toUpperCase();
			String key = PROP_TABLESPACE_PREFIX + db;
			String value = info.getTablespaceName();
			props.setProperty(key, value);
			key = PROP_TABLESPACE_LOCATION_PREFIX + db;
			value = info.getTablespaceLocation();
			props.setProperty(key, value);
		}
		final File propsFile = new File(directory, VALID_DUMP_PROP_FILE);
		final StringWriter writer = new StringWriter();
		props.store(writer,
		"Auto-generated as part of successful customer database dump");
		final String content = writer.toString();
		Misc.writeStringToFile(propsFile, content);
		try {
			final String md5 = Misc.getMd5(content);
			return md5;
		} catch (final NoSuchAlgorithmException e) {
			throw new IOException("Could not create md5sum for dump file content.");
		}
	}

	/**
	 * Returns null when the directory or the properties file is missing; otherwise a line such as
	 * "Dump created <DumpDate> with PostgreSQL version 8.1.2", where a missing key shows as
	 * "null".
	 */
	public static String getDumpData(final String dumpPath)
			throws IOException {
		final File directory = new File(dumpPath);
		if (!directory.exists()) {
			System.out.println("Customer dump data path doesn't exist: "
					+ dumpPath);
			return null;
		}
		final File dumpProps = new File(directory, VALID_DUMP_PROP_FILE);
		if (!dumpProps.exists()) {
			System.out.println("No customer dump data info in " + dumpPath);
			return null;
		}
		final Properties props = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(dumpProps);
			props.load(fis);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (final IOException ex) {
					// Ignore this, we have already read the properties.
					System.out.println("Ignored exception " + ex
							+ " when closing " + dumpProps);
				}
			}
		}
		final StringBuffer b = new StringBuffer("Dump created ");
		b.append(props.getProperty("DumpDate"));
		b.append(" with PostgreSQL version ").append(
				props.getProperty("DBVersion"));
		final String s = b.toString();
		System.out.println("Customer dump data info: " + s + " found in " + dumpPath);
		return s;
	}

	/**
	 * Runs a whole SQL script with -f through the single-attempt execute, so there is no retry;
	 * the exit code is both returned and stored in _lastExitVal.
	 */
	public int executePSQLFromFile(final File file, final String pgUser,
			final String pgPassword, final String dbName) throws IOException {
		final Map<String, String> envMap = addEnv(pgUser, pgPassword, dbName);

		final CommandExecutor psql = new PostgresCommandExecutor(this,
				envMap);
		if (_execDir != null) {
			psql.setExecDir(_execDir);
		}

		final String[] command = new String[] {
				_pgBinaryPath + File.separator + PSQL_EXECUTABLE, "-A", "-t",
		"-f", file.getAbsolutePath() };

		_lastExitVal = psql.execute(command);

		return _lastExitVal;
	}

	/**
	 * Index 0 of the result holds the total and index i holds databaseNames[i-1]; a missing
	 * database or failed size query leaves 0. Sizes are truncated to whole MB, so 5,500,000 bytes
	 * counts as 5 MB.
	 */
	public Long[] getUsedDatabaseSpaceMB(final String[] databaseNames,
			final String pgUser, final String pgPassword) throws IOException {
		long usedSpace = 0;
		String message = "";
		final Long[] dbSizes = new Long[databaseNames.length + 1];
		int i = 1;
		for (final String dbName : databaseNames) {
			message += " " + dbName;
			dbSizes[i] = 0L;
			if (doesDatabaseExist(dbName, pgUser, pgPassword)) {
				final String usedSpaceString = executePSQLWithResultString(
						false, "select pg_database_size('" + escapeLiteral(dbName) + "');",
						pgUser, pgPassword);
				if (_lastExitVal == 0) {
					final long dbSpace = Long
					.parseLong(usedSpaceString.trim()) / (1024 * 1024);
					message += " (" + dbSpace + " MB)";
					usedSpace += dbSpace;
					dbSizes[i] = dbSpace;
				} else {
					System.out
					.println("Executing pg_database_size returned with error "
							+ _lastExitVal);
				}
			} else {
				message += " (doesn't exist)";
			}
			i++;
		}
		dbSizes[0] = usedSpace;
		message += " Total: " + usedSpace + " MB";
		System.out.println(message);
		return dbSizes;
	}

	/**
	 * total selects pg_total_relation_size, which includes indexes and TOAST data, instead of
	 * pg_relation_size. Returns 0 when the database is missing; tables that do not exist or fail
	 * are skipped, and the size query runs inside the target database.
	 */
	public long getRelationSizeMB(final String databaseName, final String[] tableNames, final boolean total,
			final String pgUser, final String pgPassword) throws IOException {
		long usedSpace = 0;
		final StringBuilder message = new StringBuilder();
		message.append(databaseName);
		if (!doesDatabaseExist(databaseName, pgUser, pgPassword)) {
			message.append(" does not exist - Cannot retrieve relation sizes.");
			System.out.println(message);
			return usedSpace;
		}
		message.append("\n");
		String function = "pg_relation_size";
		if (total) {
			function = "pg_total_relation_size";
		}
		for (final String tableName : tableNames) {
			message.append(tableName);
			if (doesTableExist(databaseName, tableName, pgUser, pgPassword)) {
				message.append(": ");
				final String usedSpaceString = executePSQLWithResultString(false,
						"select " + function + "('" + escapeLiteral(tableName) + "');", pgUser, pgPassword, databaseName);
				if (_lastExitVal == 0) {
					final long relSpace = Long
					.parseLong(usedSpaceString.trim()) / (1024 * 1024);
					message.append(" (").append(relSpace).append(" MB) \n");
					usedSpace += relSpace;
				} else {
					System.out.println("Executing " + function + " for relation "
							+ tableName + " returned with error "
							+ _lastExitVal);
				}
			} else {
				message.append(" does not exist - Ignored.\n");
			}
		}
		message.append("Total: ").append(usedSpace).append(" MB");
		System.out.println(message);
		return usedSpace;
	}

	public boolean doesTableExist(final String databaseName, final String tableName,
			final String pgUser, final String pgPassword) throws IOException {
		// A qualified name is split at dots and only the first two parts are used: "audit.log"
		// gives schema audit and table log, while an unqualified name is looked up in public.
		String schema = "public";
		String table = tableName;
		if (tableName.contains(".")) {
			final String[] nameParts = tableName.split("\\.");
			schema = nameParts[0];
			table = nameParts[1];
		}
		final String psqlCommand = "select count(*) from pg_catalog.pg_tables where tablename = '"
			+ escapeLiteral(table) + "' and schemaname = '" + escapeLiteral(schema) + "';";
		final int result = executePSQLWithResultInt(true, psqlCommand, pgUser,
				pgPassword, databaseName);
		final boolean tableExists = (result > 0) ? true : false;
		System.out.println("Table " + tableName + " exists in database "
				+ databaseName + "? " + tableExists);
		return tableExists;
	}

	/**
	 * pg_ctl status reads the data directory from PGDATA, and exit 0 counts as running; the
	 * command goes through PostgresCommandExecutor, so under ident access it runs through su. A
	 * missing pg_ctl throws instead of returning false.
	 */
	public boolean isPostgreSQLRunning(final String pgData, final String pgUser,
			final String pgPassword) throws IOException {
		String pgCtl = _pgBinaryPath + File.separator + PG_CTL;
		if (Misc.isWindows()) {
			pgCtl += WIN_EXE_EXTENSION;
		}
		final File f = new File(pgCtl);
		if (!f.exists()) {
			final String message = "Couldn't find " + pgCtl + " to check status of PostgreSQL";
			System.out.println(message);
			throw new IOException(message);
		}
		final Map<String, String> envMap = addEnv(pgUser, pgPassword, null);
		envMap.put("PGDATA", pgData);
		final PostgresCommandExecutor ce = new PostgresCommandExecutor(this, envMap);
		final int exitVal = ce.execute(new String[] {pgCtl, "status"});
		final boolean isRunning = exitVal == 0;
		return isRunning;
	}

	/**
	 * Each attempt returns at once if the server is up, throws if the port is taken, runs the
	 * service start command (net start on Windows, the init.d script elsewhere) and throws on its
	 * non-zero exit, then polls the status. The service command uses a plain CommandExecutor, not
	 * the su wrapper.
	 */
	public boolean startPostgreSQL(final String pgData, final String serviceName,
			final String pgUser, final String pgPassword) throws IOException {

		for ( int attempt = 0; attempt < MAX_POSTGRES_START_ATTEMPTS; attempt++ ) {

			if (isPostgreSQLRunning(pgData, pgUser, pgPassword)) {
				return true;
			}
			final PortChecker.PortStatus portStatus = PortChecker.checkPort(_pgPort);
			if (portStatus != PortChecker.PortStatus.free) {
				throw new IOException("Cannot start postgres - port is not available");
			}
			String[] command = null;
			if (Misc.isWindows()) {
				command = new String[] {"net", "start", serviceName};
			} else {
				command = new String[] {"/etc/init.d/" + serviceName, "start"};
			}
			final Map<String, String> envMap = addEnv(pgUser, pgPassword, null);
			final CommandExecutor ce = new CommandExecutor(envMap);
			final int exitVal = ce.execute(command);
			if (exitVal != 0) {
				throw new IOException("Couldn't start PostgreSQL. Exit value is " + exitVal);
			}

			for (int i = 0; i <= CHECK_POSTGRES_STARTED_ITERATIONS; i++) {
				try {
					Thread.sleep(CHECK_POSTGRES_STARTED_SLEEP_TIME_MS);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
				if (isPostgreSQLRunning(pgData, pgUser, pgPassword)) {
					return true;
				}
			}

		} // for attempts
		// If we are here, PostgreSQL could not be started
		throw new IOException("PostgreSQL couldn't start successfully.");
	}

	public boolean stopPostgreSQL(final String pgData, final String serviceName,
			final String pgUser, final String pgPassword) throws IOException {


		for ( int attempt = 0; attempt < MAX_POSTGRES_STOP_ATTEMPTS; attempt++ ) {
			// Each attempt returns at once if the server is down; otherwise it runs the service
			// stop command, where the init.d script must exist, and polls until stopped.
			if (!isPostgreSQLRunning(pgData, pgUser, pgPassword)) {
				return true;
			}
			String[] command = null;
			if (Misc.isWindows()) {
				command = new String[] {"net", "stop", serviceName};
			} else {
				final String service = "/etc/init.d/" + serviceName;
				final File f = new File(service);
				if (!f.exists()) {
					throw new IOException("Service " + service + " doesn't exist.");
				}
				command = new String[] {service, "stop"};
			}

			final Map<String, String> envMap = addEnv(pgUser, pgPassword, null);
			final CommandExecutor ce = new CommandExecutor(envMap);
			final int exitVal = ce.execute(command);
			if (exitVal != 0) {
				throw new IOException("Couldn't stop PostgreSQL. Exit value is " + exitVal);
			}

			for (int i = 0; i <= CHECK_POSTGRES_STOPPED_ITERATIONS; i++) {
				try {
					Thread.sleep(CHECK_POSTGRES_STOPPED_SLEEP_TIME_MS);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}

				// We check that the process is no longer running AND that the Port is free
				if (!isPostgreSQLRunning(pgData, pgUser, pgPassword)) {
					// Stopped is only accepted once the port is free as well; a still-bound port
					// throws rather than starting another attempt.
					final PortChecker.PortStatus portStatus = PortChecker.checkPort(_pgPort);
					if (portStatus != PortChecker.PortStatus.free) {
						throw new IOException("Despite postgres being stopped - port " + _pgPort + " is not available");
					}
					return true;
				}
			}

		} // for attempts
		// If we are here, PostgreSQL could not be stopped
		throw new IOException("PostgreSQL couldn't be stopped successfully.");
	}


	public static void ensurePostgreSQLServiceIsRemoved(final String serviceName)
			throws IOException {
		if (isPostgreSQLServiceRegisteredWin(serviceName)) {
			unregisterPostgreSQLServiceWin(serviceName);
		}
	}

	public static boolean isPostgreSQLServiceRegisteredWin(
			final String serviceName) throws IOException {
		final CommandExecutor ce = new CommandExecutor();
		// Any non-zero exit of sc.exe query is taken to mean the service is not registered.
		final int exitVal = ce.execute("sc.exe", "query", serviceName);
		if (exitVal != 0) {
			System.out.println("Service " + serviceName
					+ " cannot be queried with sc. Assuming not registered.");
			return false;
		}
		return true;
	}

	/**
	 * Any existing service of that name is removed first, then pg_ctl register creates it with -w;
	 * the printed failure line masks the password, and the display name is set afterwards.
	 */
	public static void registerPostgreSQLServiceWin(final String pgBinaryPath,
			final String serviceName, final String displayName, final String user,
			final String password, final String pgData) throws IOException {
		ensurePostgreSQLServiceIsRemoved(serviceName);
		final CommandExecutor ce = new CommandExecutor();
		String executable = PG_CTL;
		executable += WIN_EXE_EXTENSION;
		final int exitVal = ce.execute(pgBinaryPath + File.separator
				+ executable, "register", "-N", serviceName, "-U", user, "-P",
				password, "-D", pgData, "-w");
		if (exitVal != 0) {
			System.out.println("Failed to execute: " + pgBinaryPath
					+ File.separator + executable + " register -N " + serviceName
					+ " -U " + user + " -P ****** -D " + pgData
					+ " -w");

			throw new IOException("Cannot register service " + serviceName
					+ ". Exit value: " + exitVal);
		}
		updateDisplayNameWin(serviceName, displayName);
	}

	public static void updateDisplayNameWin(final String serviceName, final String displayName)
	throws IOException {
		final CommandExecutor ce = new CommandExecutor();
		// A failure here only prints a warning, so registration still counts as successful.
		final int exitVal = ce.execute("sc.exe", "config", serviceName, "DisplayName=", displayName);
		if (exitVal != 0) {
			System.out.println("Warn: Cannot update DisplayName with sc.exe for service " + serviceName);
		}
	}

	public static void unregisterPostgreSQLServiceWin(final String serviceName)
			throws IOException {
		final CommandExecutor ce = new CommandExecutor();
		final int exitVal = ce.execute("sc.exe", "delete", serviceName);
		if (exitVal != 0) {
			throw new IOException("Cannot unregister service " + serviceName);
		}
	}

	/**
	 * The installer file is deleted after msiexec returns, whatever its exit code, but not if
	 * execute throws; any exception is printed and the default 1 is returned.
	 */
	public int uninstallMSIPostgreSQLWin(final String msiExec, final String msiUninstallerFlag) {
		final CommandExecutor ce = new CommandExecutor();
		int exitVal = 1;
		try {
			exitVal = ce.execute("msiexec", "/x", msiExec, msiUninstallerFlag);
			Misc.deleteFile(msiExec);
		} catch (final Throwable e) {
			e.printStackTrace();
		}
		return exitVal;
	}

	public int uninstallEXEPostgreSQLWin(final String uninstallExe, final String... options) {
		// Builds the argument vector as the uninstaller path followed by the options in order.
		final String[] args = new String[1 + options.length];
		args[0] = uninstallExe;
		for (int i = 0; i < options.length; i++) {
			args[1 + i] = options[i];
		}
		final CommandExecutor ce = new CommandExecutor();
		int exitVal = 1;
		try {
			exitVal = ce.execute(args);
			Misc.deleteFile(uninstallExe);
		} catch (final Throwable e) {
			e.printStackTrace();
		}
		return exitVal;
	}

	/**
	 * Steps: start the server and drop the databases, stop the server, run the Windows
	 * uninstaller, delete the data directory when customer databases are dropped, and delete the
	 * base directory. A failing step adds a line to the returned message and the rest still run,
	 * so an empty result means every step succeeded. The MSI path needs at least one option, since
	 * it reads winPgUninstallerOptions[0].
	 */
	public String uninstallPostgreSQL(final String pgData, final String serviceName,
			final String databasesToDrop, final String pgUser,
			final String pgPassword, final String winPgUninstaller,
			final String... winPgUninstallerOptions) throws IOException {
		boolean isRunning = false;
		String uninstallMessage = "";
		final File pgDataDir = new File(pgData);
		if (pgDataDir.exists()) {
			try {
				System.out.println("Starting Postgres...");
				isRunning = startPostgreSQL(pgData, serviceName, pgUser, pgPassword);
				if (isRunning) {
					System.out.println("Dropping databases... "
							+ databasesToDrop);
					dropDatabases(databasesToDrop, pgUser, pgPassword);
				}
			} catch (final Throwable ex) {
				final String message = "Couldn't drop databases "
					+ databasesToDrop + ".";
				uninstallMessage = reportUninstallError(uninstallMessage, ex, message);
			}

			try {
				System.out.println("Stopping Postgres...");
				stopPostgreSQL(pgData, serviceName, pgUser, pgPassword);
			} catch (final Throwable ex) {
				final String message = "Couldn't stop Postgres.";
				uninstallMessage = reportUninstallError(uninstallMessage, ex, message);
			}
		} else {
			System.out.println("Data directory " + pgData + " doesn't exist. No need to drop databases. Skipped.");
		}

		if (Misc.isWindows()) {
			int exitVal = 0;
			if (winPgUninstaller.endsWith(".msi")) {
				System.out.println("Invoking PostgreSQL MSI uninstaller...");
				exitVal = uninstallMSIPostgreSQLWin(winPgUninstaller, winPgUninstallerOptions[0]);
			} else {
				System.out.println("Invoking PostgreSQL uninstaller...");
				exitVal = uninstallEXEPostgreSQLWin(winPgUninstaller, winPgUninstallerOptions);
			}
			if (exitVal != 0) {
				final String message = "Couldn't uninstall PostgreSQL via uninstaller "
					+ winPgUninstaller + ".";
				uninstallMessage = reportUninstallError(uninstallMessage, null, message);
			}
		}

		// The data directory is only deleted when customer databases are dropped
		if (databasesToDrop.contains("customer")) {
			boolean directoryDeleted = false;
			final String dirDeletedMessage = "Couldn't delete data directory " + pgData + ".";
			try {
				System.out.println("Going to delete PGDATA directory " + pgData);
				directoryDeleted = Misc.deleteDirectory(pgData, false, false);
			} catch (final Throwable ex) {
				uninstallMessage = reportUninstallError(uninstallMessage, ex, dirDeletedMessage);
			}
			if (!directoryDeleted) {
				uninstallMessage = reportUninstallError(uninstallMessage, null, dirDeletedMessage);
			}
		}

		boolean directoryDeleted = false;
		// The base directory is the parent of the binary directory, e.g. /opt/pg/bin gives
		// /opt/pg.
		final File postgreSQLBaseDir = (new File(_pgBinaryPath)).getParentFile();
		final String dirDeletedMessage = "Couldn't delete PostgreSQL base directory " + postgreSQLBaseDir + ".";
		try {
			System.out.println("Going to delete PostgreSQL base directory " + postgreSQLBaseDir);
			directoryDeleted = Misc.deleteDirectory(postgreSQLBaseDir, false, false);
		} catch (final Throwable ex) {
			uninstallMessage = reportUninstallError(uninstallMessage, ex, dirDeletedMessage);
		}
		if (!directoryDeleted) {
			uninstallMessage = reportUninstallError(uninstallMessage, null, dirDeletedMessage);
		}

		return uninstallMessage;
	}

	/**
	 * Prints the stack trace when there is one and returns the message with this line appended
	 * after a newline.
	 */
	private String reportUninstallError(String uninstallMessage, final Throwable ex, final String message) {
		if (ex != null) {
			ex.printStackTrace();
		}
		uninstallMessage += "\n" + message;
		System.out.println(message + " Continuing...");
		return uninstallMessage;
	}

	/**
	 * Creates the optional tablespace first, then the database, grants all rights to the
	 * configured database user while connected to templateDb, and finally drops plpgsql from the
	 * new database. Failures are printed and the method returns; the outcome is left in
	 * _lastExitVal.
	 */
	protected void createDatabase(final String dbName, final String tablespaceName, final String tableSpaceLocation,
			final String pgUser, final String pgPassword, final String templateDb) throws IOException {
		String sql = "create database " + dbName;
		if (tablespaceName != null) {
			sql += " tablespace " + tablespaceName;
			ensureTablespaceExists(tablespaceName, tableSpaceLocation, pgUser, pgPassword);
		}
		// Without a tablespace this reads whatever code the caller's previous call left;
		// dropAndCreateDatabase relies on its own check before this point.
		if (_lastExitVal != 0) {
			System.out.println("Error creating tablespace " + tablespaceName
					+ " at location " + tableSpaceLocation + " for database " + dbName);
			return;
		}
		String output = executePSQLWithResultString(true, sql, pgUser,
				pgPassword);
		if (_lastExitVal != 0) {
			System.out.println("Error creating database " + dbName);
			System.out.println(output);
			return;
		}
		final String bdsDatabaseUser = getBdsDatabaseUser();
		CommandExecutor.suppressNextLog();
		output = executePSQLWithResultString(true,
				"grant all on database " + dbName + " to " + bdsDatabaseUser, pgUser, pgPassword, templateDb);
		if (_lastExitVal != 0) {
			System.out.println("Unable to grant specified database user the rights to " + dbName);
			System.out.println(output);
			return;
		}
		System.out.println("Created database " + dbName);
		dropLang(PLPGSQL, pgUser, pgPassword, dbName);
	}

	/**
	 * Resolves $PROP_BDS_DB_USER_ENC$ and passes the result through Misc.getText; the default name
	 * is kept when there is no resolver or either step gives null or empty.
	 */
	protected String getBdsDatabaseUser() {
		String bdsDatabaseUser = BLACKDUCK_DB_DEFAULT_USER;
		ConfigProperties.VariableResolver resolver = CommandExecutor.getVariableResolver();
		if (resolver != null) {
			String newBdsUser = resolver.substituteVariable("$PROP_BDS_DB_USER_ENC$");
			if ((newBdsUser != null) && (!newBdsUser.isEmpty())) {
				newBdsUser = Misc.getText(newBdsUser);
				if ((newBdsUser != null) && (!newBdsUser.isEmpty())) {
					bdsDatabaseUser = newBdsUser;
				}
			}
		}
		return bdsDatabaseUser;
	}

	/**
	 * Same lookup as getBdsDatabaseUser, using $PROP_BDS_DB_PASSWORD$ with the default password
	 * constant as fallback.
	 */
	protected String getBdsDatabasePassword() {
		String bdsDatabasePassword = BLACKDUCK_DB_PASSWORD;
		ConfigProperties.VariableResolver resolver = CommandExecutor.getVariableResolver();
		if (resolver != null) {
			String newBdsPassword = resolver.substituteVariable("$PROP_BDS_DB_PASSWORD$");
			if ((newBdsPassword != null) && (!newBdsPassword.isEmpty())) {
				newBdsPassword = Misc.getText(newBdsPassword);
				if ((newBdsPassword != null) && (!newBdsPassword.isEmpty())) {
					bdsDatabasePassword = newBdsPassword;
				}
			}
		}
		return bdsDatabasePassword;
	}

	/**
	 * Whether the language exists is checked in template1, while droplang runs against dbName
	 * through the retrying executor; a failed check returns with _lastExitVal non-zero.
	 */
	private void dropLang(final String language, final String pgUser, final String pgPassword, final String dbName) throws IOException {
		final int plpgsqlInstalled = executePSQLWithResultInt(true,
			"select count(*) from pg_catalog.pg_language where lanname='" + escapeLiteral(language) + "';", pgUser, pgPassword, TEMPLATE1);
		if (_lastExitVal != 0) {
			System.out.println("Couldn't check whether " + language
				+ " is installed!");
			return;
		}
		if (plpgsqlInstalled == 0) {
			// plpgsql is NOT installed so no drop is required
			return;
		}
		final Map<String, String> envMap = addEnv(pgUser, pgPassword, dbName);
		final PostgresCommandExecutor ce = new PostgresCommandExecutor(this,
				envMap);
		_lastExitVal = ce.execute(true, _pgBinaryPath + File.separator + "droplang",
				language);
	}

	/**
	 * Returns quietly when the tablespace already has the same location; sets _lastExitVal to -1
	 * when it exists elsewhere, when the directory cannot be made, or when the directory is not
	 * empty. Locations are compared in canonical form, so /data/./ts matches /data/ts. Results are
	 * reported through _lastExitVal, not exceptions.
	 */
	protected void ensureTablespaceExists(final String name, final String location, final String pgUser, final String pgPassword) throws IOException {
		String psqlCommand = "select spclocation from pg_catalog.pg_tablespace t"
				+ " where spcname = '" + escapeLiteral(name) + "';";
		String output = executePSQLWithResultString(false, psqlCommand, pgUser, pgPassword);
		if (_lastExitVal != 0) {
			System.out.println("Unable to check existence of tablespace "
					+ name);
			System.out.println(output);
			return;
		}
		output = output.trim();
		if (!output.isEmpty()) {
			// Tablespace exists, checking correspondence of location
			final File existing = (new File(output)).getCanonicalFile();
			final File newLocation = (new File(location)).getCanonicalFile();
			if (existing.equals(newLocation)) {
				System.out.println("Tablespace " + name
						+ " already existed with location " + existing);
				return;
			}
			System.out.println("Tablespace " + name
					+ " already exists with location " + existing
					+ ". Cannot be created with " + newLocation);
			_lastExitVal = -1;
			return;
		}
		final File dir = new File(location);
		if (!dir.exists()) {
			dir.mkdirs();
			if (!dir.exists()) {
				System.out.println("Cannot create tablespace " + name
						+ " because the creation of directory " + location
						+ " failed!");
				_lastExitVal = -1;
				return;
			}
		} else {
			// The location must be a directory here; list() on a plain file returns null.
			if (dir.list().length > 0) {
				System.out.println("Cannot create tablespace " + name
						+ " because the directory " + location + " is not empty!");
				_lastExitVal = -1;
				return;
			}
		}
		// The new directory is handed to the ident user before create tablespace runs.
		ensureOwnership(location);
		psqlCommand = "create tablespace " + name + " location '" + escapeLiteral(location)
				+ "';";
		output = executePSQLWithResultString(false, psqlCommand, pgUser,
				pgPassword).trim();
		if (_lastExitVal != 0) {
			System.out.println("Unable to create tablespace " + name
					+ " at location " + location);
			System.out.println(output);
			return;
		}
	}

	protected void dropAndCreateDatabase(final String dbName, final String tablespaceName,
			final String tablespaceLocation, final String pgUser, final String pgPassword,
			final String templateDb) throws IOException {
		// dropDatabases throws on a failed drop, and the exit check catches a non-zero code from
		// its last psql call, such as a failed existence query.
		dropDatabases(dbName, pgUser, pgPassword);
		if (_lastExitVal != 0) {
			return;
		}
		createDatabase(dbName, tablespaceName, tablespaceLocation, pgUser, pgPassword, templateDb);
	}

	/**
	 * Runs the Postgres tools with the binary directory added to PATH and BASH_ENV cleared, so a
	 * non-interactive bash started by su reads no startup file; the PATH value from
	 * Misc.insertIntoPath is kept for the ident command line.
	 */
	protected static class PostgresCommandExecutor extends CommandExecutor {
		private static final int NO_OF_RETRIES = 3;
		private String _pgPath = null;

		private static Map<String, String> unsetBashEnvMap = new Hashtable<String, String>(1);
		static {
			unsetBashEnvMap.put("BASH_ENV","");
		}

		public PostgresCommandExecutor(final PSQL psql) {
			super(unsetBashEnvMap);
			_pgPath = Misc.insertIntoPath(getEnvMap(), psql._pgBinaryPath);
		}

		public PostgresCommandExecutor(final PSQL psql, Map<String, String> envMap) {
			super(envMap);
			// envMap is switched to the executor's own map so that BASH_ENV is added to the map
			// the executor actually uses.
			envMap = getEnvMap();
			envMap.putAll(unsetBashEnvMap);
			_pgPath = Misc.insertIntoPath(getEnvMap(), psql._pgBinaryPath);
		}

		/**
		 * Executes a command with the given arguments and passes the given
		 * input provider to the process via its standard in.
		 * @param ip The input provider for the program
		 * @param args The command plus arguments
		 * @throws IOException
		 */
		@Override
		public int execute(final CommandExecutorInputProvider ip, final String... args) throws IOException {
			// The input-provider path gets the same su wrapping but no retry.
			String[] command = createCommand(args);
			return super.execute(ip, command);
		}

		/**
		 * Executes the given command with its args without retrying.
		 *
		 * @param args
		 * @throws IOException
		 */
		@Override
		public int execute(final String... args) throws IOException {
			return execute(false, args);
		}

		/**
		 * With retry a failing command runs up to four times, sleeping 2 s, 4 s and 6 s between
		 * tries. An IOException counts as failure; after the last try it is rethrown, otherwise
		 * the exit code is returned. An interrupt during a sleep ends the loop and returns the
		 * last code. Without retry an exception is rethrown at once.
		 */
		public int execute(final boolean retry, final String... args) throws IOException {
			String[] command = createCommand(args);

			int retVal = 0;
			int counter = 0;

			while (true) {
				// Reset to 1 so that an exception from execute counts as a failed run.
				retVal = 1;
				IOException exception = null;
				try {
					retVal = super.execute(command);
				} catch (final IOException ex) {
					exception = ex;
				}
				if ((retVal != 0) && retry) {
					if (counter++ < NO_OF_RETRIES) {
						try {
							Thread.sleep(counter * 2000);
							System.out.println("Retrying previous command...");
						} catch (final InterruptedException e) {
							break;
						}
					} else {
						if (exception != null) {
							throw exception;
						}
						break;
					}
				} else {
					if (exception != null) {
						throw exception;
					}
					break;
				}
			}
			return retVal;
		}

		/**
		 * Password access passes the arguments through unchanged. Under ident access [".../psql",
		 * "-A", "-t", "-c", "\"select 1\""] becomes su -s <shell> <user> -c "PGHOST= PATH=<pgPath>
		 * .../psql -A -t -c \"select 1\"".
		 */
		private String[] createCommand(final String... args) {
			String[] command = args;
			if (!_postgresAuthenticationViaPassword) {
				// Under ident authentication the command runs via su as the ident user,
				// with PGHOST cleared and PATH pointing to the PostgreSQL binaries
				final ArrayList<String> suCommand = new ArrayList<String>(
						Arrays.asList(_suPrefix));
				String theCommand = "PGHOST= PATH=" + _pgPath + " ";
				String space = "";
				// Arguments are joined with single spaces and no quoting, so an argument
				// containing spaces must carry its own quotes, as the psql statements do.
				for (final String s : command) {
					theCommand += space + s;
					space = " ";
				}

				suCommand.add(theCommand);
				command = suCommand.toArray(new String[suCommand.size()]);
			}
			return command;
		}

		/**
		 * Sets the PostgreSQL path used for PATH in the executed command
		 *
		 * @param pgPath
		 *
		 */
		protected void setPgPath(final String pgPath) {
			_pgPath = pgPath;
		}

	}

}
