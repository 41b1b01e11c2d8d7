package com.garnorio.installation;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptException;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;

/**
 * Runs JavaScript with a PostgreSQL connection bound to each executing thread. Above one thread it
 * draws connections from a pool that lives only for that run.
 */
public class DatabaseScriptExecutor extends ScriptExecutor {
    public static final int MAX_THREADS;
    private DataSource _dataSource;
    private ThreadLocal<Connection> _dbConnection = new ThreadLocal<Connection>();
    private String _host;
    private String _port;
    private String _database;
    private String _user;
    private String _password;
    /**
     * Matches any name containing ".parallel", with an optional "_x" thread limit and an optional
     * further "_y" scaling, e.g. "setup.parallel_4_2.js".
     */
    private static final Pattern PARALLEL_EXECUTION_PATTERN = Pattern.compile(".*\\.parallel(?:_(\\d+)(?:_(\\d+))?)?.*");

    static {
        int maxThreads = 8;
        // The system property is read after the environment variable, so it wins when both are
        // set. A non-numeric value makes Integer.valueOf throw, which fails class initialisation.
        String value = System.getenv("BDSINSTALLER_MAX_THREADS");
        if (value != null && !value.isEmpty()) {
            maxThreads = Integer.valueOf(value);
        }

        value = System.getProperty("blackduck.installer.maxThreads");
        if (value != null && !value.isEmpty()) {
            maxThreads = Integer.valueOf(value);
        }

        MAX_THREADS = Math.max(maxThreads, 1);
    }

    public DatabaseScriptExecutor(String host, String port, String database, String user, String password, String scriptEngine)
            throws IOException {
        super(scriptEngine);
        _host = host;
        _port = port;
        _database = database;
        _user = user;
        _password = password;

        // just put a default - will be overwritten later on...
        this.put("envMap", null);
     }

    public DatabaseScriptExecutor(String host, String port, String database, String user, String password) throws IOException {
        this(host, port, database, user, password, DEFAULT_SCRIPT_ENGINE_NAME);
    }

    /**
     * Parse the number of threads to use from the given name. Going backwards in the name:
     * <li> If a number "x" is found after ".parallel" then use at most this number of threads (at least 2). A second number "y" may be appended separated by
     * underscore to denote the preferred CPU scaling.
     * <li> If no number is found, use numAvailableCPU + 1 threads.
     * <li> limit the number of threads to MAX_THREADS
     * <p>
     * Otherwise the number of threads is the number of available CPUs divided by the scaling (rounded up) plus one.
     *
     * @param name
     * @return
     */
    public static int parseNumThreads(String name) {
        // Names without ".parallel" stay at a single thread.
        int result = 1;
        final Matcher matcher = PARALLEL_EXECUTION_PATTERN.matcher(name);
        if (matcher.matches()) {
            final int numCpu = Runtime.getRuntime().availableProcessors();
            // An unmatched group reports -1 for both start and end, so this test is true only when
            // the digits were present.
            final int maxThreads = matcher.start(1) < matcher.end(1) ? Math.max(Integer.parseInt(matcher.group(1)), 2) : numCpu + 1;
            final int scaling = matcher.start(2) < matcher.end(2) ? Math.max(Integer.parseInt(matcher.group(2)), 1) : 1;
            // round up the number of threads
            result = Math.min((numCpu + scaling - 1) / scaling + 1, maxThreads);
        }
        return Math.min(result, MAX_THREADS);
    }

    /**
     * @param name
     *            name of environment variable
     * @param defaultValue
     *            value to return if the environment variable is not defined
     * @return
     */
    private static String getenv(final String name, final String defaultValue) {
        String result = System.getenv(name);
        // Only an unset variable takes the default; a variable set to the empty string is returned
        // as is.
        if (result == null) {
            result = defaultValue;
        }
        return result;
    }

    public static void main(String[] args) throws ScriptException, IOException {
        // Exactly one argument (script path, settings from PG* variables) or six (five database
        // settings plus script path) are accepted.
        if ((args == null) || (! ((args.length == 1) || (args.length == 6)))) {
            usage();
            throw new IllegalArgumentException();
        }

        String host;
        String port;
        String database;
        String user;
        String password;

        int narg = 0;
        if (args.length == 1) {
            host = getenv("PGHOST", "127.0.0.1");
            port = getenv("PGPORT", "55432");
            database = getenv("PGDATABASE", "bds_customer");
            user = getenv("PGUSER", "blackduck");
            password = getenv("PGPASSWORD", "CHANGE_ME");
        } else {
            host = args[narg++];
            port = args[narg++];
            database = args[narg++];
            user = args[narg++];
            password = args[narg++];
        }

        // narg already points past any database arguments, so the script path is always the last
        // argument.
        final String scriptFilePath = args[narg++];
        final String scriptEngineName = DEFAULT_SCRIPT_ENGINE_NAME;

        final File scriptFile = new File(scriptFilePath);
        final int numThreads = parseNumThreads(scriptFile.getName());

        DatabaseScriptExecutor executor = new DatabaseScriptExecutor(host, port, database, user, password, scriptEngineName);
        // The script's directory is passed so the script can locate files relative to itself.
        executor.fillEnvMap(getenv("PGBINDIR", ""), getenv("PGSUPERUSER", ""), getenv("PGSUPERPASSWORD", ""), scriptFile.getAbsoluteFile().getParent());
        final Object[] results = executor.eval(scriptFile, numThreads);

        // propagate exceptions
        for (final Object result : results) {
            if (result instanceof IOException) {
                throw (IOException) result;
            }
            if (result instanceof ScriptException) {
                throw (ScriptException) result;
            }
            if (result instanceof Exception) {
                throw new ScriptException((Exception) result);
            }
        }
    }

