/*
 * Runs one named installer action per invocation. install and uninstall record the mode and the
 * shared progress handle, then executeAction reads the action name, picks a handler and, on every
 * path, closes the debug log and clears the action and argument variables. Handlers read their
 * inputs by substituting the $ARGn$ placeholders. They publish results through the variable names
 * held in $OUT1$ to $OUT4$, so the caller sets those names before the action runs. Failures are
 * reported to the installer's error service and abort the run unless the abort flag reads as
 * false. Static state lives for the whole JVM: the progress handle, cached variable sets,
 * published variable names and the log-append flag.
 */
package com.garnorio.installation;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.ProgressAccess;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.script.ScriptException;

import org.xml.sax.SAXException;

/**
 * One instance serves an install or an uninstall call. The _install field records the mode, and
 * executeAction, openDebugLog and the deletion handlers read it.
 */
public class CustomActionEntry extends CustomCodeAction {
	// OS specific definitions.
	private static final String STANDARD_SHELL = "/bin/bash";

	/**
	 * Resolved with substitute and passed as the directory argument of the Memory constructor in
	 * getTomcatMXinMB and adjustPostgreSQLConfiguration.
	 */
	private final static String INSTALLER_TEMP_DIR = "$INSTALLER_TEMP_DIR$";

	/**
	 * Holds the action name. executeAction lowercases it and, during uninstall, requires a leading
	 * '-' and strips it. resetAction clears it after each run, using the name with its dollar
	 * signs removed.
	 */
	final static String CUSTOM_ACTION = "$BDS-ACTION$";

	// All Arguments (MUST BE IN SERIAL ORDER WITHOUT HOLES!)
	final static String ARG1 = "$ARG1$";

	/**
	 * Each handler gives the argument placeholders its own meaning. For example, ARG2 is a
	 * database list in dropDatabases but a destination directory in unZip, so check the handler
	 * before reusing an argument slot.
	 */
	final static String ARG2 = "$ARG2$";

	final static String ARG3 = "$ARG3$";

	final static String ARG4 = "$ARG4$";

	final static String ARG5 = "$ARG5$";

	final static String ARG6 = "$ARG6$";

	final static String ARG7 = "$ARG7$";

	final static String ARG8 = "$ARG8$";

	final static String ARG9 = "$ARG9$";

	final static String ARG10 = "$ARG10$";

	final static String ARG11 = "$ARG11$";

	final static String ARG12 = "$ARG12$";

	final static String ARG13 = "$ARG13$";

	final static String ARG14 = "$ARG14$";

	final static String ARG15 = "$ARG15$";

	/**
	 * Must equal the number of ARGn constants. resetAction clears ARG1 to ARG15 by this count, and
	 * loadPostgreSQL fills an array of exactly this size and checks that every slot was assigned.
	 */
	final static int MAX_NO_OF_ARGS = 15;

	// Is Installation aborted or just warning
	final static String SET_ABORT_MESSAGE = "$SET_ABORT_MESSAGE$";

	/**
	 * When this resolves to empty text, the status messages fall back to 'Executing action '
	 * followed by the raw action name.
	 */
	final static String INSTALLER_STATUS_MESSAGE = "$INSTALLER_STATUS_MESSAGE$";

	// Enable/disable debugging log
	final static String DEBUG_ENABLED = "$BDSCA_DEBUG_ENABLED$";

	// All outputs (MUST BE IN SERIAL ORDER!)
	final static String OUT1 = "$OUT1$";

	/**
	 * The OUT placeholders hold the names of the variables to write, not values. setVariable
	 * substitutes them first and skips the write when the name resolves to empty, so an unset OUT
	 * variable silently discards that output.
	 */
	final static String OUT2 = "$OUT2$";

	final static String OUT3 = "$OUT3$";

	final static String OUT4 = "$OUT4$";

	/**
	 * Abort message for installer
	 **/
	final static String ABORT_MESSAGE = "ABORT_MESSAGE";

	/**
	 * Passed to Misc.contains together with a file name by isEval and getPatchTag; the leading
	 * space is part of the pattern. getPatchTag tests this before EXPORT_IP_PATTERN, so a name
	 * matching both gets the eval tag.
	 */
	static final String EVAL_PATTERN = " eval";

	static final String EXPORT_IP_PATTERN = "export";

	/**
	 * Values written to OUT1 by getPatchTag; DEV_TAG is the fallback when neither pattern matches.
	 */
	static final String EVAL_TAG = "eval";

	static final String DEV_TAG = "dev";

	static final String EXPORT_IP_TAG = "export";

	/**
	 * Separator used when splitting list arguments with String.split and when joining the
	 * per-database sizes in currentlyUsedDatabaseSpaceCSVPerDB.
	 */
	final static String COMMA = ",";

	// Old default location of the ID file
	private static final String OLD_DEFAULT_LINUX_INSTALL_DIR = "/opt/blackduck";

	/**
	 * File name that isClientCompatible reads, first in the given location and then, outside
	 * Windows, in the old default directory.
	 */
	private static final String ID_TXT = "id.txt";

	/**
	 * Used when $GV_STR_BDS_CA_LOG$ resolves to blank. openDebugLog appends '.log' to any name
	 * that lacks it.
	 */
	private static final String DEFAULT_IA_BDS_CA_LOG = "IA_BDS_CA.log";

	final static String LOG_FILE_NAME = "$GV_STR_BDS_CA_LOG$";

	/**
	 * Static, so it survives between action invocations. Once it is set, openDebugLog stops
	 * writing the 'Starting new installation.' header. An uninstall sets it before that check, so
	 * uninstall runs never write the header.
	 */
	static boolean _appendToLog = false;

	/**
	 * Set by install or uninstall before executeAction runs. It decides which action prefix is
	 * accepted and is passed as the last flag to Misc.deleteDirectory (true only during
	 * uninstall).
	 */
	private boolean _install = true;

	/**
	 * Static handle to the proxy from the most recent install or uninstall call. The static
	 * setProgress helpers at the end use it and do nothing while it is null.
	 */
	private static ProgressAccess _progressAccess;

	private static ProgressAccess getProgressAccess() {
		if (_progressAccess != null) {
			return _progressAccess;
		}
		return null;
	}

	/**
	 * Called from install before the action runs. It uses the installerProxy field from the base
	 * class: it takes the custom status text if set, otherwise it builds the text from the action
	 * name.
	 */
	@Override
	public String getInstallStatusMessage() {
		String statusMessage = installerProxy
				.substitute(CustomActionEntry.INSTALLER_STATUS_MESSAGE);
		// Example: with no status text and action 'unzip', the message becomes 'Executing action
		// unzip'.
		if (statusMessage.equals("")) {
			statusMessage = "Executing action "
					+ installerProxy
							.substitute(CustomActionEntry.CUSTOM_ACTION);
		}
		return statusMessage;
	}

	/**
	 * Same as the install variant but through uninstallerProxy. The fallback shows the action name
	 * still carrying its leading '-', because the stripping happens later in executeAction.
	 */
	@Override
	public String getUninstallStatusMessage() {
		String statusMessage = uninstallerProxy
				.substitute(CustomActionEntry.INSTALLER_STATUS_MESSAGE);
		if (statusMessage.equals("")) {
			statusMessage = "Executing action "
					+ uninstallerProxy
							.substitute(CustomActionEntry.CUSTOM_ACTION);
		}
		return statusMessage;
	}

	/**
	 * Order matters: _install and the progress handle must be set before executeAction, because
	 * executeAction reads _install to choose the accepted prefix, and setProgressStatusText needs
	 * the handle.
	 */
	@Override
	public void install(InstallerProxy ip) throws InstallException {
		_install = true;
		// The proxy is stored as the progress target because the proxy type is also a
		// ProgressAccess.
		_progressAccess = ip;
		setProgressStatusText(getInstallStatusMessage());
		executeAction(ip);
	}

	@Override
	public void uninstall(UninstallerProxy up) throws InstallException {
		_install = false;
		_progressAccess = up;
		setProgressStatusText(getUninstallStatusMessage());
		executeAction(up);
	}

	/**
	 * Clears the action name and all fifteen argument variables so values from one invocation
	 * cannot leak into the next. Names are written without dollar signs: CUSTOM_ACTION with its
	 * dollars stripped gives 'BDS-ACTION', and the arguments are 'ARG1' to 'ARG15'. OUT variables
	 * are not cleared here.
	 */
	private void resetAction(IAProxy iap) {
		iap.setVariable(CUSTOM_ACTION.replaceAll("\\$", ""), "");
		for (int i = 1; i <= MAX_NO_OF_ARGS; i++) {
			iap.setVariable("ARG" + i, "");
		}
	}

