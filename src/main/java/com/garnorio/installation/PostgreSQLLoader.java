/*
 * Installs or upgrades a set of PostgreSQL databases from pg_restore dumps and then patches and
 * checks them, driven by fifteen positional arguments plus two optional database lists. main
 * checks the argument count, sets up password or ident authentication and an optional tablespace
 * resolver, then calls load. load parses and validates the arguments and builds an instance whose
 * loadPostgresql runs the whole sequence. That sequence prepares the application role, recreates
 * and restores each listed database, applies per-database and command patches, runs check scripts
 * that compare psql output with expected files, and removes the dump directory unless data is
 * kept. The static database lists and variableResolver are set before load runs and are read
 * throughout, and each step reports failure through the inherited _lastExitVal, which callers
 * check right after each call.
 */
package com.garnorio.installation;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

public class PostgreSQLLoader extends PSQL
{
    /**
     * Single dump files larger than 10*1024*1024 = 10,485,760 bytes are restored with several
     * pg_restore jobs; at or below this size one job is used.
     */
    private static final int PARALLEL_LOADING_FILE_SIZE_THRESHOLD = 10*1024*1024;

    /**
     * Upper bound on pg_restore jobs when PROP_PG_MAX_LOADER_PROCESSES gives no usable number; the
     * count actually used is also capped by the available processors.
     */
    private static final int DEFAULT_PG_MAX_LOADER_PROCESSES = 4;

    /**
     * Looked up through CommandExecutor's resolver in getLoaderProcessesCount, not through this
     * class's variableResolver, so tablespace.properties does not supply it.
     */
    private static final String PROP_PG_MAX_LOADER_PROCESSES = "PROP_PG_MAX_LOADER_PROCESSES";

    /**
     * Subdirectory of the dump directory that holds the <db>.check and <db>.out pairs run after
     * patching.
     */
    private static final String POST_PATCHING_CHECK_SCRIPT_SUBDIR = "qualify";

    private static final String FP_BASIC = "fp_basic";
    private static final String FP_CUSTOMER = "fp_customer";

    private static final String BDS_CUSTOMER = "bds_customer";
    private static final String BDS_BASIC = "bds_basic";

    /**
     * Directory under the patch script directory whose files, followed by those in its patchTag
     * subdirectory, are run by patchFiles.
     */
    private static final String PATCH_DIR_NAME	= "patch";

    private static final String  CLAZZ_NAME = "PostgreSQLLoader";
    private static final String  PGSQL_EXTENSION = ".pgsql";
    /**
     * A .su-pgsql script runs as the superuser given on the command line, while a .pgsql script
     * runs as the application database user.
     */
    private static final String  PGSQL_SU_EXTENSION = ".su-pgsql";
    private static final String  JAVASCRIPT_EXTENSION = ".js";
    private static final String  JAR_EXTENSION = ".jar";
    /**
     * Suffix of a single-file dump; split dumps use it as a prefix, e.g. bds_basic.dump.aa and
     * bds_basic.dump.ab.
     */
    private static final String  DUMP_EXTENSION = ".dump";

    private static final String BDS_CATALOG = "bds_catalog";
    /**
     * Default set of databases that may be loaded from the customer dump directory and that are
     * kept in place on upgrade; the seventeenth argument replaces it.
     */
    private static final String CUSTOMER_DATABASES = "bds_customer,fp_customer,bds_catalog";
    /**
     * Resolves to bds_basic,bds_customer,fp_customer,fp_basic, the list loadPostgresql uses when
     * no database list was given.
     */
    private static final String ALL_DATABASES_DEFAULT_BACKWARD_COMPATIBLE = BDS_BASIC + "," +  BDS_CUSTOMER + "," + FP_CUSTOMER + "," + FP_BASIC;

    /**
     * Printed on every argument error; the positional order given here must match the order in
     * which load reads args and the value of PGUSER_INDEX.
     */
    private static final String USAGE = CLAZZ_NAME + " patchScript-dir" +
            " dump-dir" +
            " upgrade(true|false)" +
            " cust-dump-dir |\"none\"" +
            " reloadDatabase(true|false)" +
            " checkDatabaseAfterReload(true|false)" +
            " checkDatabaseAfterPatching(true|false)" +
            " patchTag(dev|eval)" +
            " pgBinDir" +
            " pgUser" +
            " pgPassword" +
            " pgHost" +
            " pgPort" +
            " keepData(true|false)" +
            " installerDumpDir |\"none\"" +
            " [ databases-csv(fp_customer,bds_basic) ]\n" +
            "patch-Script-dir: Set to $INSTALLER_TEMP_DIR$/install during a standard installation.\n"+
            "                  If PROP_KEEP_DATA was set in bds-override.properties during installation this directory should \n" +
            "                  be available in PROP_DUMP_DIR/temp/install.\n" +
            "dump-dir:         Location of the bds-supplied dump files\n" +
            "upgrade:          If set to true existing customer databases will not be dropped and reloaded\n" +
            "cust-dump-dir:    If set different than \"none\" and upgrade is not set load customer databases from dumps in cust-dump-dir\n" +
            "reloadDatabase:   If set to false skips dropping, creating and loading of databases. All other actions \n" +
            "                  e.g. ensure blackduck user and password, execution of patch psql scripts and patch executables as well as \n" +
            "                  post-patch check scripts are executed.\n" +
            "checkDatabaseAfterReload:\n" +
            "                  If set to false skips executing the per database check-scripts for bds supplied dumps.\n" +
            "                  Check scripts are never executed for customer dumps.\n" + "checkDatabaseAfterPatching:\n" +
            "                  If set to false skips executing the \"" + POST_PATCHING_CHECK_SCRIPT_SUBDIR + "\" check scripts." +
            "patchTag:         Used to select patch scripts for full (dev) and try-and-buy (eval) version.\n" +
            "pgBinDir:         PostgreSQL bin directory as specified in $PROP_POSTGRESQL_BASE_DIR$/bin, usually on \n" +
            "                  Linux /opt/blackduck/product-name/postgresql/bin.\n" +
            "pgUser:           PostgreSQL super user e.g. bds-protexip.\n" +
            "pgPassword:       PostgreSQL super user password (not used on Linux due to user-ident-authentication via su/runuser)\n" +
            "pgHost:           127.0.0.1 (not used on Linux due to user-ident-authentication)\n" +
            "pgPort:           Should be set to 55432 for standard installations.\n" +
            "keepData:         Dump files and check scripts are being deleted during the load phase to gain room while the database is growing.\n" +
            "                  Setting keepData to true prevents the deletion.\n" +
            "installerDumpDir: Directory on the installer media containg the database dumps\n" +
            "databases:        Optional; comma separated database names as one argument. Loads and patches only databases contained in the list.\n" +
            "                  If not specified uses "+ ALL_DATABASES_DEFAULT_BACKWARD_COMPATIBLE +
            "customer-dbs:     Optional; comma separated list of database names loadable from the cust-dumps directory"+
            "                  If not specified uses "+ CUSTOMER_DATABASES;