    /**
     * Show usage of the application.
     */
    private static void usage() {
        System.out.println("Please provide the following arguments: ");
        System.out.println("  Database host");
        System.out.println("  Database port");
        System.out.println("  Database name");
        System.out.println("  Database user name");
        System.out.println("  Database user password");
        System.out.println("  Path to javascript file");
        System.out.println("or use PG.. environment variables for all database settings and provide only the path to the javascript file");
    }

    /**
     * Fills the environment map for the script execution.
     * @param pgBinaryPath - The full path name of the directory that contains the Postgres binaries
     * @param dbAdmin - The SQL superuser name of the database
     * @param dbAdminPassword - The SQL superuser password
     * @param scriptDir - The directory that contains the script
     */
    public void fillEnvMap(String pgBinaryPath, String dbAdmin, String dbAdminPassword, String scriptDir) {
        // A fresh map replaces the null placeholder put by the constructor.
        Map<String, String> envMap = new HashMap<String, String>();
        this.put("envMap", envMap);
        Misc.fillEnvMap(envMap, _host, _port, _database, _user, _password, pgBinaryPath, dbAdmin, dbAdminPassword, scriptDir);
    }

    @Override
    public Object eval(Reader scriptReader, int threadNum, int numThreads) throws IOException {
        Connection dbConnection;
        IOException exception = null;
        // Every evaluation gets its own connection, exposed to the script as "dbConnection" for
        // this thread only.
        dbConnection = getNewConnection();
        putThreadLocal("dbConnection", dbConnection);
        putThreadLocal("dbScriptExecutor", this);

        Object result = null;

        try {
            result = super.eval(scriptReader, threadNum, numThreads);
        } catch (IOException ex) {
            exception = ex;
        } finally {
            // close database connection
            try {
                // The connection is read back from the thread-local because getNewConnection may
                // have been called again during the script, replacing the one opened above, which
                // is then closed here too.
                Connection opened = dbConnection;
                dbConnection = _dbConnection.get();
                if (opened != dbConnection && ! opened.isClosed()) {
                    if (!opened.getAutoCommit()) {
                        opened.rollback();
                    }
                    opened.close();
                }
                if (dbConnection != null && ! dbConnection.isClosed()) {
                    try {
                        // With autocommit off, uncommitted work is rolled back before closing, so
                        // only explicitly committed changes persist.
                        if (!dbConnection.getAutoCommit()) {
                            dbConnection.rollback();
                        }
                    } finally {
                        dbConnection.close();
                    }
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
                // A close failure is reported only when the script itself succeeded; otherwise the
                // script's IOException is the one thrown below.
                if (exception == null) {
                    throw new IOException("Couldn't close database connection!", ex);
                }
            }
            if (exception != null) {
                throw exception;
            }
        }
        return result;
    }

    @Override
    public Object[] eval(File scriptFile, int numThreads) throws IOException {
        // On the single-thread path only slot 0 is filled.
        Object[] results = new Object[numThreads];

        if (numThreads > 1) {
            try {
                // The pool must exist before the threads start so that getNewConnection hands out
                // pooled connections. It is closed in finally even when evaluation fails.
                openConnectionPool(numThreads);
                return super.eval(scriptFile, numThreads);
            } catch (SQLException e) {
                throw new IOException("Cannot open connection pool", e);
            } finally {
                closeConnectionPool();
            }
        } else {
            results[0] = eval(scriptFile);
        }

        return results;
    }

    protected void openConnectionPool(int numThreads) throws SQLException {
        final PoolProperties properties = new PoolProperties();
        properties.setDriverClassName("org.postgresql.Driver");
        properties.setUrl("jdbc:postgresql://" + _host + ":" + _port + "/" + _database);
        // Needed because connections are requested with explicit user and password in
        // getNewConnection.
        properties.setAlternateUsernameAllowed(true);
        properties.setUsername(_user);
        properties.setPassword(_password);
        properties.setTestOnConnect(true);
        properties.setValidationQuery("SELECT 1");

        // Example with 4 threads: 4 connections up front, at most 9 active, between 4 and 9 kept
        // idle.
        properties.setInitialSize(numThreads);
        // start with one connection per thread, allow up to 2*numThreads + 1
        properties.setMaxActive(numThreads * 2 + 1);
        properties.setMinIdle(properties.getInitialSize());
        properties.setMaxIdle(properties.getMaxActive());

        _dataSource = new DataSource(properties);
        _dataSource.createPool();
    }

    protected void closeConnectionPool() {
        if (_dataSource != null) {
            // Clearing the field makes later getNewConnection calls fall back to DriverManager.
            _dataSource.close();
            _dataSource = null;
        }
    }

    public Connection getNewConnection() throws IOException {
        try {
            // A missing driver is only printed here; the connect below then fails and surfaces as
            // an IOException.
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException cnfe) {
            System.out.println("Couldn't find driver class:");
            cnfe.printStackTrace();
        }

        String connectionString = "jdbc:postgresql://" + _host + ":" + _port + "/" + _database;
        try {
            Connection result;
            if (_dataSource == null) {
                result = DriverManager.getConnection(connectionString, _user, _password);
            } else {
                result = _dataSource.getConnection(_user, _password);
                final Statement stmt = result.createStatement();
                // Pooled connections keep session settings from their previous borrower, so they
                // are reset before reuse.
                stmt.executeUpdate("reset all");
                stmt.close();
            }
            _dbConnection.set(result);
            return result;
        } catch (SQLException se) {
            throw new IOException("Could not open connection to " + connectionString, se);
        }
    }
}