	/*
	 * Actual action that depend on the type of installation must be executed
	 * explicitly via prefixing the custom action with a '-'.
	 * 
	 * This allows us to ignore all possible uninstall custom actions that could
	 * be added in future versions - they will not accidentally be executed in
	 * reverse mode!
	 */
	private void executeAction(IAProxy iap) throws InstallException {
		// Declared outside the try so the catch block can name the action in its log and error
		// messages.
		String action = "";
		try {
			// Opened first so that every later log call, including the messages for ignored
			// actions, reaches the debug file when debugging is on.
			openDebugLog(iap);
			// Lowercased so the comparisons below ignore case. For example, 'CheckDiskSpace'
			// selects the 'checkdiskspace' branch.
			action = iap.substitute(CUSTOM_ACTION).toLowerCase();
			if (_install) {
				// During install, a name starting with '-' belongs to uninstall. For example,
				// '-deletefile' is logged and skipped, and the finally block still resets the
				// variables.
				if (action.startsWith("-")) {
					log("Ignored uninstall custom action >" + action
							+ "< invocation during install.");
					return;
				}
			} else {
				if (!action.startsWith("-")) {
					log("Ignored install custom action >" + action
							+ "< invocation during uninstall.");
					return;
				}
				// Example: '-Unzip' is lowercased to '-unzip', and removing the dash gives
				// 'unzip'. trim also drops spaces after the dash. A leading space before the dash
				// fails the startsWith test, so that action is ignored.
				action = action.substring(1).trim();
			}

			// Both providers are static on CommandExecutor and are replaced on every invocation,
			// so commands run later draw their environment and variable values from the current
			// proxy.
			CommandExecutor.setEnvironmentProvider(
					new IAEnvironmentProvider(this, iap));
			CommandExecutor.setVariableResolver(new IAVariableResolver(iap));

			String installType = _install ? "install" : "uninstall";
			log("Selected " + installType + " action: " + action);
			// Branches using startsWith accept any suffix. For example, both 'truncate' and
			// 'truncatefile' select truncateFile, and 'islocalportavailable' selects
			// isLocalPortAvailable. The other branches need the exact lowercased name.
			if (action.equals("checkdiskspace")) {
				checkDiskSpace(iap);

			} else if (action.startsWith("truncate")) {
				truncateFile(iap);

			} else if (action.equals("deletedirectory")) {
				deleteDirectory(iap);

			} else if (action.equals("deletefile")) {
				deleteFile(iap);

			} else if (action.startsWith("islocalport")) {
				isLocalPortAvailable(iap);

			} else if (action.equals("unzip")) {
				unZip(iap);

			} else if (action.equals("loadpostgresql")) {
				loadPostgreSQL(iap);

			} else if (action.equals("iseval")) {
				isEval(iap);

			} else if (action.startsWith("writebdsprop")) {
				writeBDSProperties(iap);

			} else if (action.equals("currentpsqlversion")) {
				currentPSQLVersion(iap);

			} else if (action.equals("currentpostmasterversion")) {
				currentPostmasterVersion(iap);

			} else if (action.startsWith("doalldatabasese")) {
				doAllDatabasesExist(iap);

			} else if (action.startsWith("dropdata")) {
				dropDatabases(iap);

			} else if (action.startsWith("copypg")) {
				copyPGConfigFiles(iap);

			} else if (action.startsWith("findprogramfiles")) {
				findProgramFilesLocation(iap);

			} else if (action.startsWith("finddrivewithmost")) {
				findDriveWithMostSpace(iap);

			} else if (action.equals("checkinstalldir")) {
				checkInstallDir(iap);

			} else if (action.equals("checkpginstalldir")) {
				checkPGInstallDir(iap);

			} else if (action.equals("tourl")) {
				toURL(iap);

			} else if (action.startsWith("readandmergep")) {
				readAndMergeProperties(iap);

			} else if (action.equals("postmasterversioncompare")) {
				postmasterVersionCompare(iap);

			} else if (action.startsWith("renamedatabasedir")) {
				renameDatabaseDirectory(iap);

			} else if (action.equals("waitfordeletion")) {
				waitForDeletion(iap);

			} else if (action.equals("backupfilestozip")) {
				backupFilesToZip(iap);

			} else if (action.equals("dumpdatabasestofiles")) {
				dumpDatabasesToFiles(iap);

			} else if (action.equals("checkforvalidcustomerdump")) {
				checkForValidCustomerDump(iap);

			} else if (action.equals("getpatchtag")) {
				getPatchTag(iap);

			} else if (action.equals("setallowedfilesystemslinux")) {
				setAllowedFilesystemsLinux(iap);

			} else if (action.equals("currentlyuseddatabasespace")) {
				currentlyUsedDatabaseSpace(iap);

			} else if (action.equals("clientconfigcreation")) {
				clientConfigCreation(iap);

			} else if (action.equals("writepropertiesfile")) {
				writePropertiesFile(iap);

			} else if (action.startsWith("cleanuplink")) {
				cleanupLinks(iap);

			} else if (action.equals("executecommand")) {
				executeCommand(iap);

			} else if (action.equals("loadbdsproperties")) {
				loadBDSProperties(iap);

			} else if (action.equals("loadadditionalbdsproperties")) {
				loadAdditionalBDSProperties(iap);

			} else if (action.equals("initializepsql")) {
				initializePSQL(iap);

			} else if (action.equals("keepoldinstallsettings")) {
				keepOldInstallSettings(iap);

			} else if (action.equals("doestableexist")) {
				doesTableExist(iap);

			} else if (action.equals("backupandsetvariables")) {
				backupAndSetVariables(iap);

			} else if (action.equals("restorevariables")) {
				restoreVariables(iap);

			} else if (action.equals("extractversionfromidfile")) {
				extractVersionFromIDFile(iap);

			} else if (action.equals("ispostgresqlrunning")) {
				isPostgreSQLRunning(iap);

			} else if (action.equals("startpostgresql")) {
				startPostgreSQL(iap);

			} else if (action.equals("stoppostgresql")) {
				stopPostgreSQL(iap);

			} else if (action.equals("createdirectory")) {
				createDirectory(iap);

			} else if (action.equals("uninstallpostgresql")) {
				uninstallPostgreSQL(iap);

			} else if (action.equals("stopclient")) {
				stopClient(iap);

			} else if (action.equals("checkenvironment")) {
				checkEnvironment(iap);

			} else if (action.equals("gettomcatmxinmb")) {
				getTomcatMXinMB(iap);

			} else if (action.equals("adjustpostgresqlconfiguration")) {
				adjustPostgreSQLConfiguration(iap);

			} else if (action.equals("isclientcompatible")) {
				isClientCompatible(iap);

			} else if (action.equals("ensurepostgresqlserviceuser")) {
				ensurePostgreSQLServiceUser(iap);

			} else if (action.equals("deleteinstallationroot")) {
				deleteInstallationRoot(iap);

			} else if (action.equals("testwrite")) {
				testWrite(iap);

			} else if (action.equals("log")) {
				log(iap);

			} else if (action.equals("loadpostgresqldatabaseparams")) {
				loadPostgreSQLDatabaseParams(iap);

			} else if (action.equals("currentlyusedrelationspace")) {
				currentlyUsedRelationSpace(iap);

			} else if (action.equals("getfingerprintfiles")) {
				getFingerprintFiles(iap);

			} else if (action.equals("usedspacembindirectory")) {
				usedSpaceMBInDirectory(iap);

			} else if (action.equals("arg1isnewerversionthanarg2")) {
				arg1IsNewerVersionThanArg2(iap);

			} else if (action.equals("tojavapath")) {
				toJavaPath(iap);

			} else if (action.equals("checkforidfilefromuninstaller")) {
				checkForIDFileFromUninstaller(iap);

			} else if (action.equals("executejavascript")) {
				executeJavaScript(iap);

			} else if (action.equals("registerpostgresqlservice")) {
				registerPostgreSQLService(iap);

			} else if (action.equals("updatepostgresqlservicedisplayname")) {
				updatePostgreSQLServiceDisplayName(iap);

			} else if (action.equals("ensurepostgresqlserviceisremoved")) {
				ensurePostgreSQLServiceIsRemoved(iap);

			} else if (action.equals("updatetablespaceinfofromcurrentdatabases")) {
				updateTablespaceInfoFromCurrentDatabases(iap);

			} else if (action.equals("currentlyuseddatabasespacecsvperdb")) {
				// currentlyUsedDatabaseSpace per Database as CSV
				currentlyUsedDatabaseSpaceCSVPerDB(iap);

			} else if (action.equals("checkpginstalldirunderinstalldir")) {
				checkPGInstallDirUnderInstallDir(iap);

			} else if (action.equals("getmd5forvaliddumpfile")) {
				getMd5ForValidDumpFile(iap);

			} else if (action.equals("ensuretomcatserverxmlattributes")) {
				ensureTomcatServerXmlAttributes(iap);

			} else if (action.equals("processtomcatjavaopts")) {
				processTomcatJavaOpts(iap);

			} else if (action.equals("createdefaultscansourcesdirectory")) {
				createDefaultScanSourcesDirectory(iap);

			} else if (action.equals("waitforprocessend")) {
				waitForProcessEnd(iap);

			} else if (action.equals("removewindowsregistrykey")) {
				removeWindowsRegistryKey(iap);

			} else if (action.equals("haspendingfilerenameoperations")) {
				hasPendingFileRenameOperations(iap);

			} else if (action.equals("haspendingfilerenameoperationsforus")) {
				hasPendingFileRenameOperationsForUs(iap);

			} else if (action.equals("removependingfilerenameoperations")) {
				removePendingFileRenameOperations(iap);

			} else if (action.equals("enforce64bit")) {
				enforce64Bit(iap);

			} else if (action.equals("checksolrindexdir")) {
				checkSolrIndexDir(iap);

			} else if (action.equals("checktomcatportselection")) {
				checkTomcatPortSelection(iap);

			} else if (action.equals("removependingfilerenameoperationsforced")) {
				removePendingFileRenameOperationsForced(iap);

			} else if (action.equals("checkwindowspassword")) {
				checkWindowsPassword(iap);

			} else if (action.equals("getpassword")) {
				getPassword(iap);

			} else if (action.equals("getfqdn")) {
				getFqdn(iap);

			} else if (action.equals("checkdumpfileaccess")) {
				checkDumpFileAccess(iap);

			} else {
				// An unrecognized name is only logged. The call then returns normally without
				// touching any OUT variable.
				log("No " + installType + " action handler defined for action "
						+ action);
			}

		} catch (Throwable ex) {
			// Throwable is caught so runtime errors go through the same handling. The stack trace
			// always goes to stderr, which in debug mode is the log file. The error is dropped
			// only when $SET_ABORT_MESSAGE$ is non-empty and reads as false; otherwise it is
			// reported through logError and rethrown as FatalInstallException carrying the
			// original message.
			boolean ignoreError = checkIgnoreError(iap);
			ex.printStackTrace();
			if (ignoreError) {
				log("Ignored problem in BDSCustomActionEntry " + action + ": "
						+ ex.getMessage());
			} else {
				logError(iap, ex, "BDSCustomActionEntry " + action);
				throw new FatalInstallException(ex.getMessage());
			}
		} finally {
			// Runs on every path, including the early returns for ignored actions and a failed log
			// open, so the argument variables are always reset after the streams are restored.
			closeDebugLog();
			resetAction(iap);
		}
	}

	/**
	 * Original System.out and System.err saved by openDebugLog and restored by closeDebugLog.
	 * _stdout is set back to null after each debug run.
	 */
	private PrintStream _stdout = null;

	private PrintStream _stderr = null;

	/**
	 * Gates every log(String) call and the stream restore in closeDebugLog; it is recomputed on
	 * each openDebugLog call.
	 */
	private boolean _isDebugEnabled = false;

	private static boolean _printStackTrace = false;

	static {
		// Read once at class load. When LAX_DEBUG reads as true, logError(ip, Throwable, String)
		// adds the full stack trace to the reported error.
		String laxDebug = System.getenv("LAX_DEBUG");
		if (laxDebug != null) {
			_printStackTrace = Misc.toBoolean(laxDebug);
		}
	}

	/**
	 * When $BDSCA_DEBUG_ENABLED$ reads as true, redirects both System.out and System.err to one
	 * file opened in append mode, so every println here and in called helpers lands there until
	 * closeDebugLog. The directory is $INSTALL_LOG_DESTINATION$, or $TEMP_DIR$ when that is blank.
	 * Example: name 'setup' and destination '/tmp/logs' give '/tmp/logs/setup.log'. A file that
	 * cannot be opened throws FileNotFoundException, which executeAction handles like any failure.
	 */
	private void openDebugLog(IAProxy ip) throws FileNotFoundException {
		String debugEnabledString = ip.substitute(DEBUG_ENABLED);
		boolean debugEnabled = Misc.toBoolean(debugEnabledString);
		if (debugEnabled) {
			// Redirect stdout and stderr in debug mode
			_isDebugEnabled = true;
			_stdout = System.out;
			_stderr = System.err;

			String logFileName = ip.substitute(LOG_FILE_NAME).trim();
			if (logFileName.equals("")) {
				logFileName = DEFAULT_IA_BDS_CA_LOG;
			}
			if (!logFileName.endsWith(".log")) {
				logFileName += ".log";
			}

			// Create installation log in install log destination, else in
			// temp dir
			String logDestination = ip
					.substitute("$INSTALL_LOG_DESTINATION$");
			if (logDestination.trim().equals("")) {
				logDestination = ip.substitute("$TEMP_DIR$");
			}
			String fileName = logDestination + "/" + logFileName;
			File debugFile = new File(fileName);
			// An uninstall marks the log as already started, so no new-installation header is
			// written into a file that the install may already have filled.
			if (!_install) {
				_appendToLog = true;
			}
			// Append mode keeps output from earlier invocations. The PrintStream autoflushes on
			// println, so each log line reaches the file even with the small 128-byte buffer.
			FileOutputStream fdOut = new FileOutputStream(debugFile, true);
			System.setOut(new PrintStream(new BufferedOutputStream(fdOut, 128),
					true));
			// stderr shares the same stream, so stack traces printed by executeAction appear
			// between the log lines in order.
			System.setErr(System.out);
			if (!_appendToLog) {
				_appendToLog = true;
				log("Starting new installation.");
				log("Current working directory: "
						+ System.getProperty("user.dir"));
			}
		} else {
			_isDebugEnabled = false;
		}
	}

	/**
	 * Reports an error to the installer's error service at level 97 with the debug text appended,
	 * and echoes it to System.out. When $SET_ABORT_MESSAGE$ reads as true, it also adds the text
	 * to the ABORT_MESSAGE variable. Handlers such as checkDiskSpace and executeCommand call it
	 * directly to report a problem without throwing.
	 */
	private void logError(IAProxy ip, String debugMessage, String description,
			String message) {
		logCustomError(ip, description, message + "\n" + debugMessage, 97);

		String errorText = description + "\n" + message;
		System.out.println(errorText + "\n" + debugMessage);

		String setAbortMessageString = ip
				.substitute(CustomActionEntry.SET_ABORT_MESSAGE);
		boolean setAbortMessage = Misc.toBoolean(setAbortMessageString);
		if (setAbortMessage) {
			// The text accumulates over a run. The first error starts it with 'Installation
			// aborted!'; later ones are appended after 'In addition the following problem
			// occurred: '. Note the read uses the dollar-wrapped name and the write uses the plain
			// name.
			String abortMessage = ip.substitute("$ABORT_MESSAGE$");
			if (abortMessage.isEmpty()) {
				abortMessage = "Installation aborted!\n" + errorText;
			} else {
				abortMessage += ("\nIn addition the following problem occurred: " + errorText);
			}
			ip.setVariable(ABORT_MESSAGE, abortMessage);
		}
	}

	/**
	 * Get a String representation of given {@link Throwable}.
	 * 
	 * @param e
	 *            The throwable to obtain a message for.
	 * @return The message for given throwable.
	 */
	public String message(final Throwable e) {
		String message = e.getLocalizedMessage();
		// Falls back from the localized message to the plain message to toString. So a
		// NullPointerException without a message yields its class name instead of null.
		if (message == null) {
			message = e.getMessage();
		}
		if (message == null) {
			message = e.toString();
		}
		return message;
	}

	/**
	 * Called only from executeAction's catch block. The stack trace is included only when
	 * LAX_DEBUG enabled _printStackTrace; otherwise the debug part is empty. The exception text
	 * becomes the log description and the caller's context string becomes the message.
	 */
	private void logError(IAProxy ip, Throwable ex, String message) {
		String stackTrace = "";
		if (_printStackTrace) {
			Writer w = new StringWriter();
			PrintWriter pW = new PrintWriter(w);
			ex.printStackTrace(pW);
			stackTrace = w.toString();
		}
		logError(ip, stackTrace, message(ex), message);
	}

	/**
	 * Fetches the CustomError service from the proxy on every call, then appends the message, sets
	 * the description and logs one entry, in that order.
	 */
	private void logCustomError(IAProxy ip, String description, String message,
			int customErrorLevel) {
		CustomError error = (CustomError) ip.getService(CustomError.class);
		error.appendError(message, customErrorLevel);
		error.setLogDescription(description);
		error.log();
	}

	/**
	 * Flushes first so buffered lines reach the file before it is closed. The streams are swapped
	 * back only when System.out differs from the saved original. Closing that stream also closes
	 * the redirected stderr, since both point to it.
	 */
	private void closeDebugLog() {
		if (_isDebugEnabled) {
			System.out.flush();
			PrintStream out = System.out;
			// When the log file could not be opened, System.out is still the original stream.
			if (_stdout != null && _stdout != out) {
				System.setOut(_stdout);
				System.setErr(_stderr);
				out.close();
			}
			_stdout = null;
		}
	}

	/**
	 * Each line is prefixed with the current date and time. When debugging is off the text is
	 * discarded, so these messages exist only in the debug file.
	 */
	private void log(String text) {
		if (_isDebugEnabled) {
			System.out.println(new Date(System.currentTimeMillis()) + ": "
					+ text);
		}
	}

	/**
	 * Handler for the 'log' action: writes the substituted ARG1 text to the debug log, and does
	 * nothing when debugging is off.
	 */
	private void log(IAProxy ip) {
		String text = ip.substitute(ARG1);
		log(text);
	}

	/**
	 * Resolves nameContainer to the target variable name, then sets it. A null or empty resolved
	 * name skips the write. Non-String content is logged by type only; callers pass writeToLog as
	 * false for values that must stay out of the log, such as command output and passwords.
	 */
	private void setVariable(IAProxy ip, String nameContainer, Object content,
			boolean writeToLog) {
		String variableName = ip.substitute(nameContainer);
		if (variableName != null && !variableName.isEmpty()) {
			if (writeToLog) {
				if (content instanceof String) {
					log("Setting variable " + variableName + " to: " + content);
				} else {
					log("Setting variable " + variableName
							+ " to object of type: "
							+ content.getClass().getName());
				}
			}
			ip.setVariable(variableName, content);
		}
	}

	/**
	 * Convenience overload that always logs the value; avoid it for secrets.
	 */
	private void setVariable(IAProxy ip, String nameContainer, Object content) {
		setVariable(ip, nameContainer, content, true);
	}