    /**
     * Position of pgUser among the fifteen arguments: patchScriptDir 0, dumpDir 1, upgrade 2,
     * cust-dump-dir 3, reload 4, two check flags 5 and 6, patchTag 7, pgBinDir 8, pgUser 9.
     */
    private static final int PGUSER_INDEX = 9;

    /**
     * load demands exactly this many arguments; main strips the extra database lists at positions
     * 15 and 16 before calling it.
     */
    public static final int ARGS_COUNT = 15;

    /**
     * On Linux a .lax patch is run by sh under its own name with this suffix removed.
     */
    private static final String LAX = ".lax";

    /**
     * Null means no list was given. The dump directory is then required, and defaults are applied
     * once loading starts.
     */
    private static String[] _databases = null;
    /**
     * Membership decides three things: whether a database may load from the customer dump
     * directory, whether an existing copy is kept on upgrade, and whether load requires the dump
     * directory to exist.
     */
    private static String[] _customerDatabases = Misc.toStringArray(CUSTOMER_DATABASES);

    /**
     * Command patch suffixes picked up by patchFiles on Windows; .js and .jar appear in both
     * platforms' lists.
     */
    private static final String[] CMD_INCLUSIONS_WIN = { ".bat", ".exe" , PostgreSQLLoader.JAVASCRIPT_EXTENSION, PostgreSQLLoader.JAR_EXTENSION };
    /**
     * Linux has .sh and .lax in place of .bat and .exe, so batch files and executables are not
     * picked up there.
     */
    private static final String[] CMD_INCLUSIONS_LINUX = { ".sh" , ".lax", PostgreSQLLoader.JAVASCRIPT_EXTENSION, PostgreSQLLoader.JAR_EXTENSION };

    /**
     * Exits with 1 when there are too few arguments or when any exception escapes, and otherwise
     * exits with load's result.
     */
    public static void main(String args[])
    {
        int result = 0;
        String[] myArgs = null;
        try
        {
            if(args.length < ARGS_COUNT )
            {
                System.out.println(USAGE + "Missing "+ (ARGS_COUNT - args.length) + " arguments.");
                System.exit(1);
            }
            
            // With 16 arguments args[15] is the database list, and with 17 args[16] also replaces
            // the customer list; args is then cut to its first 15 so that load's exact-count check
            // passes.
            if(args.length > ARGS_COUNT )
            {
            	specifyAllDatabases(args[ARGS_COUNT]);
            	myArgs = args;
            	args = new String[ARGS_COUNT];
            	System.arraycopy(myArgs, 0, args, 0, ARGS_COUNT);
            }
            
            // myArgs is non-null only when extra arguments were given, so the seventeenth argument
            // is read only when it is present.
            if(myArgs != null && myArgs.length > ARGS_COUNT+1)
            {
            	specifyCustomerDatabases(myArgs[ARGS_COUNT+1]);
            }
            // Windows sets PSQL up for password authentication; elsewhere ident authentication is
            // used, switching to the pgUser account with runuser or su under bash.
            if(Misc.isWindows())
            {
            	PSQL._initializePostgresAuthenticationViaPassword();
            }
            else
            {
                boolean runuser = false;
                CommandExecutor ce = new CommandExecutor();
                // runuser is preferred whenever the shell resolves it with exit code 0; otherwise
                // su is used.
                int exitVal = ce.execute("sh","-c", "type runuser");
                if(exitVal == 0)
                {
                    runuser = true;
                }
                
                ce = new CommandExecutor();
                ce.setProvideResult(true);
                // Result capture is turned on so that the path can be read from the output of
                // type.
                exitVal = ce.execute("sh","-c", "type bash");
                if(exitVal != 0)
                {
                    System.out.println("Couldn't locate bash! Exiting...");
                    System.exit(1);
                }
                CommandExecutor.Result r = ce.getResult();
                String stdout = r.getStdout();
                // Takes the last space- or tab-separated word of the output, e.g. "bash is
                // /bin/bash" gives "/bin/bash".
                String[] s = stdout.split("[ \t]");
                String shellLocation = s[s.length -1].trim();
                
                System.out.println("Bash is: " + shellLocation);

                // The pgUser argument is also the account passed to the ident setup.
                String postgresIdentUser = args[PGUSER_INDEX].trim();
                String suCommand = (runuser ? "runuser" : "su");
                PSQL._initializePostgresAuthenticationViaIdent(suCommand, shellLocation, postgresIdentUser);
            }
            
            // A tablespace.properties file in the working directory enables per-database
            // tablespaces; without it variableResolver stays null and databases are created
            // without a tablespace.
            File tablespaceProps = new File("tablespace.properties");
            if(tablespaceProps.exists())
            {
            	final ConfigProperties props = new ConfigProperties("tablespace.properties");
	            // This class calls only substituteVariable, in createAndLoad, which returns the
	            // raw property value or null when the key is absent; the other two methods always
	            // return null.
	            setVariableResolver(new ConfigProperties.VariableResolver()
	            {
	                @Override
	                public String getVariable(String variableName)
	                {
	                    return null;
	                }
	
	                @Override
	                public String substituteExpression(String expression)
	                {
	                    return null;
	                }
	
	                @Override
	                public String substituteVariable(String variableName)
	                {
	                	return props.getProperties().getProperty(variableName);
	                }
	            });
            }

            // load returns 1 for argument and directory errors, and that value becomes the process
            // exit code.
            result = load(args);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            System.exit(1);
        }
        System.exit(result);
    }

    /**
     * Set only from main; createAndLoad reads PROP_TABLESPACE_<DB> and
     * PROP_TABLESPACE_LOCATION_<DB> through it.
     */
    private static ConfigProperties.VariableResolver variableResolver = null;

    String _patchScriptDir;
    boolean _isUpgrade;
    boolean _reloadDatabase;
    boolean _checkDatabaseAfterReload;
    boolean _checkDatabaseAfterPatching;
    String _dumpDir;
    String _custDumpDir;
    String _patchTag;
    boolean _keepData;

    /**
     * Null when "none" or an empty string was given; loadPostgresql replaces it with _dumpDir
     * before any loading or patching starts.
     */
    private String _installerDumpDir;
    

    static void setVariableResolver(ConfigProperties.VariableResolver variableResolver)
    {
        PostgreSQLLoader.variableResolver = variableResolver;
    }

