package com.garnorio.installation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 *
 * A simple wrapper class to execute script files using the JDK embedded script engine.
 *
 */
public class ScriptExecutor {

    /**
     * Engine name used by the no-argument constructor and by main when no engine name is given.
     */
    protected static final String DEFAULT_SCRIPT_ENGINE_NAME = "JavaScript";
	private String _engineName;
	private ClassLoader regularLoader;
	private HashMap<String,Object> params = new HashMap<String, Object>();
	/**
	 * Per-thread script variables, bound after the shared params, so a thread-local key overrides
	 * a shared key of the same name.
	 */
	private ThreadLocal<HashMap<String,Object>> localParams = new ThreadLocal<HashMap<String,Object>>();

	public ScriptExecutor(String engineName) {
	    _engineName = engineName;
	}

	/**
	 * A new manager and engine are created on every call, so each evaluation, including each
	 * thread in eval(File, int), gets its own engine and bindings. Throws an IOException if no
	 * engine is registered under the name.
	 */
	private ScriptEngine getScriptEngine() throws IOException {
		ScriptEngineManager mgr = new ScriptEngineManager();
		ScriptEngine engine = mgr.getEngineByName(_engineName);
        if (null == engine) {
            throw new IOException(_engineName + " engine not available");
		}
		return engine;
	}

	public ScriptExecutor() throws IOException {
	    this(DEFAULT_SCRIPT_ENGINE_NAME);
	}

	public static void main(String[] args) throws ScriptException,
			IOException {

		if ((args != null) && (args.length >= 1)) {

			String scriptFilePath = args[0];
			String engineName = DEFAULT_SCRIPT_ENGINE_NAME;
			// An engine name is taken only when exactly two arguments are given. With three or
			// more, the default engine is used.
			if (args.length == 2) {
			    engineName = args[1];
			}

            ScriptExecutor executor = new ScriptExecutor(engineName);
            Object result = executor.eval(new File(scriptFilePath));
            // eval(File) throws on failure, so these branches only see an exception object that
            // the script itself returned as its last value.
            if (result instanceof IOException) {
                throw (IOException) result;
            } else if (result instanceof ScriptException) {
            	throw (ScriptException) result;
            } else if (result instanceof Exception) {
            	throw new ScriptException((Exception) result);
            }
		} else {
			System.out.println("Need script path as argument and optional the name of a script engine (default is \"" + DEFAULT_SCRIPT_ENGINE_NAME + "\"!");
		}
	}