	/**
	 * ARG1 lists directories, ARG2 and ARG3 the required and recommended sizes, and ARG4 optional
	 * correction directories with ARG5 their used sizes. All are passed as parallel arrays, so the
	 * lists must line up. An entry naming a tablespace-location property is first replaced by that
	 * property's value. An 'Insufficient Disk Space' error is logged without throwing, and the
	 * message goes to OUT1 either way.
	 */
	private void checkDiskSpace(IAProxy ip) throws IOException {
		String[] installDirs = ip.substitute(ARG1).split(COMMA);
		Misc.trimStringArrayMembers(installDirs);

		// Tablespace locations may be given as names of the properties
		// containing them, so resolve those first.
		int i = 0;
		// The index i is kept by hand because the enhanced for loop cannot write back into the
		// array it iterates.
		for (String dir : installDirs) {
			if (dir.startsWith("PROP_TABLESPACE_LOCATION_")) {
				// Example: the entry 'PROP_TABLESPACE_LOCATION_X' is looked up as
				// '$PROP_TABLESPACE_LOCATION_X$' and its value replaces the entry at the same
				// position.
				String value = ip.substitute("$" + dir + "$");
				if (value.isEmpty()) {
					// If location is empty, it is the default
					// tablespace.
					// Get PGDATA then:
					value = ip.substitute("$PROP_PGDATA$");
				}
				installDirs[i] = value;
			}
			i++;
		}

		String[] requiredSpaceStrings = ip.substitute(ARG2).split(COMMA);
		String[] recommendedSpaceStrings = ip.substitute(ARG3).split(COMMA);
		String[] correctionDirs = ip.substitute(ARG4).split(COMMA);
		Misc.trimStringArrayMembers(correctionDirs);

		// Correction directories may name tablespace properties too, so they get the same
		// resolution.
		i = 0;
		for (String dir : correctionDirs) {
			if (dir.startsWith("PROP_TABLESPACE_LOCATION_")) {
				String value = ip.substitute("$" + dir + "$");
				if (value.isEmpty()) {
					// If location is empty, it is the default
					// tablespace.
					// Get PGDATA then:
					value = ip.substitute("$PROP_PGDATA$");
				}
				correctionDirs[i] = value;
			}
			i++;
		}

		// Trimmed before Misc.toIntArray converts them, because String.split keeps the spaces
		// around each comma.
		Misc.trimStringArrayMembers(requiredSpaceStrings);
		Misc.trimStringArrayMembers(recommendedSpaceStrings);
		int[] requiredSpace = Misc.toIntArray(requiredSpaceStrings);
		int[] recommendedSpace = Misc.toIntArray(recommendedSpaceStrings);
		String[] currentlyUsedSpaceStrings = null;
		int[] currentlyUsedSpace = null;

		// An empty ARG4 splits into a single empty element, which counts as no correction
		// directories. ARG5 is read only when there are some.
		boolean hasCorrectionDirs = (correctionDirs.length != 1)
				|| (correctionDirs[0].length() != 0);
		if (hasCorrectionDirs) {
			currentlyUsedSpaceStrings = ip.substitute(ARG5).split(COMMA);
			Misc.trimStringArrayMembers(currentlyUsedSpaceStrings);
			currentlyUsedSpace = Misc.toIntArray(currentlyUsedSpaceStrings);
		} else {
			// Passed to DiskSpaceChecker as null together with currentlyUsedSpace, which also
			// stays null.
			correctionDirs = null;
		}

		DiskSpaceChecker dsc = new DiskSpaceChecker(installDirs, requiredSpace,
				recommendedSpace, correctionDirs, currentlyUsedSpace);
		boolean moreSpaceRequired = dsc.execute();
		String spaceMessage = dsc.getMessage();

		if (moreSpaceRequired) {
			logError(ip, "", "Insufficient Disk Space", spaceMessage);
		}
		setVariable(ip, OUT1, spaceMessage);
	}

	/**
	 * Opening with append set to false empties the file, or creates an empty one when it is
	 * absent. A missing parent directory makes the constructor throw FileNotFoundException.
	 */
	private void truncateFile(IAProxy ip)
			throws FileNotFoundException, IOException {
		String path = ip.substitute(ARG1);
		log("Truncating file: " + path);
		FileOutputStream out = new FileOutputStream(new File(path), false);
		out.close();
	}

	/**
	 * The last flag is true only during uninstall. OUT1 receives 'true' or 'false' from
	 * Misc.deleteDirectory.
	 */
	private void deleteDirectory(IAProxy ip) {
		String path = ip.substitute(ARG1);
		log("Deleting directory: " + path);
		boolean deleted = Misc.deleteDirectory(path, false, !_install);
		log("Deletion succeeded? " + deleted);
		setVariable(ip, OUT1, Boolean.toString(deleted));
	}

	private void deleteFile(IAProxy ip) {
		String pathString = ip.substitute(ARG1);
		File path = new File(pathString);
		log("Deleting file: " + pathString);
		boolean deleted = Misc.deleteFile(path);
		log("Deletion succeeded? " + deleted);
		setVariable(ip, OUT1, Boolean.toString(deleted));
	}

	/**
	 * Starts as 'unknown' so that when checkPort throws, OUT1 still receives 'unknown' before the
	 * exception propagates. Otherwise OUT1 gets the enum constant's name.
	 */
	private void isLocalPortAvailable(IAProxy ip) throws UnknownHostException {
		PortChecker.PortStatus portStatus = PortChecker.PortStatus.unknown;
		try {
			String portString = ip.substitute(ARG1);
			portStatus = PortChecker.checkPort(portString);
		} finally {
			setVariable(ip, OUT1, portStatus.name());
		}
	}

	/**
	 * A blank ARG2 extracts into the JVM's working directory. ARG3 is an optional comma list
	 * handed to UnZip.setDirectories; an empty ARG3 splits into one empty element and leaves them
	 * unset.
	 */
	private void unZip(IAProxy ip) throws IOException {
		String zipFile = ip.substitute(ARG1);
		String destination = ip.substitute(ARG2);
		if (destination.equals("")) {
			destination = System.getProperty("user.dir");
		}
		String[] directories = ip.substitute(ARG3).split(COMMA);
		Misc.trimStringArrayMembers(directories);
		if ((directories.length == 1) && (directories[0].length() == 0)) {
			directories = null;
		}

		UnZip unZipper = new UnZip();
		if (directories != null) {
			unZipper.setDirectories(directories);
		}
		unZipper.Execute(zipFile, destination);
	}

	/**
	 * Specify which databases are installation db, per client
	 * 
	 * @param ip
	 * @throws IOException
	 */
	private void loadPostgreSQLDatabaseParams(IAProxy ip) throws IOException {
		// Both lists go to static PostgreSQLLoader setters as unparsed strings.
		String allDatabases = ip.substitute(ARG1);
		String customerDatabases = ip.substitute(ARG2);
		PostgreSQLLoader.specifyAllDatabases(allDatabases);
		PostgreSQLLoader.specifyCustomerDatabases(customerDatabases);
	}

	/**
	 * Builds the fifteen positional arguments that PostgreSQLLoader.load takes. ARG3, ARG5, ARG7
	 * and ARG14 are normalized by Misc.toBooleanString, and ARG9 gets the bin subdirectory
	 * appended. result starts at 1, so OUT1 reports a failure code when anything throws before
	 * load returns.
	 */
	private void loadPostgreSQL(IAProxy ip) throws IOException {
		String message = "Importing of databases failed!";
		int result = 1;

		try {
			String[] args = new String[MAX_NO_OF_ARGS];
			int i = 0;
			args[i++] = ip.substitute(ARG1);
			args[i++] = ip.substitute(ARG2);
			args[i++] = Misc.toBooleanString(ip.substitute(ARG3));
			args[i++] = ip.substitute(ARG4);
			args[i++] = Misc.toBooleanString(ip.substitute(ARG5));
			args[i++] = ip.substitute(ARG6);
			args[i++] = Misc.toBooleanString(ip.substitute(ARG7));
			args[i++] = ip.substitute(ARG8);
			args[i++] = ip.substitute(ARG9) + File.separator + "bin"; // PGBinPath
			args[i++] = ip.substitute(ARG10);
			args[i++] = ip.substitute(ARG11);
			args[i++] = ip.substitute(ARG12);
			args[i++] = ip.substitute(ARG13);
			args[i++] = Misc.toBooleanString(ip.substitute(ARG14));
			args[i++] = ip.substitute(ARG15);
			// If an assignment above is removed, i ends below fifteen and this throws; an extra
			// assignment overflows the array instead.
			if (i != MAX_NO_OF_ARGS) {
				throw new IOException(
						"Missing argument for loading postgres data in CustomActionEntry!");
			}
			// The resolver is installed only for the duration of load, and the finally block
			// clears it on every path.
			PostgreSQLLoader.setVariableResolver(new IAVariableResolver(ip));
			result = PostgreSQLLoader.load(args);
			// A non-zero code becomes an exception so executeAction's abort handling applies. OUT1
			// still receives the code, for example '2'.
			if (result != 0) {
				throw new IOException(message);
			}
		} finally {
			PostgreSQLLoader.setVariableResolver(null);
			setVariable(ip, OUT1, Integer.toString(result));
		}
	}

	/**
	 * When ARG1 matches the eval pattern, sets OUT1 to '1' and copies each property whose name
	 * contains '_SPACE_EVAL' to the same name with '_EVAL' removed. Example: X_SPACE_EVAL=500 sets
	 * X_SPACE to 500. The properties come from getAllPROPProperties, which is built from the names
	 * recorded by IAVariablePublisher. Otherwise OUT1 is '0'.
	 */
	private void isEval(IAProxy ip) throws IOException {
		String fileName = ip.substitute(ARG1);
		boolean eval = Misc.contains(fileName, EVAL_PATTERN);
		if (eval) {
			log("Evaluation version");
			setVariable(ip, OUT1, "1");

			Properties props = getAllPROPProperties(ip).getProperties();

			for (Map.Entry<Object, Object> entry : props.entrySet()) {
				String key = (String) entry.getKey();
				if (key.contains("_SPACE_EVAL")) {
					String value = (String) entry.getValue();
					String mappedKey = key.replaceAll("_EVAL", "");
					// Printed as well as logged by setVariable, so the mapping also appears when
					// debugging is off.
					System.out.println("Setting " + mappedKey + " to value "
							+ value + " derived from " + key);
					setVariable(ip, mappedKey, value);
				}
			}

		} else {
			log("Full version");
			setVariable(ip, OUT1, "0");
		}
	}

	/**
	 * The checks run in a fixed order: eval first, then export, with dev as the fallback.
	 */
	private void getPatchTag(IAProxy ip) throws IOException {
		String fileName = ip.substitute(ARG1);
		if (Misc.contains(fileName, EVAL_PATTERN)) {
			setVariable(ip, OUT1, EVAL_TAG);
		} else if (Misc.contains(fileName, EXPORT_IP_PATTERN)) {
			setVariable(ip, OUT1, EXPORT_IP_TAG);
		} else {
			setVariable(ip, OUT1, DEV_TAG);
		}
	}

	/**
	 * Adapter that lets ConfigProperties and the loaders read installer variables. Plain names are
	 * wrapped in dollar signs before the proxy lookup. It is an inner class, so it is created only
	 * from instance methods here.
	 */
	public class IAVariableResolver implements ConfigProperties.VariableResolver {
		IAProxy _ip = null;

		public IAVariableResolver(IAProxy ip) {
			_ip = ip;
		}

		@Override
		public String substituteVariable(String variableName) {
			return _ip.substitute("$" + variableName + "$");
		}

		@Override
		public String substituteExpression(String expression) {
			return _ip.substitute(expression);
		}

		/**
		 * Unlike substituteVariable, this reads the stored object through getVariable instead of
		 * substitute.
		 */
		@Override
		public String getVariable(String variableName) {
			Object o = _ip.getVariable("$" + variableName + "$");
			if (o instanceof String) {
				return (String) o;
			}
			// Object is not of type String, handling as empty variable
			return "";
		}
	}

	/**
	 * Writes variables into the installer and records each published name in a static set shared
	 * by all instances. getAllPROPProperties passes that set to ConfigProperties, so it sees names
	 * published by any loader during this JVM's run.
	 */
	public static class IAVariablePublisher implements ConfigProperties.VariablePublisher {
		IAProxy _ip = null;

		/**
		 * Static and never cleared, so names accumulate across every properties load in the run.
		 */
		private static Set<String> _allBDSVariableNames = new HashSet<String>();

		public IAVariablePublisher(IAProxy ip) {
			_ip = ip;
		}

		@Override
		public void setVariable(String key, String value) {
			// Stored under the dollar-wrapped name, and the plain key is recorded for contains and
			// getAllVariableNames.
			_ip.setVariable("$" + key + "$", value);
			_allBDSVariableNames.add(key);
		}

		@Override
		public void setVariableReference(String lhVariable,
				String rhVariable) {
			// Publish the assignment as a reference to the right hand variable
			_ip.setVariable("$" + lhVariable + "$",
					"$" + rhVariable + "$");
			_allBDSVariableNames.add(lhVariable);
		}

		/**
		 * Answers from the static name set, not from the installer, so a variable set by any other
		 * means reports false.
		 */
		@Override
		public boolean contains(String variableName) {
			return _allBDSVariableNames.contains(variableName);
		}

		public static Set<String> getAllVariableNames() {
			return _allBDSVariableNames;
		}
	}

	/**
	 * Installed on CommandExecutor by executeAction. Each getEnvironment call rebuilds the map
	 * from the published names and the stored proxy, so commands see the values current when they
	 * start.
	 */
	public static class IAEnvironmentProvider
			implements CommandExecutor.EnvironmentProvider {
		private CustomActionEntry _customActionEntry = null;
		private IAProxy _ip = null;

		public IAEnvironmentProvider(CustomActionEntry customActionEntry,
				IAProxy ip) {
			_customActionEntry = customActionEntry;
			_ip = ip;
		}

		@Override
		public Map<String, String> getEnvironment() {
			return _customActionEntry.getAllPROPProperties(_ip).getMap();
		}
	}