    /**
     *
     * @param patchScriptDir Location of the patch scripts (usually {INSTALLER_TEMP}/install if keep data is
     *        not set in the bds-override. Otherwise it should be resolved to PROP_DUMP_DIR/temp/install)
     * @param dumpDir Location of the bds-supplied dump files
     * @param custDumpDir Location of customer supplied dump files (optional and should be set to null if no dumps
     *        are supplied) ignored if isUpgrade if set to true.
     * @param installerDumpDir Directory on the installer media containg the database dumps
     * @param reloadDatabase Whether the database should be reloaded or just be subjected to post-load actions
     * @param patchTag Used to select patch scripts for full (dev) and try-and-buy (eval) version.
     * @param pgBinaryPath PostgreSQL bin directory e.g. on Linux /opt/blackduck/product-name/postgresql/bin, on Windows \Black Duck\protexip\postgresql\bin
     */
    public PostgreSQLLoader(String patchScriptDir, String dumpDir,
            boolean isUpgrade, String custDumpDir, String installerDumpDir, boolean reloadDatabase,
            boolean checkDatabaseAfterReload, boolean checkDatabaseAfterPatching,
            String patchTag, String pgBinaryPath, String pgHost, String pgPort, boolean keepData)
    {
        // Only stores the values; argument checking happens in load.
        super(pgBinaryPath, pgHost, pgPort);
        _patchScriptDir = patchScriptDir;
        _isUpgrade = isUpgrade;
        _custDumpDir = custDumpDir;
        _installerDumpDir = installerDumpDir;
        _reloadDatabase = reloadDatabase;
        _checkDatabaseAfterReload = checkDatabaseAfterReload;
        _checkDatabaseAfterPatching = checkDatabaseAfterPatching;
        _dumpDir = dumpDir;
        _patchTag = patchTag;
        _keepData = keepData;
    }

    /**
     * @return true if at least one database other than a customer base should be processed
     */
    private static boolean hasInstallationOnlyDatabaseSpecified()
    {
    	// No list means the default list applies, and it holds bds_basic and fp_basic, neither of
    	// which is in the default customer list, so the dump directory is needed.
    	if(_databases == null)
    	{
    		return(true);
    	}

    	// E.g. with _databases {fp_customer, bds_customer} and the default customer list every
    	// entry is a customer database, the result is false, and load does not require dumpDir to
    	// exist.
    	for(String database : _databases)
    	{
    		if(!isCustomerDatabase(database))
    		{
    			return(true);
    		}
    	}
    	return(false);
    }

    private static boolean isCustomerDatabase(String database)
    {
    	// Exact, case-sensitive match, so "FP_CUSTOMER" is not treated as a customer database.
    	for(String customerDatabase : _customerDatabases)
    	{
    		if(customerDatabase.equals(database))
    		{
    			return(true);
    		}
    	}
    	return(false);
    }

    /**
     * Must run after specifyAllDatabases and specifyCustomerDatabases, because the dump directory
     * check depends on both lists; returns 1 with usage text on any invalid argument, and
     * otherwise returns loadPostgresql's result.
     */
    public static int load(String[] args)
    {
        int retVal = 0;
        // Callers with extra arguments must trim them first, as main does.
        if(args.length != ARGS_COUNT )
        {
            System.out.println(USAGE + "Missing " +  (ARGS_COUNT - args.length) + " arguments.");
            return(1);
        }

        int i = 0;
        String patchScriptDir = args[i++];
        File f = new File(patchScriptDir);
        if(! (f.exists() && f.isDirectory()))
        {
            System.out.println(patchScriptDir + " invalid.");
            System.out.println(USAGE);
            return(1);
        }

        String dumpDir = args[i++];
        if(hasInstallationOnlyDatabaseSpecified())
        {
            f = new File(dumpDir);
            if(! (f.exists() && f.isDirectory()))
            {
                System.out.println(dumpDir + " invalid.");
                System.out.println(USAGE);
                return(1);
            }
        }

        String upgradeBool = args[i++];
        // Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" means false.
        boolean isUpgrade = Boolean.parseBoolean(upgradeBool);

        String custDumpDir = args[i++];
        // "none" in any case, or an empty string, means no customer dumps.
        if(custDumpDir.equalsIgnoreCase("none") || custDumpDir.equals(""))
        {
            custDumpDir = null;
        }

        String reloadDatabaseBool = args[i++];
        boolean reloadDatabase = Boolean.parseBoolean(reloadDatabaseBool);

        String checkDatabaseAfterReloadBool = args[i++];
        boolean checkDatabaseAfterReload = Boolean.parseBoolean(checkDatabaseAfterReloadBool);

        String checkDatabaseAfterPatchingBool = args[i++];
        boolean checkDatabaseAfterPatching = Boolean.parseBoolean(checkDatabaseAfterPatchingBool);

        String patchTag = args[i++];

        String pgBinPath = args[i++];
        f = new File(pgBinPath);
        if(! (f.exists() && f.isDirectory()))
        {
            System.out.println(pgBinPath + " invalid.");
            System.out.println(USAGE);
            return(1);
        }

        String pgUser = args[i++];

        String pgPassword = args[i++];
        // A non-empty value from Misc.getText replaces the password argument; otherwise the
        // argument is used as given.
        String newPw = Misc.getText(pgPassword);
        if(newPw != null && !newPw.isEmpty())
        {
        	pgPassword = newPw;
        }

        String pgHost = args[i++];
        String pgPort = args[i++];

        boolean keepData = Boolean.parseBoolean(args[i++]);

        String installerDumpDir = args[i++];
        if(installerDumpDir.equals("") || installerDumpDir.equalsIgnoreCase("none"))
        {
            installerDumpDir = null;
        }

        PostgreSQLLoader pgLoader = new PostgreSQLLoader(patchScriptDir, dumpDir,
            isUpgrade, custDumpDir, installerDumpDir, reloadDatabase, checkDatabaseAfterReload,
            checkDatabaseAfterPatching, patchTag, pgBinPath, pgHost, pgPort, keepData);

        // !keepData: check files are deleted after a matching comparison only when data is not
        // kept.
        retVal = pgLoader.loadPostgresql(pgUser, pgPassword, !keepData);

        System.out.println("PGLoader returned: " + retVal);
        return(retVal);
    }
    