	/**
	 * Pool threads are daemons, so they never keep the JVM alive. Names run script-1, script-2,
	 * and so on per factory instance, and eval(File, int) creates a new factory each call.
	 */
	public static class DaemonThreadFactory implements ThreadFactory {
		private ThreadFactory defaultFactory = Executors.defaultThreadFactory();
		final AtomicInteger threadNumber = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			Thread result = defaultFactory.newThread(r);
			result.setDaemon(true);
			result.setName("script-"+threadNumber.getAndIncrement());
			return result;
		}
	}

	/**
	 * Runs one copy of the script on a pool thread, with its own reader and its thread index.
	 */
	private class Job implements Callable<Object> {

	    private Reader reader;
        private int threadNum;
        private int numThreads;

        public Job(Reader reader, int threadNum, int numThreads) {
	        this.reader = reader;
	        this.threadNum = threadNum;
	        this.numThreads = numThreads;
	    }

		@Override
		public Object call() throws Exception {
			return eval(reader, threadNum, numThreads);
		}
	}

	/**
	 * Runs the same script file numThreads times at once, binding threadNum 0..numThreads-1 and
	 * numThreads in each copy. numThreads must be at least 1. The result array is indexed by
	 * threadNum, and a failed run holds its exception instead of a value. Only the single-run
	 * branch calls initClassLoader.
	 */
	@SuppressWarnings("unchecked")
	public Object[] eval(File scriptFile, int numThreads) throws IOException {

		Object[] results = new Object[numThreads];
		if (numThreads > 1) {

    	    Future<Object>[] jobs = new Future[numThreads];
    		ExecutorService pool = Executors.newFixedThreadPool(numThreads,new DaemonThreadFactory());
    		PrintStream oldOut = System.out;
    		PrintStream oldErr = System.err;
    		try {
    			// The standard streams are replaced only while the jobs run and are restored in
    			// the finally block, even if a submission fails. When out and err are the same
    			// stream, err reuses the new out wrapper so they stay one stream.
    			System.setOut(new MultipleWriterPrintStream(System.out));
    			System.setErr(oldOut == oldErr ? System.out : new MultipleWriterPrintStream(System.err));
    	    	for (int i=0; i<numThreads; i++) {
    	    		// Each job needs its own reader, because concurrent engines cannot share one
    	    		// stream. The job's eval closes it.
    	    		Reader reader = new BufferedReader(new FileReader(scriptFile));
    	    		jobs[i] = pool.submit(new Job(reader,i,numThreads));
    	    	}
    	    	// No further jobs are accepted, but the submitted ones still run to completion.
    	    	pool.shutdown();
    	    	for (int i=0; i<numThreads; i++) {
    	    		try {
        	    		// Results are collected in index order, and each get blocks until its job
        	    		// ends. A failure is stored as the ExecutionException that wraps it.
        	    		results[i] = jobs[i].get();
    	    		} catch (Exception e) {
    	    			results[i] = e;
    	    		}
    	    	}
    		} finally {
    			System.setOut(oldOut);
    			System.setErr(oldErr);
    		}
		} else {
			results[0] = eval(scriptFile);
		}
	    return results;
	}

	public Object eval(File scriptFile) throws IOException {

	    // Any per-script context class loader is installed before the script runs. eval(Reader,
	    // int, int) restores the previous one in its finally block.
	    initClassLoader(scriptFile);
        Object result = null;
        try {
            BufferedReader scriptReader = new BufferedReader(new FileReader(scriptFile));
            result = eval(scriptReader);
	    	return result;
		} catch (Exception e) {
			// Every failure, including the IOException from the reader overload, is wrapped again
			// with the script file name.
			throw new IOException("Error executing script " + scriptFile,e);
    	}

	}

    /**
     * Executes the script read from the given reader and returns the
     * result of execution of the last statement of the script.
     * <p>
     * If you want the script to return a value, you can pass it arguments by
     * using the {@link #put(String, Object)} method. The script will then have
     * access to these values through the variable with the ID matching the key
     * you used.
     */
	public Object eval(Reader scriptReader, int threadNum, int numThreads) throws IOException {

	    // numThreads and threadNum are bound first, then the shared params, then the thread-local
	    // ones. A later put with the same key overwrites, so params can replace numThreads and
	    // threadNum.
	    Object result = null;
        try {
            ScriptEngine engine = getScriptEngine();
    	    engine.put("numThreads", numThreads);
    	    engine.put("threadNum",threadNum);
            for (String key: params.keySet()) engine.put(key,params.get(key));
            HashMap<String,Object> locals = localParams.get();
            if (locals != null) for (String key: locals.keySet()) engine.put(key,locals.get(key));
            result = engine.eval(scriptReader);
	    	return result;
		} catch (Exception ex) {
		    // The stack trace is printed here as well as being carried in the thrown IOException.
		    ex.printStackTrace();
		    throw new IOException("Script execution failed.",ex);
		} finally {
		    // The reader is always closed, even after a failure, so callers must not reuse it.
		    // Close errors are ignored.
		    try { scriptReader.close(); } catch(Exception ex) {}
		    // Puts back the loader saved by initClassLoader. The field is cleared so a later eval
		    // does not restore it a second time.
		    if (regularLoader != null) {
		    	Thread.currentThread().setContextClassLoader(regularLoader);
		    	regularLoader = null;
		    }
		}
	}

	/**
     * Executes the script read from the given reader and returns the
     * result of execution of the last statement of the script.
     * <p>
     * If you want the script to return a value, you can pass it arguments by
     * using the {@link #put(String, Object)} method. The script will then have
     * access to these values through the variable with the ID matching the key
     * you used.
     */
	public Object eval(Reader scriptReader) throws IOException {
		// A single run is bound as threadNum 0 of numThreads 1.
		return eval(scriptReader, 0, 1);
	}

	/**
     * Executes the specified script and returns the result of execution of the
     * last statement of the script.
     * <p>
     * If you want the script to return a value, you can pass it arguments by
     * using the {@link #put(String, Object)} method. The script will then have
     * access to these values through the variable with the ID matching the key
     * you used.
	 */
	public Object eval(String script) throws ScriptException, IOException {
		return eval(new StringReader(script));
	}

	/**
	 * This method will make the value available as a variable in the script through the ID
	 * supplied by the key.
	 */
	protected void put(String key, Object value) {
	    params.put(key,value);
	}
	
	/**
	 * This method will make the value available as a variable in scripts run by the current
	 * thread through the ID supplied by the key.
	 */
	protected void putThreadLocal(String key, Object value) {
	    // The map is created lazily per thread. Values are seen only by evals on the same thread,
	    // not by the pool threads of eval(File, int).
	    HashMap<String, Object> locals = localParams.get();
	    if (locals == null) {
	    	locals = new HashMap<String, Object>();
	    	localParams.set(locals);
	    }
	    locals.put(key,value);
	}

    /**
     * For a script dir/setup.js, this looks for a directory dir/setup and puts every jar in it on
     * a new context class loader. A name with no dot, or whose only dot comes first, uses the
     * whole name.
     */
    protected void initClassLoader(File scriptFile) throws MalformedURLException {

        String name = scriptFile.getName();
        File parent = scriptFile.getParentFile();
        int suffixPosition = name.lastIndexOf('.');
        String jarDirName = (suffixPosition > 0) ? name.substring(0,suffixPosition) : name;
        File jarDir = new File(parent, jarDirName);
        if (jarDir.exists() && jarDir.isDirectory()) {
	        URL[] jars = getJarUrls(jarDir);
	        if (jars.length > 0) {
    	        // The current context loader is saved so the finally block in eval can reinstate
    	        // it.
    	        regularLoader = Thread.currentThread().getContextClassLoader();
	        	ClassLoader scriptLoader = URLClassLoader.newInstance(jars, regularLoader);
    	        Thread.currentThread().setContextClassLoader(scriptLoader);
        	}
        }
    }

	/**
	 * listFiles returns null on an I/O error, which yields an empty array. Only names ending in
	 * ".jar" are taken, matched case-sensitively, in directory listing order.
	 */
	private URL[] getJarUrls(File jarDir) throws MalformedURLException {

		File[] jars = jarDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.endsWith(".jar")) return true;
				return false;
			}
		});
		int count = jars == null ? 0 : jars.length;
	    URL[] jarUrls = new URL[count];
	    int i = 0;
	    if (count > 0) {
	        for (File jar : jars) {
	        	jarUrls[i] = jar.toURI().toURL();
	        	i++;
	        }
	    }
		return jarUrls;
	}
}