	/**
	 * Get all PROP_ variables in one go
	 * 
	 * @param ip
	 *            IA Proxy
	 * @return ConfigProperties object with all variables set
	 */
	private ConfigProperties getAllPROPProperties(IAProxy ip) {
		// A fresh snapshot is built on every call from the published names and a resolver over ip;
		// nothing is cached.
		ConfigProperties configProperties = new ConfigProperties(
				IAVariablePublisher.getAllVariableNames(),
				new IAVariableResolver(ip));
		return configProperties;
	}

	/**
	 * Writes that same snapshot to the ARG1 path with a fixed comment header.
	 */
	private void writeBDSProperties(IAProxy ip) throws IOException {
		String actualPropertiesFileName = ip.substitute(ARG1);

		ConfigProperties configProperties = getAllPROPProperties(ip);
		configProperties.writePropertiesFile(actualPropertiesFileName,
				"Generated by custom installer action");
	}

	private void currentPSQLVersion(IAProxy ip) throws IOException {
		// ARG1 is the PostgreSQL root; the executables are looked up in its bin subdirectory, as
		// in the other PSQL handlers that take a path.
		String pgBinaryPath = ip.substitute(ARG1) + File.separator + "bin";
		PSQL psql = new PSQL(pgBinaryPath);
		String version = psql.getVersion();
		setVariable(ip, OUT1, version);
	}

	private void currentPostmasterVersion(IAProxy ip)
			throws IOException {
		String pgBinaryPath = ip.substitute(ARG1) + File.separator + "bin";
		PSQL psql = new PSQL(pgBinaryPath);
		String version = psql.getPostmasterVersion();
		setVariable(ip, OUT1, version);
	}

	/**
	 * Empty means errors are fatal. Otherwise the flag is inverted: a value that Misc.toBoolean
	 * reads as false ignores errors. A true value keeps them fatal and also lets logError build
	 * the abort message.
	 */
	private boolean checkIgnoreError(IAProxy ip) {
		String setAbortMessage = ip.substitute(SET_ABORT_MESSAGE);
		if (setAbortMessage.equals("")) {
			return false;
		}
		boolean ignoreError = !Misc.toBoolean(setAbortMessage);
		return ignoreError;
	}

	/**
	 * Stops at the first database that does not exist. The result stays false when psql.exists()
	 * is false or the list yields no names. ARG4 may be encrypted and is decrypted by getPassword.
	 */
	private void doAllDatabasesExist(IAProxy ip) throws IOException {
		String pgBinaryPath = ip.substitute(ARG1) + File.separator + "bin";
		String dbNames = ip.substitute(ARG2);
		String pgUser = ip.substitute(ARG3);
		String pgPassword = getPassword(ip, ARG4);
		String pgHost = ip.substitute(ARG5);
		String pgPort = ip.substitute(ARG6);

		boolean allDBsExist = false;
		PSQL psql = new PSQL(pgBinaryPath, pgHost, pgPort);
		if (psql.exists()) {
			String[] databaseNames = Misc.toStringArray(dbNames);
			for (String dbName : databaseNames) {
				log("Checking existence for " + dbName);
				allDBsExist = psql.doesDatabaseExist(dbName, pgUser, pgPassword);
				if (!allDBsExist) {
					break;
				}
			}
		}
		String allDBsExistString = Boolean.toString(allDBsExist);
		log("Check whether database(s) " + dbNames + " exist returned: "
				+ allDBsExistString);
		setVariable(ip, OUT1, allDBsExistString);
	}

	private void dropDatabases(IAProxy ip) throws IOException {
		String pgBinaryPath = ip.substitute(ARG1) + File.separator + "bin";
		String dbNames = ip.substitute(ARG2);
		String pgUser = ip.substitute(ARG3);
		String pgPassword = getPassword(ip, ARG4);
		String pgHost = ip.substitute(ARG5);
		String pgPort = ip.substitute(ARG6);

		PSQL psql = new PSQL(pgBinaryPath, pgHost, pgPort);
		// Credentials come from ARG3 and ARG4, the latter decrypted first. Any failure propagates
		// to executeAction's abort handling.
		psql.dropDatabases(dbNames, pgUser, pgPassword);
	}

	private void copyPGConfigFiles(IAProxy ip) throws IOException {
		String sourceDirString = ip.substitute(ARG1);
		String targetDirString = ip.substitute(ARG2);

		PostgreSQLConfigFileCopier c = new PostgreSQLConfigFileCopier();
		c.copy(sourceDirString, targetDirString);
	}

	/**
	 * OUT1 is left untouched when no location is found, so it keeps any earlier value.
	 */
	private void findProgramFilesLocation(IAProxy ip) throws IOException {
		Space space = new Space();
		String programFilesLocation = space.findProgramFilesLocation();
		if (programFilesLocation != null) {
			setVariable(ip, OUT1, programFilesLocation);
		}
	}

	private void findDriveWithMostSpace(IAProxy ip) throws IOException {
		Space space = new Space();
		String bigDrive = space.findDriveWithMostSpace();
		// Keeps only the first two characters, for example 'D:\' becomes 'D:'. A result shorter
		// than two characters throws.
		String driveName = bigDrive.substring(0, 2);
		setVariable(ip, OUT1, driveName);
	}

	/**
	 * The character check runs first. Only a clean name gets the ARG4 leaf directory appended and
	 * is then checked fully using ARG2, ARG3 and the server flag. OUT2 gets the checker message
	 * only for the invalid or unsupportedFSType status. OUT3 gets the adjusted path only when a
	 * leaf was required and the name was clean.
	 */
	private void checkInstallDir(IAProxy ip) {
		String installDir = ip.substitute(ARG1).trim();
		String relativePathToExistingBDSFile = ip.substitute(ARG2);
		String expectedContent = ip.substitute(ARG3);
		String requiredInstallLeafDir = ip.substitute(ARG4).trim();
		boolean isServerInstall = Misc.toBoolean(ip.substitute(ARG5));
		boolean checkLeafDir = false;

		log("Checking validity for " + installDir);
		InstallDirChecker dirChecker = new InstallDirChecker();
		InstallDirChecker.InstallDirStatus status = dirChecker.findInvalidChars(installDir);
		if (status == InstallDirChecker.InstallDirStatus.clean) {
			checkLeafDir = requiredInstallLeafDir.length() > 0;
			log("Got directory name " + installDir + " to check for.");
			installDir = Misc.ensureLeafDir(installDir, requiredInstallLeafDir);
			log("Going to use directory name " + installDir);
			status = dirChecker.execute(installDir,
					relativePathToExistingBDSFile, expectedContent,
					isServerInstall);
		}

		setVariable(ip, OUT1, status.toString());
		if (status == InstallDirChecker.InstallDirStatus.invalid
				|| status == InstallDirChecker.InstallDirStatus.unsupportedFSType) {
			setVariable(ip, OUT2, dirChecker.getMessage());
		}
		if (checkLeafDir) {
			setVariable(ip, OUT3, installDir);
		}
	}

	private void checkPGInstallDir(IAProxy ip) throws IOException {
		String installDir = ip.substitute(ARG1).trim();
		// Quotes are removed so a path copied with surrounding quotes is checked as plain text.
		installDir = installDir.replace("\"", "");
		String requiredInstallLeafDir = "";
		boolean checkLeafDir = false;

		log("Checking validity for " + installDir);
		InstallDirChecker dirChecker = new InstallDirChecker();
		InstallDirChecker.InstallDirStatus status = dirChecker.findInvalidChars(installDir);
		String mainInstallDir = ip.substitute("$USER_INSTALL_DIR$");
		// Taken now so that a failed character check reports the checker's own text.
		String message = dirChecker.getMessage();
		if (status == InstallDirChecker.InstallDirStatus.clean) {
			requiredInstallLeafDir = ip.substitute(ARG2).trim();
			checkLeafDir = requiredInstallLeafDir.length() > 0;
			log("Got directory name " + installDir + " to check for.");
			installDir = Misc.ensureLeafDir(installDir, requiredInstallLeafDir);
			log("Going to use directory name " + installDir);

			// Data location must not be in installation directory.

			boolean isSubDir = Misc.doesPathStartWith(mainInstallDir,
					installDir);

			if (isSubDir) {
				status = InstallDirChecker.InstallDirStatus.invalid;
				message = "Data location cannot be a subdirectory of the main installation location"
						+ installDir
						+ " is a subdirectory of or points to a subdirectory of the installation directory "
						+ mainInstallDir
						+ "\nPlease choose a different location for the database directory separate from the main installation!";
			} else {
				boolean checkFSType = Misc.toBoolean(ip.substitute(ARG3));
				status = dirChecker.execute(installDir, checkFSType);
				message = dirChecker.getMessage();
			}
		}

		setVariable(ip, OUT1, status.toString());
		if (status == InstallDirChecker.InstallDirStatus.invalid
				|| status == InstallDirChecker.InstallDirStatus.unsupportedFSType) {

			setVariable(ip, OUT2, message);
		}
		if (checkLeafDir) {
			// OUT3 gets the path with the leaf removed again, and the extra minus one also drops
			// the separator. Example: '/data/pgsql' with leaf 'pgsql' keeps 11 - 5 - 1 = 5
			// characters, giving '/data'.
			installDir = installDir.substring(0,
					installDir.length() - requiredInstallLeafDir.length() - 1);
			setVariable(ip, OUT3, installDir);
		}
	}

	/**
	 * Only reports. When ARG2 lies under ARG1 it logs an error, and possibly abort text, but sets
	 * no output and does not throw.
	 */
	private void checkPGInstallDirUnderInstallDir(IAProxy ip) throws IOException {

		String installDir = ip.substitute(ARG1).replace("\"", "");
		String pgInstallDir = ip.substitute(ARG2).replace("\"", "");
		boolean isSubDir = Misc.doesPathStartWith(installDir, pgInstallDir);

		if (isSubDir) {
			logError(ip,
					"Data location cannot be a subdirectory of the main installation location. ",
					pgInstallDir
							+ " is (or points to) a subdirectory of the installation directory: "
							+ installDir,
					"Please choose a different location for the database directory separate from the main installation!");

		}

	}

	/**
	 * Rejects a search index path inside $USER_INSTALL_DIR$, then one inside the ARG2 data
	 * directory; only the first failing check sets the message. Unlike the other directory checks,
	 * OUT2 is cleared when the path is valid. OUT3 always receives the path, leaf-adjusted only if
	 * its characters were clean.
	 */
	private void checkSolrIndexDir(IAProxy ip) throws IOException {
		// Check search index dir
		String solrIndexDir = ip.substitute(ARG1).replace("\"", "");
		String pgDataDir = ip.substitute(ARG2).replace("\"", "");
		String userInstallDir = ip.substitute("$USER_INSTALL_DIR$");
		String requiredInstallLeafDir = ip.substitute(ARG3).trim();

		log("Checking validity for " + solrIndexDir);
		InstallDirChecker dirChecker = new InstallDirChecker();
		InstallDirChecker.InstallDirStatus status = dirChecker.findInvalidChars(solrIndexDir);
		String message = dirChecker.getMessage();
		if (status == InstallDirChecker.InstallDirStatus.clean) {
			solrIndexDir = Misc.ensureLeafDir(solrIndexDir,
					requiredInstallLeafDir);
			log("Going to use directory name " + solrIndexDir);
			log("Going to check if solr index directory (" + solrIndexDir
					+ ") is under installation dir (" + userInstallDir + ")?");
			// Search index directory must not be in installation
			// directory.
			boolean isSubDir = Misc.doesPathStartWith(userInstallDir,
					solrIndexDir);
			if (isSubDir) {
				status = InstallDirChecker.InstallDirStatus.invalid;
				message = "The search index location cannot be a subdirectory of the main installation location.\n "
						+ solrIndexDir
						+ " is a subdirectory of or points to a subdirectory of the installation directory "
						+ userInstallDir
						+ ". \nPlease choose a different location for the search index directory separate from the main installation!";
			} else {
				isSubDir = Misc.doesPathStartWith(pgDataDir, solrIndexDir);
				if (isSubDir) {
					status = InstallDirChecker.InstallDirStatus.invalid;
					message = "The search index location cannot be a subdirectory of the database data location. \n"
							+ solrIndexDir
							+ " is a subdirectory of or points to a subdirectory of the database data directory "
							+ pgDataDir
							+ ". \nPlease choose a different location for the search index directory separate from the database data directory!";
				}
			}
		}

		setVariable(ip, OUT1, status.toString());
		if (status == InstallDirChecker.InstallDirStatus.invalid) {
			setVariable(ip, OUT2, message);
		} else {
			setVariable(ip, OUT2, "");
		}
		setVariable(ip, OUT3, solrIndexDir);
	}

	/**
	 * Performs password validation, details can be found at
	 * {@link PostgreSQLService#checkPasswordWindows(String, File)
	 * checkPasswordWindows}.
	 * 
	 * @param ip
	 * @throws IOException
	 */
	private void checkWindowsPassword(IAProxy ip) throws IOException {
		String password = ip.substitute(ARG1);
		File checkScript = new File(ip.substitute(ARG2));
		String message = "";
		String encryptedPassword = "";

		// OUT1 is written in finally, so it ends up empty when the check throws. An empty result
		// means the check failed, and only then is OUT2 filled from
		// PostgreSQLService.getMessages().
		try {
			encryptedPassword = PostgreSQLService.checkPasswordWindows(
					password, checkScript);
		} finally {
			setVariable(ip, OUT1, encryptedPassword);
		}

		message = encryptedPassword.isEmpty()
				? PostgreSQLService.getMessages() : "";
		setVariable(ip, OUT2, message);
	}

	private void toURL(IAProxy ip) throws IOException {
		String path = ip.substitute(ARG1);
		String uriString = "";
		// OUT1 stays empty when the conversion throws.
		try {
			uriString = URLConverter.toURLString(path);
		} finally {
			setVariable(ip, OUT1, uriString);
		}
	}

	private void toJavaPath(IAProxy ip) throws IOException {
		String path = ip.substitute(ARG1);
		// path is reassigned only on success, so on failure OUT1 receives the unconverted ARG1.
		try {
			path = BDSFile.toJavaPath(path);
		} finally {
			setVariable(ip, OUT1, path);
		}
	}