    /**
     * Stops at the first failure and returns its code, while any IOException, including each patch
     * failure thrown by patchDatabase or patchFiles, becomes 1. The role is prepared before any
     * database work, every database is loaded before any is patched, and command patches run only
     * after all database patches.
     */
    private int loadPostgresql(String pgUser, String pgPassword, boolean deleteCheckScriptsIfIdentical)
    {
        int retVal = 0;
        try
        {
            retVal = preparePostgresql(pgUser, pgPassword);
            if(retVal != 0)
            {
                System.out.println("Load failed: Couldn't prepare database for imports");
                return(retVal);
            }
            // _databases is still null here when main got no list or only a blank one.
            if(_databases == null)
            {
            	System.out.println("Warning: Databases not explicitly specified. Using protexIP default databases...");
            	// Default databases, in the order bds_basic, bds_customer, fp_customer, fp_basic.
            	specifyAllDatabases(ALL_DATABASES_DEFAULT_BACKWARD_COMPATIBLE);
            }
            // The installer dumps, and the install patch directory below, are then read from the
            // bds dump directory.
            if(_installerDumpDir == null)
            {
            	_installerDumpDir = _dumpDir;
            }
            // With reloadDatabase false nothing is dropped, created or restored, but role setup,
            // patches and checks still run.
            if(_reloadDatabase)
            {
                String message = "Load failed: Couldn't successfully import into ";
                for(String database : _databases)
                {
                	boolean isCustomerDB = isCustomerDatabase(database);
                	// Only customer databases may be loaded from the customer dump directory, and not
                	// on upgrade; all others use the installer dumps.
                	String custDumpDir = isCustomerDB && !_isUpgrade ? _custDumpDir : null;
                    retVal = createAndLoad(database, _dumpDir, custDumpDir, _installerDumpDir, pgUser, pgPassword, _isUpgrade, isCustomerDB, _checkDatabaseAfterReload, deleteCheckScriptsIfIdentical);
                    if(retVal != 0)
                    {
                        System.out.println(message + database);
                        return(retVal);
                    }
                }
            }
            String patchRootDir = _patchScriptDir;
            for (String dbName : _databases)
            {
                // Ensures plpgsql in each database, including those that were not reloaded, before
                // its patches run; createLang leaves _lastExitVal at 0 when the language is
                // already present.
                createLang("plpgsql", pgUser, pgPassword, dbName);
                if(_lastExitVal != 0)
                {
                    return(_lastExitVal);
                }
                // Patches come first from the patch script directory and then from
                // <installerDumpDir>/install, each as <dir>/<db> followed by
                // <dir>/<db>/<patchTag>; pgUser and pgPassword are passed as the superuser
                // credentials.
                patchDatabase(patchRootDir, dbName, _patchTag, pgUser, pgPassword);
                patchDatabase(_installerDumpDir + File.separator + "install", dbName, _patchTag, pgUser, pgPassword);
            }
            // Command patches run once, after every database is patched, from
            // <patchScriptDir>/patch and then from <patchScriptDir>/patch/<patchTag>.
            patchFiles(patchRootDir, _patchTag);
            
            if(_checkDatabaseAfterPatching)
            {
                System.out.println("Going to check databases after patching...");
                for (String dbName : _databases)
                {
                    // The qualify checks run as the application user against
                    // <dumpDir>/qualify/<db>.check; a missing check or expected-output file counts
                    // as a pass.
                    retVal = checkDatabase(dbName, getBdsDatabaseUser(), getBdsDatabasePassword(),
                        _dumpDir + File.separator + POST_PATCHING_CHECK_SCRIPT_SUBDIR, deleteCheckScriptsIfIdentical);
                    if(retVal != 0)
                    {
                        System.out.println("Qualify check script for " + dbName + " failed.");
                        return(retVal);
                    }
                }
            }
            else
            {
                System.out.println("Option to check databases after patching was not selected.");
            }
            // Reached only after every step succeeded; it does nothing when keepData is set.
            cleanupDumpDirectory(_dumpDir);
        }
        catch(IOException ex)
        {
            return(1);
        }
        return(0);
    }

    private void cleanupDumpDirectory(String dumpDir)
    {
        if(_keepData)
        {
            return;
        }
        System.out.println("Cleaning up dump directory " + dumpDir);
        Misc.deleteDirectory(dumpDir, false, false);
    }

    /**
     * Uses the superuser to make sure the application role exists, resets its password, grants
     * createdb and installs plpgsql, running every statement in template1; returns 1 at the first
     * failing step and 0 otherwise.
     */
    private int preparePostgresql(String pgUser, String pgPassword) throws IOException
    {
        CommandExecutor.suppressNextLog();
        String bdsDatabaseUser = getBdsDatabaseUser();
        // The count is 0 or 1, since rolname is unique in pg_roles.
        int userExists = executePSQLWithResultInt(true, "select count(*) from pg_catalog.pg_roles where rolname = '"
            + bdsDatabaseUser + "';", pgUser, pgPassword, "template1");
        if(_lastExitVal != 0)
        {
            System.out.println("Couldn't check existence of required database user");
            return(1);
        }
        // The password is reset for an existing role too, so after success it matches
        // getBdsDatabasePassword.
        if(userExists == 0)
        {
            CommandExecutor.suppressNextLog();
            executePSQL(true, "create user " + bdsDatabaseUser, pgUser, pgPassword, "template1");
            if(_lastExitVal != 0)
            {
                System.out.println("Couldn't create user " + bdsDatabaseUser);
                return(1);
            }
        }

        String bdsDatabasePassword = getBdsDatabasePassword();
        CommandExecutor.suppressNextLog();
        executePSQL(true, "alter user " + bdsDatabaseUser + " with password '" +
                bdsDatabasePassword + "'", pgUser, pgPassword, "template1");
        if(_lastExitVal != 0)
        {
            System.out.println("Couldn't change password for required database user");
            return(1);
        }

        CommandExecutor.suppressNextLog();
        executePSQL(true, "alter role " + bdsDatabaseUser + " createdb", pgUser, pgPassword, "template1");
        if(_lastExitVal != 0)
        {
            System.out.println("Couldn't grant createdb for required database user");
            return(1);
        }

        String language = "plpgsql";
        createLang(language, pgUser, pgPassword, "template1");
        if(_lastExitVal != 0)
        {
            System.out.println("Couldn't create " + language);
            return(1);
        }
        return(_lastExitVal);
    }

    /**
     * Idempotent: queries pg_language in the target database and runs the createlang binary only
     * when the language is absent. Failures are not returned but left in _lastExitVal, which every
     * caller checks; when the language already exists, the query's exit value of 0 stays there.
     */
    private void createLang(String language, String pgUser, String pgPassword, String dbName) throws IOException
    {
        int plpgsqlInstalled = executePSQLWithResultInt(true, "select count(*) from pg_catalog.pg_language where lanname='" +
                language + "';", pgUser, pgPassword, dbName);
        if(_lastExitVal != 0)
        {
            System.out.println("Couldn't check whether " + language + " is installed!");
            return;
        }

        if(plpgsqlInstalled != 0)
        {
            System.out.println("Language " + language + " is already installed.");
            return;
        }

        Map<String, String> envMap = addEnv(pgUser, pgPassword, dbName);
        PSQL.PostgresCommandExecutor ce = new PSQL.PostgresCommandExecutor(this, envMap);

        System.out.println("Creating language " + language);
        _lastExitVal = ce.execute(true, new String[] {_pgBinaryPath + File.separator + "createlang", language});
    }

    /**
     * Selects names that start with the prefix; getDumpFiles passes "<db>.dump" so that split
     * parts such as bds_basic.dump.aa match.
     */
    class PrefixFileNameFilter implements FilenameFilter
    {
        String _prefix = null;

        public PrefixFileNameFilter(String prefix)
        {
            this._prefix = prefix;
        }

        @Override
        public boolean accept(File dir, String name)
        {
            return name.startsWith(_prefix);
        }
    }

    /**
     * Accepts a name that ends with any of the suffixes, whatever their order; an empty suffix
     * array accepts nothing.
     */
    class SuffixFileNameFilter implements FilenameFilter
    {
        String[] _suffixes = null;

        public SuffixFileNameFilter(String suffix)
        {
        	_suffixes = new String[] {suffix};
        }
        public SuffixFileNameFilter(String[] suffix)
        {
        	_suffixes = suffix;
        }

        @Override
        public boolean accept(File dir, String name)
        {
        	if(_suffixes.length > 0)
        	{
        		for(String suffix : _suffixes)
        		{
        			if(name.endsWith(suffix))
        			{
        				return(true);
        			}
        		}
        	}
        	return(false);
        }
    }

    /**
     * Removes the bds-supplied <db>.check and <db>.out after a successful load unless keepData is
     * set; checkDatabase may already have deleted them.
     */
    private void deleteDBCheckFiles(String dbName, String dumpDir)
    {
        if(_keepData)
        {
            return;
        }

        Misc.deleteFile(dumpDir + File.separator + dbName + ".check");
        Misc.deleteFile(dumpDir + File.separator + dbName + ".out");
    }

    private void deleteDumpFiles(File[] dumpFiles)
    {
        // Nothing is deleted after a failed command, so the dumps remain when a restore did not
        // succeed.
        if(dumpFiles.length == 0 || _keepData || (_lastExitVal != 0))
        {
            return;
        }
        else
        {
            for(File file : dumpFiles)
            {
                Misc.deleteFile(file);
            }
        }
    }

    private File[] getDumpFiles(String dbName, String dumpDir)
    {
        return(getDumpFiles(dbName, dumpDir, DUMP_EXTENSION));
    }

    /**
     * An exact <db><ext> file wins; otherwise every file whose name starts with <db><ext> is
     * taken, e.g. fp_basic.dump.aa and fp_basic.dump.ab. A missing or unreadable directory gives
     * an empty array, never null. Several parts are sorted with SimpleFileComparator, which fixes
     * the order in which loadDumps joins or streams them.
     */
    private File[] getDumpFiles(String dbName, String dumpDir, String extension)
    {
        String dumpData = dumpDir + File.separator + dbName + extension;
        File[] dumpFiles = null;
        File singleDumpFile = new File(dumpData);
        if(singleDumpFile.exists())
        {
            dumpFiles = new File[]{singleDumpFile};
        }
        else
        {
            File dumpDirectory = new File(dumpDir);
            dumpFiles = dumpDirectory.listFiles(new PrefixFileNameFilter(dbName + extension));
        }
        if(dumpFiles == null)
        {
            dumpFiles = new File[0];
        }
        if(dumpFiles.length > 1)
        {
            Arrays.sort(dumpFiles, new SimpleFileComparator());
        }
        return(dumpFiles);
    }

    private File[] getPatchFiles(String patchDir, String[] suffixes)
    {
        FilenameFilter filter = new SuffixFileNameFilter(suffixes);
        return getPatchFiles(patchDir, filter);
    }
    
    /**
     * A missing directory and an empty listing both give an empty array and one printed message,
     * so callers loop without checks; two or more files are sorted with SimpleFileComparator, and
     * that sort sets the order in which patches are applied.
     */
    private File[] getPatchFiles(String patchDir, FilenameFilter filter)
    {
        File[] patchFiles = null;
        File directory = new File(patchDir);
        String message = "No patch files in " + patchDir;
        if(!directory.exists())
        {
            message += " (Directory doesn't exist)";
        }
        else
        {
            patchFiles = directory.listFiles(filter);
        }
        if(patchFiles == null)
        {
            patchFiles = new File[0];
        }
        if(patchFiles.length > 1)
        {
            Arrays.sort(patchFiles, new SimpleFileComparator());
        }
        else if(patchFiles.length == 0)
        {
            System.out.println(message);
        }
        return(patchFiles);
    }

    /**
     * Applies every .pgsql, .su-pgsql, .js and .jar file in one directory in sorted order, and
     * throws IOException at the first failure so that later patches are skipped. Before each
     * script runs, the working directory is set to the script's parent. dbAdmin and
     * dbAdminPassword are the superuser credentials, used for .su-pgsql scripts and handed to the
     * jar and JavaScript environments.
     */
    protected void patchDatabase(String fullPath, String dbName, String dbAdmin, String dbAdminPassword) throws IOException
    {
    	String pgUser = null;
    	String pgPassword = null;

        File[] patchFiles = getPatchFiles(fullPath, new String[] {PGSQL_EXTENSION, PGSQL_SU_EXTENSION, JAVASCRIPT_EXTENSION, JAR_EXTENSION });
        for(File patchFile : patchFiles)
        {
            String scriptDir = patchFile.getParentFile().getCanonicalPath();
            setExecDir(scriptDir);

            // A .su-pgsql script runs as the superuser, and every other file runs as the
            // application user.
            if(patchFile.getName().endsWith(PGSQL_SU_EXTENSION))
            {
            	pgUser = dbAdmin;
            	pgPassword = dbAdminPassword;
            }
            else
            {
            	pgUser = getBdsDatabaseUser();
            	pgPassword = getBdsDatabasePassword();
            }
            System.out.println("Applying patch " + patchFile.getCanonicalPath());
            CustomActionEntry.setProgressStatusText("Upgrading " + dbName + ": " + patchFile.getName());

            if(patchFile.getName().endsWith(JAR_EXTENSION))
            {
                try
                {
                    JarExecutor executor = new JarExecutor();
                    executor.fillEnvMap(_pgHost, _pgPort, dbName, pgUser, pgPassword, _pgBinaryPath, dbAdmin, dbAdminPassword, scriptDir);
                    _lastExitVal = executor.execute(patchFile);
                }
                catch(IOException ex)
                {
                    System.err.println("Jar execution failed.");
                    ex.printStackTrace();
                    throw(ex);
                }
            }
            else if(patchFile.getName().endsWith(JAVASCRIPT_EXTENSION))
            {
                boolean failed = false;

                try
                {
                    // The thread count is derived from the file name by
                    // DatabaseScriptExecutor.parseNumThreads.
                    int numThreads = DatabaseScriptExecutor.parseNumThreads(patchFile.getName());
                    DatabaseScriptExecutor executor = new DatabaseScriptExecutor(_pgHost, _pgPort, dbName, pgUser, pgPassword);
                    executor.fillEnvMap(_pgBinaryPath, dbAdmin, dbAdminPassword, scriptDir);
                    // eval returns one entry per thread; any Exception entry marks the patch as
                    // failed, but every thread's error is printed before the IOException is
                    // thrown.
                    Object[] results = executor.eval(patchFile, numThreads);
                    for (int i = 0; i < results.length; i++)
                    {
                        if (results[i] instanceof Exception)
                        {
                            failed = true;
                            System.err.println("JavaScript execution failed (thread " + i + ").");
                            ((Exception)results[i]).printStackTrace();
                        }
                    }
                }
                catch(IOException ex)
                {
                    System.err.println("JavaScript execution failed.");
                    ex.printStackTrace();
                    throw(ex);
                }

                if (failed)
                {
                    throw new IOException();
                }
            }
            else
            {
            	this.executePSQLFromFile(patchFile, pgUser, pgPassword, dbName);
            }

            // A non-zero exit value from the jar or psql run aborts the directory with an
            // IOException that names the script.
            if(_lastExitVal != 0)
            {
                String message = dbName + ": Failed to execute patch script " + patchFile.getCanonicalPath();
                System.out.println(message);
                throw new IOException(message);
            }
        }
    }