	/**
	 * Copies the properties listed in ARG2 from the ARG1 file into installer variables, after
	 * stripping dollar signs from the names. Names containing PASSWORD or ending in _ENC count as
	 * secrets: a non-empty value is passed through Misc.setText when Misc.getText returns empty
	 * for it, and the log masks it. A name missing from the file is only logged.
	 */
	private void readAndMergeProperties(IAProxy ip) throws IOException {
		String propertiesFileName = ip.substitute(ARG1);
		String propertyNamesString = ip.substitute(ARG2);
		Properties props = getPropertiesFromFile(propertiesFileName);

		String[] propertyNames = Misc.toStringArray(propertyNamesString);
		for (String propertyName : propertyNames) {
			propertyName = Misc.ensureNoDollars(propertyName);
			String value = props.getProperty(propertyName);
			if (value != null) {
				boolean isSecret = propertyName.contains("PASSWORD")
						|| propertyName.endsWith("_ENC");
				// For example, PROP_DB_PASSWORD and KEY_ENC count as secrets, while PROP_PORT gets
				// its previous value saved as PROP_PORT_OLD.
				if (isSecret) {
					// Add encryption prefix if required
					if (!value.isEmpty()
							&& Misc.getText(value).isEmpty()) {
						value = Misc.setText(value);
					}
				} else {
					// Keep old value if not masked
					Object oldValue = ip.getVariable(propertyName);
					ip.setVariable(propertyName + "_OLD", oldValue);
				}
				ip.setVariable(propertyName, value);
				log(propertyName + " is now set to "
						+ (isSecret ? "********" : value));
			} else {
				log("Couldn't replace " + propertyName + ". Not found in  "
						+ propertiesFileName);
			}
		}
	}

	/**
	 * Read properties from given file.
	 * 
	 * @param propertiesFileName
	 * @return The loaded properties.
	 * @throws IOException
	 */
	private Properties getPropertiesFromFile(String propertiesFileName)
			throws IOException {
		Properties props = new Properties();
		// A missing file throws FileNotFoundException from the constructor, before the try. Once
		// the stream is open it is closed on every path.
		FileInputStream oldPropsIn = new FileInputStream(propertiesFileName);
		try {
			props.load(oldPropsIn);
		} finally {
			if (oldPropsIn != null) {
				oldPropsIn.close();
			}
		}
		return props;
	}

	/**
	 * For each database reported by PSQL, builds the keys PROP_TABLESPACE_<DB> and
	 * PROP_TABLESPACE_LOCATION_<DB> from the upper-cased name. Only when the first key is listed
	 * in ARG6 are both variables overwritten with the live values. Example: database 'foo' in
	 * tablespace 'ts1' sets PROP_TABLESPACE_FOO to 'ts1'. The location key need not be listed
	 * itself.
	 */
	private void updateTablespaceInfoFromCurrentDatabases(IAProxy ip)
			throws IOException {
		String pgBinaryPath = ip.substitute(ARG1) + File.separator + "bin";
		String pgUser = ip.substitute(ARG2);
		String pgPassword = getPassword(ip, ARG3);
		String pgHost = ip.substitute(ARG4);
		String pgPort = ip.substitute(ARG5);
		String tablespacePropertyNamesString = ip.substitute(ARG6);
		List<String> tablespacePropertyNames = Arrays
				.asList(Misc.toStringArray(tablespacePropertyNamesString));
		PSQL psql = new PSQL(pgBinaryPath, pgHost, pgPort);
		TablespaceInfo[] tablespaceInfo = psql.getDatabaseTablespaceInfo(pgUser,
				pgPassword);
		for (TablespaceInfo info : tablespaceInfo) {
			String db = info.getDatabase().toUpperCase();
			String key = "PROP_TABLESPACE_" + db;
			if (tablespacePropertyNames.contains(key)) {
				String value = info.getTablespaceName();
				String oldValue = ip.substitute("$" + key + "$");
				if (!oldValue.equals(value)) {
					// The current database setting wins over the
					// configured one.
					ip.setVariable(key, value);
					if (!oldValue.isEmpty()) {
						log("Warning: Current tablespace name for database "
								+ info.getDatabase()
								+ " is different than configuration!");
						log("         Current: " + value + " Configured: "
								+ oldValue);
						log("         Using current settings for reinstallation!");
					} else {
						log("Setting tablespace name for database " + db
								+ " to " + value);
					}
				}
				key = "PROP_TABLESPACE_LOCATION_" + db;
				value = info.getTablespaceLocation();
				oldValue = ip.substitute("$" + key + "$");
				if (!oldValue.equals(value)) {
					// The current database setting wins over the
					// configured one.
					ip.setVariable(key, value);
					if (!oldValue.isEmpty()) {
						log("Warning: Current tablespace location for database "
								+ info.getDatabase()
								+ " is different than configuration!");
						log("         Current: " + value + " Configured: "
								+ oldValue);
						log("         Using current settings for reinstallation!");
					} else {
						log("Setting tablespace location for database " + db
								+ " to " + value);
					}
				}
			}
		}
	}

	private void postmasterVersionCompare(IAProxy ip) throws IOException {
		String pgBinaryPath = ip.substitute(ARG1) + File.separator + "bin";
		String newVersion = ip.substitute(ARG2);
		PSQL psql = new PSQL(pgBinaryPath);
		// OUT1 receives the text of the PGVersionCompatibility constant returned for ARG2.
		PSQL.PGVersionCompatibility result = psql.postmasterVersionCompare(newVersion);
		String compatibility = result.toString();
		log("Postmaster version check returned: " + compatibility);
		setVariable(ip, OUT1, compatibility);
	}

	private void renameDatabaseDirectory(IAProxy ip) throws IOException {
		String oldName = ip.substitute(ARG1);
		// OUT1 receives the new name chosen by Misc.renameFileOrDirectoryAsBackup, so later steps
		// can find the backup.
		String newName = Misc.renameFileOrDirectoryAsBackup(oldName);
		setVariable(ip, OUT1, newName);
	}

	private void waitForDeletion(IAProxy ip) {
		String filesString = ip.substitute(ARG1);
		String maxWaitString = ip.substitute(ARG2);

		String[] files = Misc.toStringArray(filesString);
		// ARG2 must be an integer number of seconds. Anything else throws NumberFormatException
		// before waiting and leaves OUT1 unset.
		int maxWaitInSecs = Integer.parseInt(maxWaitString);

		WaitForDeletion w = new WaitForDeletion();
		boolean success = w.execute(files, maxWaitInSecs);
		String successString = Boolean.toString(success);
		setVariable(ip, OUT1, successString);
	}

	private void waitForProcessEnd(IAProxy ip) throws IOException {
		String processesString = ip.substitute(ARG1);
		String maxWaitString = ip.substitute(ARG2);

		String[] processes = Misc.toStringArray(processesString);
		int maxWaitInSecs = Integer.parseInt(maxWaitString);

		// Unlike waitForDeletion, OUT1 is written in finally with 'false' as the default. A bad
		// ARG2 still throws before the try and leaves OUT1 unset.
		String successString = "false";

		try {
			WaitForProcessEnd w = new WaitForProcessEnd();
			boolean success = w.execute(processes, maxWaitInSecs);
			successString = Boolean.toString(success);

		} finally {
			setVariable(ip, OUT1, successString);
		}
	}

	/**
	 * Backup to .zip file, backing up files matching glob pattern(s)
	 * relative to base directory.
	 * 
	 * @param ip
	 * @throws IOException
	 */
	private void backupFilesToZip(IAProxy ip) throws IOException {
		String baseDirectory = ip.substitute(ARG1);
		String patternString = ip.substitute(ARG2);
		String destination = ip.substitute(ARG3);
		// Patterns are split on commas without trimming, so ' *.xml' keeps its leading space.
		String[] patterns = patternString.split(COMMA);

		BackupFilesToZip backup = new BackupFilesToZip();
		backup.execute(baseDirectory, patterns, destination);
	}

	/**
	 * Create dump files for the given databases and write the resulting md5
	 * to OUT1.
	 * 
	 * @param ip
	 *            IA Proxy
	 * @throws IOException
	 */
	private void dumpDatabasesToFiles(IAProxy ip) throws IOException {
		// OUT1 starts as 'skipped' and keeps that value if anything throws before the dump
		// returns. The skip flag comes from $PROP_SKIP_PG_DUMP$, not from an argument. An empty
		// ARG12 is passed to PSQL as null, and ARG4 is decrypted first.
		String md5 = "skipped";
		try {
			String skipDumpsString = ip.substitute("$PROP_SKIP_PG_DUMP$");
			boolean skipDumps = Misc.toBoolean(skipDumpsString);
			String pgBinaryPath = ip.substitute(ARG1) + File.separator + "bin";
			String dbNames = ip.substitute(ARG2);
			String pgUser = ip.substitute(ARG3);
			String pgPassword = getPassword(ip, ARG4);
			String pgHost = ip.substitute(ARG5);
			String pgPort = ip.substitute(ARG6);
			String basePath = ip.substitute(ARG7);
			String maxFileSizeMBString = ip.substitute(ARG8);
			String pgData = ip.substitute(ARG9);
			int maxFileSizeMB = Integer.parseInt(maxFileSizeMBString);
			String productName = ip.substitute(ARG10);
			String productVersion = ip.substitute(ARG11);
			String pgDumpPath = ip.substitute(ARG12);
			if (pgDumpPath.isEmpty()) {
				pgDumpPath = null;
			}

			PSQL psql = new PSQL(pgBinaryPath, pgHost, pgPort);

			md5 = psql.dumpDatabasesToFiles(skipDumps, pgData, dbNames,
					pgUser, pgPassword, basePath, maxFileSizeMB, productName,
					productVersion, pgDumpPath);
		} finally {
			setVariable(ip, OUT1, md5);
		}
	}

	private void getMd5ForValidDumpFile(IAProxy ip) throws IOException {
		String dumpPropertiesFileName = ip.substitute(ARG1);
		String md5 = "";

		try {

			String installDir = ip.substitute("$USER_INSTALL_DIR$");
			File installStatus = new File(installDir, "install.status");
			// When install.status in $USER_INSTALL_DIR$ marks the installation complete, this
			// returns early. The finally block still writes the empty MD5 to OUT1.
			if (installStatus.exists()) {
				ConfigProperties props = new ConfigProperties(installStatus
						.getCanonicalPath());
				Map<String, String> propsMap = props
						.getMap();
				String installComplete = propsMap
						.get("blackduck.installation.complete");
				if (installComplete != null && !installComplete.isEmpty()
						&& Boolean.parseBoolean(installComplete)) {
					return;
				}
			}

			File dumpPropertiesFile = new File(dumpPropertiesFileName);
			// Otherwise OUT1 gets the MD5 of the ARG1 file, or stays empty when that file is
			// absent.
			if (dumpPropertiesFile.exists()) {
				md5 = Misc.getMd5(dumpPropertiesFile);
			}

		} finally {
			setVariable(ip, OUT1, md5);
		}
	}

	private void checkForValidCustomerDump(IAProxy ip) throws IOException {
		String dumpPath = ip.substitute(ARG1);
		String dumpInfo = PSQL.getDumpData(dumpPath);
		String dumpExists = "true";
		// A null result from PSQL.getDumpData means no usable dump, so OUT1 gets 'false' and OUT2
		// gets empty text.
		if (dumpInfo == null) {
			dumpInfo = "";
			dumpExists = "false";
		}

		setVariable(ip, OUT1, dumpExists);
		setVariable(ip, OUT2, dumpInfo);
	}

	private void setAllowedFilesystemsLinux(IAProxy ip) throws IOException {
		String allowedFilesystemsString = ip.substitute(ARG1);
		// Split without trimming and handed to a static Space setter.
		String[] allowedFilesystems = allowedFilesystemsString.split(COMMA);
		Space.setAllowedFilesystems(allowedFilesystems);
	}

	private void currentlyUsedDatabaseSpace(IAProxy ip) throws IOException {
		String pgBinaryPath = ip.substitute(ARG1) + File.separator + "bin";
		String[] databaseNames = ip.substitute(ARG2).split(COMMA);
		String pgUser = ip.substitute(ARG3);
		String pgPassword = getPassword(ip, ARG4);
		String pgHost = ip.substitute(ARG5);
		String pgPort = ip.substitute(ARG6);

		Misc.trimStringArrayMembers(databaseNames);
		PSQL psql = new PSQL(pgBinaryPath, pgHost, pgPort);
		Long[] usedSpace = psql.getUsedDatabaseSpaceMB(databaseNames, pgUser,
				pgPassword);
		// Index 0 holds the total; the per-database variant below reads the entries after it.
		setVariable(ip, OUT1, Long.toString(usedSpace[0])); // TOTAL
	}

	/**
	 * Get used database space per DB
	 * 
	 * @param ip
	 *            IA Proxy
	 * @throws IOException
	 */
	private void currentlyUsedDatabaseSpaceCSVPerDB(IAProxy ip) throws IOException {
		String pgBinaryPath = ip.substitute(ARG1) + File.separator + "bin";
		String[] databaseNames = ip.substitute(ARG2).split(COMMA);
		String pgUser = ip.substitute(ARG3);
		String pgPassword = getPassword(ip, ARG4);
		String pgHost = ip.substitute(ARG5);
		String pgPort = ip.substitute(ARG6);

		Misc.trimStringArrayMembers(databaseNames);
		PSQL psql = new PSQL(pgBinaryPath, pgHost, pgPort);
		Long[] usedSpace = psql.getUsedDatabaseSpaceMB(databaseNames, pgUser,
				pgPassword);
		String result = "";
		String comma = "";
		// Joins the entries from index 1 onward with commas. For example, [300, 100, 200] gives
		// '100,200'. When only the total is present, OUT1 gets empty text.
		for (int i = 1; i < usedSpace.length; i++) // Skip the TOTAL
		{
			Long dbSize = usedSpace[i];
			result += (comma + dbSize.toString());
			comma = COMMA;
		}
		setVariable(ip, OUT1, result);
	}