    /**
     * E.g. patchPath /tmp/install, dbName fp_basic and tag eval apply /tmp/install/fp_basic and
     * then /tmp/install/fp_basic/eval; a missing directory only prints a message.
     */
    private void patchDatabase(String patchPath, String dbName, String patchTag, String dbAdmin, String dbAdminPassword) throws IOException
    {
    	// Apply "invariant" patch files under patch/$DATABASE_NAME
    	String fullPath = patchPath + File.separator + dbName;
    	patchDatabase(fullPath, dbName, dbAdmin, dbAdminPassword);
    	// Apply patch files tagged dev or eval under patch/$DATABASE_NAME/dev or patch/$DATABASE_NAME/eval subdirectory...
    	fullPath = fullPath + File.separator + patchTag;
    	patchDatabase(fullPath, dbName, dbAdmin, dbAdminPassword);
    }

    /**
     * Runs the platform's command patches in a directory. .js files are evaluated in-process with
     * no exit code check. .bat files run through "cmd /c", .exe files run directly, .jar files run
     * through JarExecutor, and everything else runs with "sh". A non-zero exit code throws an
     * IOException.
     */
    private void patchFiles(String patchPath) throws IOException
    {
    	String[] inclusions = null;

        if(Misc.isWindows())
        {
            inclusions = CMD_INCLUSIONS_WIN;
        }
        else
        {
        	inclusions = CMD_INCLUSIONS_LINUX;
        }
        CommandExecutor ce = new CommandExecutor();

        // Every command runs with the patch directory as its working directory.
        ce.setExecDir(patchPath);
        File[] patchFiles = getPatchFiles(patchPath, inclusions);

        for(File patchFile : patchFiles)
        {
            String fileName = patchFile.getCanonicalPath();
            System.out.println("Applying patch " + fileName);
            CustomActionEntry.setProgressStatusText("Applying patch:" + patchFile.getName());
            String[] command = null;
            if(patchFile.getName().endsWith(JAVASCRIPT_EXTENSION))
            {
                ScriptExecutor executor = new ScriptExecutor();
                executor.eval(patchFile);
            }
            else
            {
                if(fileName.endsWith(".bat"))
                {
                    command = new String[]{"cmd", "/c", fileName};
                }
                else if(fileName.endsWith(".exe"))
                {
                    command = new String[]{fileName};
                }
                else
                {
                    if(fileName.endsWith(LAX))
                    {
                        // E.g. /p/patch/run.lax is executed as "sh /p/patch/run".
                        fileName = fileName.substring(0, fileName.length() - LAX.length());
                    }
                    command = new String[]{"sh", fileName};
                }
                // A .jar runs through JarExecutor, with its .args file, as in patchDatabase.
                int exitVal = fileName.endsWith(JAR_EXTENSION) ? new JarExecutor().execute(patchFile) : ce.execute(command);
                if(exitVal != 0)
                {
                    String message = CLAZZ_NAME + ".patchFiles: Unable to apply patch " + fileName;
                    System.out.println(message);
                    throw new IOException(message);
                }
            }
        }
    }

    /**
     * E.g. patchPath /tmp/install with tag dev runs /tmp/install/patch and then
     * /tmp/install/patch/dev.
     */
    private void patchFiles(String patchPath, String patchTag) throws IOException
    {
    	// Apply "invariant" patch files under patch/
    	String fullPath = patchPath + File.separator + PATCH_DIR_NAME;
    	patchFiles(fullPath);
    	// Apply patch files tagged dev or eval under patch/dev or patch/eval subdirectory...
    	fullPath = fullPath + File.separator + patchTag;
    	patchFiles(fullPath);
    }