	private void currentlyUsedRelationSpace(IAProxy ip) throws IOException {
		String pgBinaryPath = ip.substitute(ARG1) + File.separator + "bin";
		String databaseName = ip.substitute(ARG2);
		String[] relationNames = ip.substitute(ARG3).split(COMMA);
		String totalString = ip.substitute(ARG4);
		// ARG4 chooses whether the total size is requested. It is read with Misc.toBoolean, and
		// ARG6 holds the possibly encrypted password.
		boolean needTotalSize = Misc.toBoolean(totalString);
		String pgUser = ip.substitute(ARG5);
		String pgPassword = getPassword(ip, ARG6);
		String pgHost = ip.substitute(ARG7);
		String pgPort = ip.substitute(ARG8);

		Misc.trimStringArrayMembers(relationNames);
		PSQL psql = new PSQL(pgBinaryPath, pgHost, pgPort);
		long usedSpace = psql.getRelationSizeMB(databaseName, relationNames,
				needTotalSize, pgUser, pgPassword);
		setVariable(ip, OUT1, Long.toString(usedSpace));
	}

	private void clientConfigCreation(IAProxy ip) throws IOException {
		String configPropertiesTemplate = ip.substitute(ARG1);
		String configPropertiesTarget = ip.substitute(ARG2);
		String additionalCSVConfigProperties = ip.substitute(ARG3);
		String comment = ip.substitute(ARG4);
		String templateRequiredString = ip.substitute(ARG5).trim();
		// Boolean.parseBoolean accepts only 'true' in any case, so a value such as 'yes' means the
		// template is not required.
		boolean templateRequired = Boolean
				.parseBoolean(templateRequiredString);

		ConfigProperties configProperties = new ConfigProperties(
				configPropertiesTemplate, templateRequired);
		configProperties.putAll(additionalCSVConfigProperties);
		// Resolution runs after putAll, so it sees the entries added from ARG3 as well as the
		// template's.
		configProperties.resolveExpressionsInVariables(new IAVariableResolver(ip));
		configProperties.writePropertiesFile(configPropertiesTarget, comment);
	}

	private void writePropertiesFile(IAProxy ip) throws IOException {
		String propertiesFileName = ip.substitute(ARG1);
		String csvProperties = ip.substitute(ARG2);
		String comment = ip.substitute(ARG3);

		// Same flow as clientConfigCreation but with no template: only the ARG2 comma entries are
		// resolved and written to ARG1 with ARG3 as comment.
		ConfigProperties props = new ConfigProperties();
		props.putAll(csvProperties);
		props.resolveExpressionsInVariables(new IAVariableResolver(ip));
		props.writePropertiesFile(propertiesFileName, comment);
	}

	/**
	 * This function will remove any executable or shortcut (link) with the
	 * given name and special string prefix in its name from the Start->Programs
	 * Menu, from desktop, and from Quick Launch bar.
	 * 
	 * @param ip
	 *            IA Proxy
	 * @throws IOException
	 */
	private void cleanupLinks(IAProxy ip) throws IOException {
		String linkNamesString = ip.substitute(ARG1);
		String linkGroupName = "Black Duck Software";
		String[] placesToCheck = null;

		if (Misc.isWindows()) {
			placesToCheck = new String[] { "WIN_QUICK_LAUNCH_BAR",
					"WIN_COMMON_DESKTOP", "WIN_COMMON_PROGRAMS_MENU",
					"WIN_COMMON_START_MENU", "WIN_START_MENU",
					"WIN_PROGRAMS_MENU", "DESKTOP", "USER_SHORTCUTS" };
		} else {
			// Get the home shortcuts folder
			placesToCheck = new String[] { "USER_SHORTCUTS" };
		}

		// Each place name is replaced in place by its resolved directory with spaces trimmed, and
		// the same array is then handed to Misc.deleteLinks.
		for (int i = 0; i < placesToCheck.length; i++) {
			placesToCheck[i] = ip.substitute("$" + placesToCheck[i] + "$").trim();
		}

		Misc.deleteLinks(linkNamesString, placesToCheck, linkGroupName);
	}

	/**
	 * Runs ARG1 with the ARG2 comma arguments. stdout and stderr go unlogged to OUT1 and OUT2, and
	 * the exit code goes to OUT3. A non-zero exit code is reported through logError without
	 * throwing, so the action itself succeeds unless execute throws.
	 */
	private void executeCommand(IAProxy ip) throws IOException {
		String command = ip.substitute(ARG1);
		String argsCSV = ip.substitute(ARG2);

		String[] allCommandArgs = Misc.toStringArray(command + COMMA + argsCSV);

		boolean logCommand = true;
		if (allCommandArgs != null) {
			for (int i = 0; i < allCommandArgs.length; i++) {
				String arg = allCommandArgs[i];
				// An argument that names a PROP_ variable containing PASSWORD or ending in _ENC is
				// replaced by its decrypted value. Logging of the whole command is then turned
				// off, so the secret never reaches the log.
				if (arg.startsWith("PROP_")) {
					if (arg.contains("PASSWORD") || arg.endsWith("_ENC")) {
						logCommand = false;
						arg = getPassword(ip, "$" + arg + "$");
						allCommandArgs[i] = arg;
					}
				}
			}
		}

		CommandExecutor ce = new CommandExecutor();
		ce.setProvideResult(true);

		try {
			if (!logCommand) {
				// Called right before execute so the suppression applies to this command.
				CommandExecutor.suppressNextLog();
			}
			ce.execute(allCommandArgs);
		} finally {
			CommandExecutor.Result result = ce.getResult();
			String stdout = result.getStdout();
			String stderr = result.getStderr();
			int exitVal = result.getExitCode();
			setVariable(ip, OUT1, stdout, false);
			setVariable(ip, OUT2, stderr, false);
			setVariable(ip, OUT3, Integer.toString(exitVal));

			if (exitVal != 0) {
				String description = "Error executing command: " + command
						+ " with arguments " + argsCSV;
				String message = "Out: " + stdout + "\n" + "Error: " + stderr;
				logError(ip, message, description, message);
			}
		}
	}

	private void executeJavaScript(IAProxy ip) throws IOException {
		String scriptText = ip.substitute(ARG1);

		ScriptExecutor jsExecutor = new ScriptExecutor();
		try {
			jsExecutor.eval(scriptText);
		} catch (ScriptException e) {
			// ScriptException is wrapped in an IOException, so script errors go through
			// executeAction's abort handling like any other failure.
			throw new IOException(e);
		}
	}

	/**
	 * Use this method to load the defaults (or previous installation settings)
	 * from a given (path to a) properties file into current BDS variables, i.e.
	 * variables of type "PROP_*"
	 * 
	 * @param ip
	 *            IA Proxy
	 * @throws IOException
	 */
	private void loadBDSProperties(IAProxy ip) throws IOException {
		String propertiesFileName = ip.substitute(ARG1);
		boolean forceOverride = Misc
				.toBoolean(ip.substitute(ARG2));

		ConfigProperties bdsProperties = new ConfigProperties(
				propertiesFileName);
		// Override variables even if value is non empty (current IA values
		// have priority else)
		bdsProperties.forceOverride(forceOverride);
		// Publishing through IAVariablePublisher also records each name, making it visible to
		// getAllPROPProperties and to the command environment.
		bdsProperties.setVariables(new IAVariablePublisher(ip));
	}

	/**
	 * Load properties from the given file and publish those as IA variables
	 * that do not already resolve to a non-empty value.
	 */
	private void loadAdditionalBDSProperties(IAProxy ip) throws IOException {
		String propertiesFileName = ip.substitute(ARG1);

		ConfigProperties bdsProperties = new ConfigProperties(
				propertiesFileName);
		// Filtering has to happen before setVariables, because publishing unfiltered would
		// overwrite values the installer already holds.
		bdsProperties.removeResolvableNonEmptyProperties(new IAVariableResolver(ip));
		bdsProperties.setVariables(new IAVariablePublisher(ip));
	}

	private void initializePSQL(IAProxy ip) throws IOException {
		// On Windows, password authentication is set up with no arguments. Elsewhere, ARG1 to ARG3
		// supply the su command, shell location and ident user.
		if (Misc.isWindows()) {
			PSQL._initializePostgresAuthenticationViaPassword();
		} else {
			String suCommand = ip.substitute(ARG1);
			String shellLocation = ip.substitute(ARG2);
			String postgresIdentUser = ip.substitute(ARG3);
			PSQL._initializePostgresAuthenticationViaIdent(suCommand,
					shellLocation, postgresIdentUser);
		}
	}

	/**
	 * Set OUT1 to whether the installed version (ARG1) is newer than or the
	 * same as the cut-over version (ARG2).
	 **/
	private void keepOldInstallSettings(final IAProxy ip) {
		boolean isNewerOrSame = false;
		String installedVersion = ip.substitute(ARG1);
		String cutOverVersion = ip.substitute(ARG2);
		// OUT1 stays 'false' when the version comparison throws.
		try {
			isNewerOrSame = Misc.isNewerOrSame(installedVersion,
					cutOverVersion);
		} finally {
			setVariable(ip, OUT1, Boolean.toString(isNewerOrSame));
		}
	}

	private void doesTableExist(IAProxy ip) throws IOException {
		String pgBinaryPath = ip.substitute(ARG1) + File.separator + "bin";
		String databaseName = ip.substitute(ARG2);
		String tableName = ip.substitute(ARG3);
		String pgUser = ip.substitute(ARG4);
		String pgPassword = getPassword(ip, ARG5);
		String pgHost = ip.substitute(ARG6);
		String pgPort = ip.substitute(ARG7);

		PSQL psql = new PSQL(pgBinaryPath, pgHost, pgPort);
		// OUT1 falls back to 'false' when the query throws; ARG5 is decrypted first.
		boolean tableExists = false;
		try {
			tableExists = psql.doesTableExist(databaseName, tableName, pgUser,
					pgPassword);
		} finally {
			setVariable(ip, OUT1, Boolean.toString(tableExists));
		}
	}

	// Map of maps for temporarily caching variables
	static Map<String, Map<String, Object>> cachedVariableSets = new Hashtable<String, Map<String, Object>>();

	static {
		// Runs once when the class is loaded, before any handler executes.
		Misc.linkZeroGRegistry();
	}

	/*
	 * Provide a cache of variables mapping to values. The contents needs to be
	 * set right before storing with the proper values to backup. Element count
	 * must match
	 */
	private void backupAndSetVariables(final IAProxy ip) {
		String backupIdentifier = ip.substitute(ARG1);
		String currentVariablesString = (String) ip.getVariable(ARG2);
		String newValuesString = ip.substitute(ARG3);
		Map<String, Object> cache = cachedVariableSets.get(backupIdentifier);
		if (cache == null) {
			cache = new Hashtable<String, Object>();
			cachedVariableSets.put(backupIdentifier, cache);
		}
		String[] currentVariables = Misc.toStringArray(currentVariablesString);
		String[] newValues = Misc.toStringArray(newValuesString);
		if ((currentVariables != null) && (currentVariables.length > 0)) {
			for (int i = 0; i < currentVariables.length; i++) {
				String varName = Misc.ensureNoDollars(currentVariables[i]);
				if (varName == null) {
					throw new NullPointerException("Variable number " + i
							+ " is null?");
				}
				Object currentValue = ip.getVariable(currentVariables[i]);
				if (currentValue == null) {
					throw new NullPointerException("Variable " + varName
							+ " has null value?");
				}
				// Reusing an identifier overwrites saved entries with the values current at that
				// time, so the oldest saved value can be lost.
				cache.put(varName, currentValue);
				setVariable(ip, varName, newValues[i]);
			}
		}
	}

	/**
	 * Writes every cached entry back by name, then drops the cache when ARG2 reads as true; an
	 * unknown identifier is only logged. Values may be any object, which setVariable logs by type.
	 */
	private void restoreVariables(final IAProxy ip) {
		String backupIdentifier = ip.substitute(ARG1);
		String clearCacheString = ip.substitute(ARG2);
		boolean clearCache = Misc.toBoolean(clearCacheString);
		Map<String, Object> cache = cachedVariableSets.get(backupIdentifier);
		if (cache == null) {
			log("No cache with identifier " + backupIdentifier + " found.");
			return;
		}
		if (cache.size() > 0) {
			for (Map.Entry<String, Object> entry : cache.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				setVariable(ip, key, value);
			}
		}
		if (clearCache) {
			cachedVariableSets.remove(backupIdentifier);
		}
	}

	/**
	 * Detects presence of the id file and returns the version that was
	 * previously installed there (OUT1) and the directory it was found in
	 * (OUT2).
	 * 
	 * @param ip
	 *            IA Proxy
	 **/
	private void extractVersionFromIDFile(IAProxy ip) throws IOException {
		String idPath = ip.substitute(ARG1);
		String version = "";
		String path = "";

		try {
			// Only the file-name part of ARG1 is kept; Misc.findIDFileDirectory locates the
			// directory. A null directory leaves both outputs empty.
			String idFileName = new File(idPath).getName();

			path = Misc.findIDFileDirectory(idPath);
			if (path != null) {
				version = Misc.getVersionFromIDFile(path, idFileName);
			} else {
				path = "";
			}

		} finally {
			log("Found version >" + version + "< in file " + path);
			setVariable(ip, OUT1, version);
			// Return path, do NOT restore old value here
			setVariable(ip, OUT2, path);
		}
	}

	/**
	 * Looks for an id.txt file starting at the given path as seen from the
	 * uninstaller; sets OUT1 to whether one was found and OUT2 to its
	 * directory.
	 */
	private void checkForIDFileFromUninstaller(IAProxy ip) throws IOException {
		String startPath = ip.substitute(ARG1);
		boolean foundIDFile = false;
		String path = "";

		try {
			// OUT1 reports whether a directory was found; OUT2 is empty when none was.
			path = Misc.findIDFileDirectoryFromUninstaller(startPath);
			if (path != null) {
				foundIDFile = true;
			} else {
				path = "";
			}
		} finally {
			log("Found id.txt file in " + path);
			setVariable(ip, OUT1, Boolean.toString(foundIDFile));
			setVariable(ip, OUT2, path);
		}
	}

	private void isPostgreSQLRunning(IAProxy ip) throws IOException {
		String pgBinaryPath = ip.substitute(ARG1) + File.separator + "bin";
		String pgUser = ip.substitute(ARG2);
		String pgPassword = getPassword(ip, ARG3);
		String pgHost = ip.substitute(ARG4);
		String pgPort = ip.substitute(ARG5);
		String pgData = ip.substitute(ARG6);

		PSQL psql = new PSQL(pgBinaryPath, pgHost, pgPort);

		// Defaults to false and is written in finally, so OUT1 is 'false' whenever PSQL throws.
		// The start and stop handlers follow the same pattern.
		boolean isRunning = false;
		try {
			isRunning = psql.isPostgreSQLRunning(pgData, pgUser, pgPassword);
		} finally {
			setVariable(ip, OUT1, Boolean.toString(isRunning));
		}
	}

	private void startPostgreSQL(IAProxy ip) throws IOException {
		String pgBinaryPath = ip.substitute(ARG1) + File.separator + "bin";
		String serviceName = ip.substitute(ARG2);
		String pgUser = ip.substitute(ARG3);
		String pgPassword = getPassword(ip, ARG4);
		String pgHost = ip.substitute(ARG5);
		String pgPort = ip.substitute(ARG6);
		String pgData = ip.substitute(ARG7);

		PSQL psql = new PSQL(pgBinaryPath, pgHost, pgPort);

		// OUT1 gets 'true' only when startPostgreSQL reports that the server runs; ARG4 is
		// decrypted first.
		boolean isRunning = false;
		try {
			isRunning = psql.startPostgreSQL(pgData, serviceName, pgUser,
					pgPassword);
		} finally {
			setVariable(ip, OUT1, Boolean.toString(isRunning));
		}
	}

	private void stopPostgreSQL(IAProxy ip) throws IOException {
		String pgBinaryPath = ip.substitute(ARG1) + File.separator + "bin";
		String serviceName = ip.substitute(ARG2);
		String pgUser = ip.substitute(ARG3);
		String pgPassword = getPassword(ip, ARG4);
		String pgHost = ip.substitute(ARG5);
		String pgPort = ip.substitute(ARG6);
		String pgData = ip.substitute(ARG7);

		PSQL psql = new PSQL(pgBinaryPath, pgHost, pgPort);

		// OUT1 reports whether the stop succeeded, with 'false' on any exception.
		boolean isStopped = false;
		try {
			isStopped = psql.stopPostgreSQL(pgData, serviceName, pgUser,
					pgPassword);
		} finally {
			setVariable(ip, OUT1, Boolean.toString(isStopped));
		}
	}

	/**
	 * Register PostgreSQL Windows service. (uses
	 * {@link PSQL#registerPostgreSQLServiceWin(String, String, String, String, String, String)})
	 * .
	 * 
	 * @param ip
	 *            IA Proxy
	 * @throws IOException
	 */
	private void registerPostgreSQLService(IAProxy ip) throws IOException {
		String pgBinaryPath = ip.substitute(ARG1) + File.separator + "bin";
		String serviceName = ip.substitute(ARG2);
		String displayName = ip.substitute(ARG3);
		String serviceUser = ip.substitute(ARG4);
		// The service account password in ARG5 may be encrypted and is decrypted before
		// registration.
		String serviceUserPassword = getPassword(ip, ARG5);
		String pgData = ip.substitute(ARG6);

		PSQL.registerPostgreSQLServiceWin(pgBinaryPath, serviceName,
				displayName, serviceUser, serviceUserPassword, pgData);
	}

	/**
	 * Update display name of PostgreSQL service. (uses
	 * {@link PSQL#updateDisplayNameWin(String, String)}).
	 * 
	 * @param ip
	 *            IA Proxy
	 * @throws IOException
	 */
	private void updatePostgreSQLServiceDisplayName(IAProxy ip)
			throws IOException {
		String serviceName = ip.substitute(ARG1);
		String displayName = ip.substitute(ARG2);

		PSQL.updateDisplayNameWin(serviceName, displayName);
	}

	/**
	 * Remove a named PostgreSQL service, if it exists (uses
	 * {@link PSQL#ensurePostgreSQLServiceIsRemoved(String)}).
	 * 
	 * @param ip
	 *            IA Proxy
	 * @throws IOException
	 */
	private void ensurePostgreSQLServiceIsRemoved(IAProxy ip)
			throws IOException {
		String serviceName = ip.substitute(ARG1);
		PSQL.ensurePostgreSQLServiceIsRemoved(serviceName);
	}

	private void createDirectory(IAProxy ip) throws IOException {
		String directory = ip.substitute(ARG1).trim();
		boolean exists = false;

		// OUT1 gets Misc.createDirectory's result, or 'false' when it throws.
		try {
			exists = Misc.createDirectory(directory);
		} finally {
			setVariable(ip, OUT1, Boolean.toString(exists));
		}
	}

	private void uninstallPostgreSQL(IAProxy ip) throws IOException {
		String pgBinaryPath = ip.substitute(ARG1);
		// The early check matters because without it an empty ARG1 would become File.separator
		// plus 'bin', which is '/bin' on Unix systems.
		if (pgBinaryPath.equals("")) {
			throw new IOException(
					"Cannot uninstall PostgreSQL: No PostgreSQL installation directory provided.");
		}
		pgBinaryPath = pgBinaryPath + File.separator + "bin";
		String serviceName = ip.substitute(ARG2);
		String databasesToDrop = ip.substitute(ARG3);
		String pgUser = ip.substitute(ARG4);
		String pgPassword = getPassword(ip, ARG5);
		String pgHost = ip.substitute(ARG6);
		String pgPort = ip.substitute(ARG7);
		String pgData = ip.substitute(ARG8);
		String winPgUninstaller = ip.substitute(ARG9);
		String winPgUninstallerOptionsString = ip.substitute(ARG10);
		// ARG10 holds the Windows uninstaller options as a list, and ARG9 the uninstaller itself.
		// OUT1 receives PSQL's message, or stays empty when uninstallation throws.
		String[] winPgUninstallerOptions = Misc
				.toStringArray(winPgUninstallerOptionsString);

		String message = "";
		try {
			PSQL psql = new PSQL(pgBinaryPath, pgHost, pgPort);

			message = psql.uninstallPostgreSQL(pgData, serviceName,
					databasesToDrop, pgUser, pgPassword, winPgUninstaller,
					winPgUninstallerOptions);

		} finally {
			setVariable(ip, OUT1, message);
		}
	}

	private void stopClient(IAProxy ip) throws IOException {
		String client = ip.substitute(ARG1);
		Misc.stopClient(client);
	}

	/**
	 * Reports each named environment variable that is set, showing empty ones as '<EMPTY STRING>',
	 * and words the message by count. Example: X=/a and an empty Y give the plural heading, the
	 * lines 'X=/a' and 'Y=<EMPTY STRING>', then 'Please unset these variables before re-running
	 * the installer.' OUT1 is empty when none of them is set.
	 */
	private void checkEnvironment(IAProxy ip) {
		String forbiddenVariablesString = ip.substitute(ARG1);
		String[] forbiddenVariables = Misc.toStringArray(forbiddenVariablesString);
		String message = "";
		int counter = 0;
		if ((forbiddenVariables != null) && (forbiddenVariables.length > 0)) {
			for (String variable : forbiddenVariables) {
				String value = System.getenv(variable);
				if (value != null) {
					counter++;
					if (value.isEmpty()) {
						value = "<EMPTY STRING>";
					}
					message += (variable + "=" + value + "\n");
				}
			}
		}

		if (message.length() > 0) {
			message = "Installer detected the following environment variable"
					+ ((counter > 1) ? "s" : "") + ":\n" + message;
			message = message + "Please unset "
					+ ((counter > 1) ? "these variables"
							: "the variable")
					+ " before re-running the installer.";
		}
		setVariable(ip, OUT1, message);
	}

	/**
	 * An ARG1 ending in '64', such as 'x86_64', selects ARG4 as the upper bound, otherwise ARG3.
	 * ARG2 is the lower bound and ARG5 the factor, defaulting to 0.25. Parse errors throw before
	 * the try and leave OUT1 unset. A Memory failure still writes minMX. OUT1 is set to an Integer
	 * object, not a String.
	 */
	private void getTomcatMXinMB(IAProxy ip) throws IOException {
		String installerTempDir = ip.substitute(INSTALLER_TEMP_DIR);
		String architecture = ip.substitute(ARG1).trim();
		String minMXString = ip.substitute(ARG2).trim();
		String maxMX32 = ip.substitute(ARG3).trim();
		String maxMX64 = ip.substitute(ARG4).trim();
		String tomcatMxFactorString = ip.substitute(ARG5).trim();
		if (tomcatMxFactorString.isEmpty()) {
			tomcatMxFactorString = "0.25";
		}

		int minMX = Integer.parseInt(minMXString);
		int maxMX = minMX;
		float tomcatMxFactor = Float.parseFloat(tomcatMxFactorString);

		if (architecture.endsWith("64")) {
			System.out
					.println("Configuring tomcat mx memory setting for 64 bit architecture...");
			maxMX = Integer.parseInt(maxMX64);
		} else {
			System.out
					.println("Configuring tomcat mx memory setting for 32 bit architecture...");
			maxMX = Integer.parseInt(maxMX32);
		}

		int mxMB = minMX;
		try {
			Memory m = new Memory(installerTempDir);
			mxMB = m.getTomcatMXinMB(minMX, maxMX, tomcatMxFactor);
		} finally {
			setVariable(ip, OUT1, mxMB);
		}
	}

	private void adjustPostgreSQLConfiguration(IAProxy ip) throws IOException {
		String installerTempDir = ip.substitute(INSTALLER_TEMP_DIR);
		String pgDataDir = ip.substitute(ARG1);
		String pgService = ip.substitute(ARG2);
		String pgServiceUser = ip.substitute(ARG3);
		String pgServiceGroup = ip.substitute(ARG4);
		String pgPort = ip.substitute(ARG5);

		// Physical memory is measured once and shared by the server and service configurations.
		// The three adjustments run in order, and the first exception stops the rest.
		Memory m = new Memory(installerTempDir);
		int memoryMB = m.getPhysicalMemoryMB();

		PostgreSQLConfiguration pgConfig = new PostgreSQLConfiguration(pgDataDir,
				pgServiceUser, pgServiceGroup, memoryMB, pgPort);
		pgConfig.adjustConfiguration();

		PostgreSQLServiceConfiguration serviceConfig = new PostgreSQLServiceConfiguration(
				pgService, memoryMB);
		serviceConfig.adjustConfiguration();

		PostgreSQLPghbaConfiguration hbaConfig = new PostgreSQLPghbaConfiguration(
				pgDataDir);
		hbaConfig.adjustConfiguration();
	}

	/**
	 * Check installed version and compare it with the provided client version.
	 * 
	 * @param ip
	 * @throws IOException
	 */
	private void isClientCompatible(IAProxy ip) throws IOException {
		String location = ip.substitute(ARG1).trim();
		String clientVersionString = ip.substitute(ARG2).trim();

		// 'unknown' remains in OUT2 when reading the ID file throws.
		String installedVersion = "unknown";
		boolean clientIsCompatible = false;

		try {
			installedVersion = Misc.getVersionFromIDFile(location, ID_TXT);

			/*
			 * Fall back to the old default ID file location on non-Windows
			 * systems
			 */
			if (!Misc.isWindows()
					&& (installedVersion == null || installedVersion
							.equals(""))) {
				location = OLD_DEFAULT_LINUX_INSTALL_DIR;
				installedVersion = Misc.getVersionFromIDFile(location, ID_TXT);
			}

			// When no version was found in either place, OUT3 is cleared and compatibility stays
			// false; otherwise the installed version is compared with ARG2.
			if (installedVersion == null || installedVersion.equals("")) {
				location = "";
			} else {
				clientIsCompatible = Misc.isClientVersionCompatible(
						installedVersion, clientVersionString);
			}
		} finally {
			setVariable(ip, OUT1, Boolean.toString(clientIsCompatible));
			setVariable(ip, OUT2, installedVersion);
			setVariable(ip, OUT3, location);
		}
	}

	private void ensurePostgreSQLServiceUser(IAProxy ip) throws IOException {
		String pgServiceUser = ip.substitute(ARG1);
		String pgGroup = ip.substitute(ARG2);
		String pgHomeDir = ip.substitute(ARG3);
		String pgPassword = getPassword(ip, ARG4);

		// The service user is created with STANDARD_SHELL as its shell. On failure OUT2 gets
		// PostgreSQLService.getMessages(). If ensureUserExists throws, OUT1 is 'false' and OUT2 is
		// empty.
		PostgreSQLService user = new PostgreSQLService(pgServiceUser, pgGroup,
				pgHomeDir, STANDARD_SHELL, pgPassword);
		String output = "";
		boolean success = false;

		try {
			success = user.ensureUserExists();
			if (!success) {
				output = PostgreSQLService.getMessages();
			}
		} finally {
			setVariable(ip, OUT1, Boolean.toString(success));
			setVariable(ip, OUT2, output);
		}
	}

	/**
	 * Decrypt the password given in ARG1 and write it to OUT1 without logging
	 * it.
	 * 
	 * @param ip
	 */
	private void getPassword(IAProxy ip) {
		String decryptedPassword = getPassword(ip, ARG1);
		setVariable(ip, OUT1, decryptedPassword, false); // Do not log
	}

	/**
	 * Substitute the given IA variable and decrypt its value if possible;
	 * otherwise the substituted value is returned unchanged.
	 */
	private String getPassword(IAProxy ip, String iaVariable) {
		String pw = ip.substitute(iaVariable);
		// Decrypt
		String newPw = Misc.getText(pw);
		if (newPw != null && !newPw.isEmpty()) {
			pw = newPw;
		}
		return pw;
	}