    /**
     * Creates or recreates one database, restores its dumps, analyzes it and optionally checks it,
     * returning 0 or the failing exit code. Dumps come from custDumpDir when one is given and from
     * installerDumpDir otherwise, while check files always come from dumpDir. isSkipableOnUpgrade
     * receives the customer-database flag, so on upgrade an existing customer database is left as
     * it is apart from plpgsql.
     */
    private int createAndLoad(String dbName, String dumpDir, String custDumpDir, String installerDumpDir, String pgUser,
        String pgPassword, boolean isUpgrade, boolean isSkipableOnUpgrade, boolean checkDatabaseAfterReload, boolean deleteCheckScriptsIfIdentical) throws IOException
    {
        boolean hasUserDump = false;
        File[] dumpFiles = null;
        
        if(custDumpDir != null)
        {
            dumpFiles = getDumpFiles(dbName, custDumpDir);
            hasUserDump = true;
        }
        else
        {
            dumpFiles = getDumpFiles(dbName, installerDumpDir);
        }

        // When no dump is found, this database stops here before anything is dropped.
        if(dumpFiles == null || dumpFiles.length == 0)
        {
            System.out.println("Couldn't find import file for database " + dbName +
                " at location " + (custDumpDir != null ? custDumpDir : dumpDir));
            return(1);
        }

        try
        {
            String tablespaceName = null;
            String tablespaceLocation = null;
            // E.g. for fp_basic the resolver is asked for PROP_TABLESPACE_FP_BASIC; only a
            // non-empty name triggers the PROP_TABLESPACE_LOCATION_FP_BASIC lookup, and an empty
            // name becomes null so that no tablespace is used.
            if(variableResolver != null)
            {
            	String variable = "PROP_TABLESPACE_" + dbName.toUpperCase();
	            tablespaceName = variableResolver.substituteVariable(variable);
	            if(tablespaceName != null && !tablespaceName.isEmpty())
	            {
	            	variable = "PROP_TABLESPACE_LOCATION_" + dbName.toUpperCase();
	            	tablespaceLocation = variableResolver.substituteVariable(variable);
	            }
	            else
	            {
	            	tablespaceName = null;
	            }
            }
            boolean databaseExists = doesDatabaseExist(dbName, pgUser, pgPassword);
            if(databaseExists)
            {
                // Existing customer data survives an upgrade: the database only gets plpgsql, and
                // the method returns without loading anything.
                if(isUpgrade && isSkipableOnUpgrade)
                {
                    createLang("plpgsql", pgUser, pgPassword, dbName);
                    if(_lastExitVal != 0)
                    {
                    	return _lastExitVal;
                    }
                    return 0;
                }
                dropAndCreateDatabase(dbName, tablespaceName, tablespaceLocation, pgUser, pgPassword, "template1");
            }
            else
            {
                createDatabase(dbName, tablespaceName, tablespaceLocation, pgUser, pgPassword, "template1");
            }

            // _lastExitVal here holds the result of the create or drop-and-create call.
            if(_lastExitVal != 0)
            {
                return(_lastExitVal);
            }

            System.out.println("Loading exported data. This may take a while... ");
            String currentDumpDir = (custDumpDir != null ? custDumpDir : dumpDir);
            
            int processors = getLoaderProcessesCount();
            System.out.println("Loading...");

            boolean usedParallelLoading = loadDumps(dumpFiles, hasUserDump, currentDumpDir, dbName, pgUser, pgPassword, processors);
            
            // A failed parallel restore is followed by a drop and recreate, so the single-job
            // retry starts from an empty database; a failed single-job restore is not retried.
            if ((this._lastExitVal != 0) && usedParallelLoading)
            {
                System.out.println("Parallel loading failed! Attempting simple load instead.");
                this._lastExitVal = 0;
                dropAndCreateDatabase(dbName, tablespaceName, tablespaceLocation, pgUser, pgPassword, "template1");
                if (this._lastExitVal == 0)
                {
                    loadDumps(dumpFiles, hasUserDump, currentDumpDir, dbName, pgUser, pgPassword, 1);
                }
            }

            if(_lastExitVal != 0)
            {
                System.out.println("Error loading " + dbName + " from " + dumpFiles[0].getCanonicalPath());
                return(_lastExitVal);
            }

            // ANALYZE refreshes the planner statistics for the newly restored tables.
            executePSQL(true, "analyze", pgUser, pgPassword, dbName);
            if(_lastExitVal != 0)
            {
                System.out.println("Analyze of database " + dbName + " failed");
                return(_lastExitVal);
            }
            
            // Only bds-supplied dumps are compared; a mismatch sets _lastExitVal to 1, so the
            // finally block keeps the check and dump files.
            if(checkDatabaseAfterReload && !hasUserDump)
            {
                int result = checkDatabase(dbName, getBdsDatabaseUser(), getBdsDatabasePassword(), dumpDir, deleteCheckScriptsIfIdentical);
                if(result != 0)
                {
                    System.out.println("Database check scripts for database " + dbName + " revealed problems");
                    _lastExitVal = 1;
                    return(1);
                }
            }
        }
        finally
        {
            // Runs on every exit path, including the upgrade skip and thrown exceptions; cleanup
            // happens only when _lastExitVal is 0, so failed loads keep their check and dump
            // files.
            if(_lastExitVal == 0)
            {
                deleteDBCheckFiles(dbName, dumpDir);
            	if(!hasUserDump && _installerDumpDir == null)
            	{
            		deleteDumpFiles(dumpFiles);
            	}
            }
        }
        return(0);
    }

    /**
     * Restores one database with pg_restore, stores the exit code in _lastExitVal, and returns
     * whether several jobs were used so that createAndLoad knows a single-job retry is possible.
     * On 64-bit systems multiple parts are first joined into <_dumpDir>/<db>.dump; if that fails,
     * Windows throws, and other systems stream the parts to pg_restore through
     * ConcatFilesInputProvider.
     */
    private boolean loadDumps(File[] files, boolean hasUserDump, String currentDumpDir, String dbName, String pgUser, String pgPassword, int processors) throws IOException
    {
        String[] commandArgs = null;
        File target = null;
        boolean usedParallelLoading = false;

        Map<String, String> envMap = addEnv(pgUser, pgPassword, null);
        CommandExecutor ce = new PSQL.PostgresCommandExecutor(this, envMap);
        
        if(Misc.is64Bit() && files.length > 1)
        {
            // try concatenating the files into a single dump
            target = new File(_dumpDir, dbName + ".dump");
            if(Misc.concatFiles(files, target))
            {
                // use the target file instead
                files = new File[]{ target };
                // deleteOnExit also covers paths that skip the explicit delete below, such as an
                // exception thrown from execute.
                target.deleteOnExit();
            }
            else if(Misc.isWindows()) 
            {
                throw new IOException("Could not concatenate dump files for database " + dbName);
            }
        }
        
        // Several parts reach this point only when joining was not tried, on 32-bit systems, or
        // when it failed on a system other than Windows.
        if (files.length > 1)
        {
            if (Misc.isWindows())
            {
                throw new IOException("Cannot restore more than one dump file under Windows.");
            }
            
            // The input arrives on stdin from the joined parts, so neither a file argument nor a
            // -j job count is passed.
            commandArgs = new String[] {
                _pgBinaryPath + File.separator + "pg_restore" + _exe ,
                "-e",
                "-v",
                "-Fc",
                "-d",
                dbName
            };
            CommandExecutorInputProvider ip = new ConcatFilesInputProvider(files, false);
            this._lastExitVal = ce.execute(ip, commandArgs);
        }
        else
        {            
            // E.g. 4 processors and a 50 MB file give -j 4 and a result of true; a 5 MB file, or a
            // single processor, gives -j 1 and a result of false.
            if (processors > 1 && files[0].length() > PARALLEL_LOADING_FILE_SIZE_THRESHOLD)
            {
                usedParallelLoading = true;
            }
            else
            {
                processors = 1;
            }
            
            commandArgs = new String[] {
                _pgBinaryPath + File.separator + "pg_restore" + _exe ,
                "-e",
                "-v",
                "-j",
                String.valueOf(processors),
                "-Fc",
                "-d",
                dbName,
                files[0].getAbsolutePath()
            };

            CustomActionEntry.setProgressStatusText("Restoring " + files[0].getName());
            this._lastExitVal = ce.execute(commandArgs);
        }
        // Removes the joined copy once pg_restore has returned, whatever its result.
        if (target != null && target.exists())
        {
            target.delete();
        }
        
        return usedParallelLoading;
    }