	/*
	 * Remove ARG1 (top level installation directory), also its parent if
	 * empty
	 */
	private void deleteInstallationRoot(IAProxy ip) throws IOException {
		String userInstallDirString = ip.substitute(ARG1);
		File userInstallDir = new File(userInstallDirString);

		if (userInstallDir.exists()) {
			Misc.deleteDirectory(userInstallDir, false, !_install);
		}

		// getParentFile is null for a path without a parent, such as a bare name, and the parent
		// step is then skipped.
		File parent = userInstallDir.getParentFile();

		if ((parent != null) && (parent.exists())) {
			// The parent is removed only when the deletion above left it empty; otherwise it stays
			// and a note is printed.
			if (parent.list().length == 0) {
				parent.delete();
				System.out.println("Deleted " + parent.getCanonicalPath());
			} else {
				System.out.println("Cannot delete installation root "
						+ parent.getCanonicalPath() + ". Directory not empty.");
			}
		}
	}

	private void testWrite(IAProxy ip) {
		String filePath = ip.substitute(ARG1);
		String createDirsString = ip.substitute(ARG2);
		String keepDirsString = ip.substitute(ARG3);

		boolean createDirs = Misc.toBoolean(createDirsString);
		boolean keepDirs = Misc.toBoolean(keepDirsString);
		boolean writeSuccess = false;
		try {
			// An IOException counts as failure. OUT2 always receives Misc.getMessages() so the
			// caller can show why.
			writeSuccess = Misc.testWrite(filePath, createDirs, keepDirs);
		} catch (IOException e) {
			// writeSuccess stays false
		} finally {
			setVariable(ip, OUT1, Boolean.toString(writeSuccess));
			setVariable(ip, OUT2, Misc.getMessages());
		}
	}

	private void usedSpaceMBInDirectory(IAProxy ip) throws IOException {
		String dir = ip.substitute(ARG1);
		String recurse = ip.substitute(ARG2);
		boolean recursive = Misc.toBoolean(recurse);
		File directory = new File(dir);
		// ARG1 is validated before measuring and throws for a missing path or a file. OUT1 gets
		// '0' when Space fails.
		if (!directory.exists()) {
			throw new IOException("Directory " + dir + " does not exist!");
		}
		if (!directory.isDirectory()) {
			throw new IOException("Directory specifier " + dir
					+ " is not a directory!");
		}
		int usedSpaceInMB = 0;
		try {
			usedSpaceInMB = new Space().usedSpaceMBInDirectory(directory,
					recursive);
		} finally {
			setVariable(ip, OUT1, Integer.toString(usedSpaceInMB));
		}
	}

	private void arg1IsNewerVersionThanArg2(IAProxy ip) {
		String arg1 = ip.substitute(ARG1);
		String arg2 = ip.substitute(ARG2);

		boolean arg1IsNewer = false;
		// OUT1 stays 'false' when parsing or comparing the versions throws.
		try {
			arg1IsNewer = new Version(arg1).isNewerThan(arg2);
		} finally {
			setVariable(ip, OUT1, Boolean.toString(arg1IsNewer));
		}
	}

	private void getFingerprintFiles(IAProxy ip) throws IOException {
		String zippedFilesDirectory = ip.substitute(ARG1);
		String targetDirectory = ip.substitute(ARG2);
		// Extracts everything from the ARG1 directory into ARG2; failures propagate to the abort
		// handling.
		BdsDataExtractor.extractAll(zippedFilesDirectory, targetDirectory);
	}

	// Migrate a backed up server.xml: ensure mandatory and minimum value
	// connector attributes, the shutdown port and remove given listeners.
	private void ensureTomcatServerXmlAttributes(final IAProxy ip)
			throws IOException {
		String backedUpFilePath = ip.substitute(ARG1);
		File backedUpFile = new File(backedUpFilePath);
		// Without a backed-up file, this returns and leaves the target file untouched.
		if (!backedUpFile.exists()) {
			return;
		}
		String targetFilePath = ip.substitute(ARG2);
		String mandatoryAttributesString = ip.substitute(ARG3);
		String minValueAttributesString = ip.substitute(ARG4);
		String shutdownPort = ip.substitute(ARG5);
		String listeners = ip.substitute(ARG6);
		Map<String, String> mandatoryAttributes = new HashMap<String, String>();
		String[] mandatoryAttributesArray = Misc.toStringArray(
				mandatoryAttributesString, ";", true);
		String[] minValueAttributesArray = Misc.toStringArray(
				minValueAttributesString, ";", true);
		// ARG3 holds 'name=value' pairs separated by ';', for example 'port=8080;maxThreads=200'
		// gives the map {port=8080, maxThreads=200}. ARG4 and ARG6 are plain ';' lists.
		for (String keyValuePairString : mandatoryAttributesArray) {
			String[] keyValuePair = Misc.toStringArray(keyValuePairString, "=");
			String key = keyValuePair[0];
			String value = keyValuePair[1];
			mandatoryAttributes.put(key, value);
		}
		List<String> minValueAttributes = Arrays.asList(minValueAttributesArray);
		File targetFile = new File(targetFilePath);
		String[] removableListeners = Misc.toStringArray(listeners, ";", true);

		TomcatServerXml tomcatServerXml = null;
		try {
			tomcatServerXml = new TomcatServerXml(backedUpFile,
					mandatoryAttributes, minValueAttributes);
			tomcatServerXml.ensureBasicConnectorAttributes();
			tomcatServerXml.ensureShutdownPort(shutdownPort);
			tomcatServerXml.removeListeners(removableListeners);
		} catch (SAXException e) {
			// A parse failure is wrapped as IOException naming the backed-up file, so the abort
			// message says which file could not be migrated.
			throw new IOException(
					"Could not migrate previous tomcat configuration file "
							+ backedUpFilePath, e);
		}
		// Written only after all three edits succeed, so a failure leaves the target file
		// unchanged.
		tomcatServerXml.writeConfigFile(targetFile, false);
	}

	private void processTomcatJavaOpts(final IAProxy ip) throws IOException {
		String bdsSuppliedFilePath = ip.substitute(ARG1);
		String backedUpFilePath = ip.substitute(ARG2);
		// Both paths go unchanged to TomcatJavaOpts.processFiles.
		TomcatJavaOpts.processFiles(bdsSuppliedFilePath, backedUpFilePath);
	}

	private void getFqdn(IAProxy ip) throws IOException {
		String ipAddress = ip.substitute(ARG1);
		// The fallback is the input, so OUT1 receives the original address when the lookup throws.
		String fqhn = ipAddress;

		try {
			fqhn = IpAddressHelper.getFqdn(ipAddress);
		} finally {
			setVariable(ip, OUT1, fqhn);
		}
	}

	private void createDefaultScanSourcesDirectory(IAProxy ip)
			throws IOException {
		File defaultHome = new File("/home/blackduck");
		if (Misc.isWindows()) {
			// USERPROFILE is read from the environment, and the fixed default is used when it is
			// unset. The profile's parent gets the new folder: "C:/Users/someone" gives
			// "C:/Users/blackduck".
			String defaultUserProfile = System.getenv().getOrDefault("USERPROFILE",
					"C:/Documents and Settings/blackduck");
			File home = new File(defaultUserProfile).getParentFile();
			defaultHome = new File(home, "blackduck");
		}
		// getCanonicalPath resolves '..' and links before the directory is created.
		Misc.createDirectory(defaultHome.getCanonicalPath());
	}

	private void removeWindowsRegistryKey(IAProxy ip) throws IOException {
		// Does nothing outside Windows, so the action is harmless on other systems.
		if (Misc.isWindows()) {
			String key = ip.substitute(ARG1);
			System.out
					.println("Remove key " + key + " from Windows Registry (might not exist).");
			Misc.removeWindowsRegistryKey(key);

		}
	}

	private void hasPendingFileRenameOperations(IAProxy ip)
			throws IOException {
		// On other systems OUT1 is always 'false'.
		boolean hasOperations = false;
		try {
			if (Misc.isWindows()) {
				hasOperations = Misc.hasPendingFileRenameOperations();
			}
		} finally {
			setVariable(ip, OUT1, Boolean.toString(hasOperations));
		}
	}

	private void hasPendingFileRenameOperationsForUs(IAProxy ip)
			throws IOException {
		boolean hasOperations = false;
		try {
			// Checks only pending operations matching ARG1; OUT1 is 'false' on other systems or on
			// failure.
			if (Misc.isWindows()) {
				String installationDirectory = ip.substitute(ARG1);
				hasOperations = Misc
						.hasPendingFileRenameOperationsMatching(installationDirectory);
			}
		} finally {
			setVariable(ip, OUT1, Boolean.toString(hasOperations));
		}
	}

	private void removePendingFileRenameOperations(IAProxy ip)
			throws IOException {
		String installationDirectory = ip.substitute(ARG1);
		// Skipped for an empty ARG1, so the unfiltered removal happens only through the forced
		// variant.
		if (Misc.isWindows() && !installationDirectory.isEmpty()) {
			Misc.removePendingFileRenameOperations(installationDirectory);
		}
	}

	private void removePendingFileRenameOperationsForced(IAProxy ip)
			throws IOException {
		if (Misc.isWindows()) {
			// Removes all pending rename operations without a directory filter, on Windows only.
			Misc.removePendingFileRenameOperations();
		}
	}

	private void enforce64Bit(IAProxy ip) throws IOException {
		boolean not64Bit = !Misc.is64Bit();
		// OUT1 is set only on a non-64-bit system; on a 64-bit system it keeps any earlier value.
		if (not64Bit) {
			setVariable(ip, OUT1,
					"This Installation requires a 64 Bit Operating System!");
		}
	}

	private void checkDumpFileAccess(IAProxy ip) throws IOException {
		String dumpDirString = ip.substitute(ARG1);
		String pgUser = ip.substitute(ARG2);
		// Any access problem is thrown by PostgreSQLLoader and goes to the abort handling.
		PostgreSQLLoader.checkDumpFileAccess(dumpDirString, pgUser);
	}

	private void checkTomcatPortSelection(final IAProxy ip) {
		// Quotes become spaces that trim then removes at the ends, so '"8080,8005"' becomes
		// '8080,8005'. The list must hold at least two entries: the HTTP port first, then the
		// shutdown port.
		String tomcatPortsString = ip.substitute(ARG1).replace('"', ' ').trim();
		String[] ports = Misc
				.toStringArray(tomcatPortsString);
		String tomcatPortString = ports[0];
		String tomcatShutdownPortString = ports[1];
		String errorMessage = "";
		String outPort = tomcatPortString;
		String outShutdownPort = tomcatShutdownPortString;
		boolean runAsRoot;

		// Root privileges are assumed on Windows or when $PROP_TOMCAT_SERVICE_USER$ is exactly
		// 'root'; the flag is passed to each port check.
		if (Misc.isWindows()) {
			runAsRoot = true;
		} else {
			String tomcatServiceUser = ip
					.substitute("$PROP_TOMCAT_SERVICE_USER$");
			if ("root".equals(tomcatServiceUser.trim())) {
				runAsRoot = true;
			} else {
				runAsRoot = false;
			}
		}

		String useSecureConnectionString = ip
				.substitute("$PROP_USE_HTTPS_CONNECTION$");
		boolean isHTTPS = Misc
				.toBoolean(useSecureConnectionString);

		// With HTTPS on, the plain HTTP port is forbidden for Tomcat, and with HTTPS off the HTTPS
		// port is.
		int forbiddenPort = -1;
		if (isHTTPS) {
			forbiddenPort = PortChecker.HTTP_PORT;
		} else {
			forbiddenPort = PortChecker.HTTPS_PORT;
		}

		// PortChecker keeps the last checked port and error message as static state. Each is read
		// right after its check, before the next check replaces it.
		PortChecker.PortStatus portStatus = PortChecker.checkPort(tomcatPortString, PortChecker.HTTP_PORT,
				new int[] { forbiddenPort }, "Port", runAsRoot);
		if (portStatus == PortChecker.PortStatus.free) {
			outPort = String.valueOf(PortChecker.getLastPort());
		} else {
			errorMessage = "Specified Tomcat Port needs to be changed!\n"
					+ PortChecker.getLastErrorMessage() + "\n";
		}
		portStatus = PortChecker.checkPort(tomcatShutdownPortString, PortChecker.FIRST_NON_PRIVILEGED_PORT,
				null, "Shutdown Port", runAsRoot);
		if (portStatus == PortChecker.PortStatus.free) {
			outShutdownPort = String.valueOf(PortChecker.getLastPort());
		} else {
			errorMessage += "Specified Shutdown Port needs to be changed!\n"
					+ PortChecker.getLastErrorMessage() + "\n";
		}
		// The equal-port error is set only when both checks passed, so it never hides a more
		// specific message.
		if (errorMessage.isEmpty() && outPort.equals(outShutdownPort)) {
			errorMessage = "Tomcat Port must not be the same as Tomcat Shutdown Port!\n";
		}

		setVariable(ip, OUT1, outPort);
		setVariable(ip, OUT2, outShutdownPort);
		setVariable(ip, OUT3, errorMessage);
	}

	@SuppressWarnings("unused")
	public static void setProgressDescription(String description) {
		ProgressAccess progressAccess = getProgressAccess();
		if (progressAccess != null) {
			progressAccess.setProgressDescription(description);
		}
	}

	@SuppressWarnings("unused")
	public static void setProgressPercentage(float percentage) {
		ProgressAccess progressAccess = getProgressAccess();
		if (progressAccess != null) {
			progressAccess.setProgressPercentage(percentage);
		}
	}

	/**
	 * Also called by install and uninstall right after they store the handle, so the status text
	 * reaches the current proxy.
	 */
	public static void setProgressStatusText(String statusText) {
		ProgressAccess progressAccess = getProgressAccess();
		if (progressAccess != null) {
			progressAccess.setProgressStatusText(statusText);
		}
	}

	@SuppressWarnings("unused")
	public static void setProgressTitle(String title) {
		ProgressAccess progressAccess = getProgressAccess();
		if (progressAccess != null) {
			progressAccess.setProgressTitle(title);
		}
	}
}