    /**
     * Returns the smaller of the available processors and the limit, which is
     * PROP_PG_MAX_LOADER_PROCESSES when it parses as an integer and 4 otherwise. E.g. 16
     * processors with the property set to 8 give 8, and 2 processors with the default limit give
     * 2.
     */
    private int getLoaderProcessesCount()
    {
        int maxProcessors = DEFAULT_PG_MAX_LOADER_PROCESSES;
        ConfigProperties.VariableResolver resolver = CommandExecutor.getVariableResolver();
        if (resolver != null)
        {
            String maxLoaderProcessors = resolver.substituteVariable(PROP_PG_MAX_LOADER_PROCESSES);
            if (!maxLoaderProcessors.isEmpty())
            {
                try
                {
                    maxProcessors = Integer.parseInt(maxLoaderProcessors);
                }
                catch (NumberFormatException ex)
                {
                    System.out.println("Could not convert variable " + PROP_PG_MAX_LOADER_PROCESSES + " with content "
                            + maxLoaderProcessors + " to number! Using default setting instead.");
                }
            }
        }
        int processors = Runtime.getRuntime().availableProcessors();
        if (processors > maxProcessors)
        {
            processors = maxProcessors;
        }
        return processors;
    }

    /**
     * Runs <dumpDir>/<db>.check through psql as the given user, writes its output to <db>.tmp, and
     * returns TextFileComparer's comparison of that file with <db>.out. psql failure returns 1,
     * and a missing or unreadable .check or .out file returns 0, so a database without checks
     * passes.
     */
    private int checkDatabase(String dbName, String pgUser, String pgPassword, String dumpDir, boolean deleteCheckScriptsIfIdentical) throws IOException
    {
        System.out.println("Trying to execute check script for database " + dbName + "...");
        CustomActionEntry.setProgressStatusText("Verifying " + dbName);
        File checkScript = new File(dumpDir + File.separator + dbName + ".check");
        if(!(checkScript.exists() && checkScript.canRead()))
        {
            System.out.println("Cannot access check script for database " + dbName);
            return(0);
        }
        File checkOutScript = new File(dumpDir + File.separator + dbName + ".out");
        if(!(checkOutScript.exists() && checkOutScript.canRead()))
        {
            System.out.println("Cannot access standard check output script for database " + dbName);
            return(0);
        }

        File checkTmpScript = new File(dumpDir + File.separator + dbName + ".tmp");

        Map<String, String> envMap = addEnv(pgUser, pgPassword, dbName);

        CommandExecutor psql = new PSQL.PostgresCommandExecutor(this, envMap);

        // stdout and stderr share one buffered stream, so error text is part of the comparison
        // with the expected output.
        FileOutputStream fos = new FileOutputStream(checkTmpScript);
        BufferedOutputStream os = new BufferedOutputStream(fos);
        psql.setStdout(os);
        psql.setStderr(os);
        _lastExitVal = psql.execute(_pgBinaryPath + File.separator + "psql" ,
                "-e", "-q", "-f", "\"" + checkScript.getAbsolutePath() + "\"");
        os.flush();
        os.close();
        if(_lastExitVal != 0)
        {
            System.out.println("Cannot execute check script for database " + dbName);
            return(1);
        }

        int result = (new TextFileComparer()).compareFiles(checkOutScript, checkTmpScript);
        if(result != 0)
        {
            System.out.println("Check script mismatch for " + dbName);
        }
        else
        {
            System.out.println("Check script for database " + dbName + " executed successfully");
            // On a mismatch all three files stay in place; on a match they are removed only when
            // data is not kept.
            if(deleteCheckScriptsIfIdentical)
            {            
                Misc.deleteFile(checkScript);
                Misc.deleteFile(checkOutScript);
                Misc.deleteFile(checkTmpScript);
            }
        }
        return(result);
    }

    /**
     * A null or blank list leaves _databases unchanged, so a list set earlier stays, and if none
     * was set loadPostgresql applies the defaults.
     */
    public static void specifyAllDatabases(String databases)
    {
        if (databases == null || databases.trim().length() == 0)
        {
        	System.out.println("No databases specified for loading. Using defaults.");
        	return;
        }

        System.out.println("Going to process the following databases: " + databases);
        _databases = Misc.toStringArray(databases);
    }

    /**
     * Replaces rather than extends the customer list; e.g. "fp_customer" makes bds_customer an
     * installation database that loads from the installer dumps and is reloaded on upgrade.
     */
    public static void specifyCustomerDatabases(String customerDatabases)
    {
    	System.out.println("Replacing definition of possible customer databases " + Arrays.toString(_customerDatabases) +
    			" with " + customerDatabases);
		_customerDatabases = Misc.toStringArray(customerDatabases);
    }

    /**
     * Reads one byte of the first .dump file or split part (.dump.aa) as pgUser through su. A
     * missing directory or no dump files ends in the catch, and both are reported as inaccessible.
     */
    public static void checkDumpFileAccess(String dumpDirString, String pgUser) throws IOException
    {
        File dumpDir = new File(dumpDirString);
        int retValue = 0;
        String[] args;

        try
        {
            // try to access the first dump file in the directory

            File[] dumpFiles = dumpDir.listFiles(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String name)
                {
                    // Accepts names ending in .dump, or split parts with a two-letter lowercase
                    // suffix such as fp_basic.dump.ab; fp_basic.dump.a1 is rejected.
                    if(name.endsWith(DUMP_EXTENSION) || name.matches(".*\\.dump\\.[a-z][a-z]")) return(true);
                    else return(false);
                }
            });

            CommandExecutor cmd = new CommandExecutor();

            // Reads one byte of the file as pgUser; listFiles gives no order guarantee, so this is
            // the first entry returned, which need not be the first part.
            args = new String[] {"su", "-", pgUser, "-c", "head -c 1 -q " + dumpFiles[0]};

            retValue = cmd.execute(args);
        }
        catch(Exception ex)
        {
            System.out.println("Problems encountered when checking access to database dump files in " + dumpDirString);
            System.out.println(ex.getMessage());
            retValue = -1;
        }
        // A non-zero exit from su or head, or any exception, becomes one IOException that names
        // the directory.
        if (retValue != 0)
        {
            throw(new IOException("Could not access database dump files in " + dumpDir + ". Dump files as well as all directories above need to be accessible by 'other'!"));
        }
    }
}
