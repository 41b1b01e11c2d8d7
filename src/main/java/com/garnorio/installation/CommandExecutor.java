/*
 * Runs an external command as a child process and copies its stderr, and unless disabled its
 * stdout, to caller-chosen streams on background threads, optionally keeping an in-memory copy of
 * each. Callers configure everything through setters before execute: environment overrides,
 * working directory, output streams, and whether a Result is kept. execute starts the process
 * through startProcess and can feed stdin through a CommandExecutorInputProvider. waitFor then
 * blocks for the exit code and gives each copy thread up to ten seconds to drain. A static flag
 * shortens the log line of the next command, and a static environment provider and variable
 * resolver are shared by all instances.
 */
package com.garnorio.installation;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class CommandExecutor {

	/**
	 * Supplies a default environment that startProcess merges in before the instance's own env
	 * map, so a per-instance entry wins on a shared key.
	 */
	public interface EnvironmentProvider {
		Map<String, String> getEnvironment();
	}

	/**
	 * View over the executor's latest run that reads live fields, so its values are whatever the
	 * most recent startProcess and waitFor left there; captured text exists only when
	 * setProvideResult(true) was called before the process started.
	 */
	public class Result {
		private CommandExecutor _ce;
		private Result(CommandExecutor ce) {
			_ce = ce;
		}
		public int getExitCode() {
			return _ce._exitVal;
		}

		public String getStderr() {
			return _ce._stderrHandler._localOS.toString();
		}
		public String getStdout() {
			// With the stdout handler disabled nothing is captured, so an empty string is
			// returned.
			if (_hasStdoutHandler) {
				return _ce._stdoutHandler._localOS.toString();
			} else {
				return "";
			}
		}
	}

	private Map<String, String> _envMap = null;
	private OutputStream _stdout = null;
	private OutputStream _stderr = null;
	private boolean _stdoutCloseable = false;
	private File _execDir = null;
	private Result _result = null;
	/**
	 * Exit code of the last process waited for; stays 0 until a waitFor completes.
	 */
	private int _exitVal = 0;
	private HandleSubProcOutput _stderrHandler = null;
	private HandleSubProcOutput _stdoutHandler = null;
	/**
	 * When false, no thread copies stdout and the caller reads getProcessStandardOutputStream
	 * itself.
	 */
	private boolean _hasStdoutHandler = true;
	/**
	 * Buffered stdout of the current process; when a stdout handler runs, it reads from this same
	 * stream object.
	 */
	private InputStream _processStandardOutputStream;
	private Process _proc;
	/**
	 * Static one-shot flag: the next logArgs call in any instance logs only the program name and
	 * clears it.
	 */
	private static boolean suppressNextLog = false;
	private static EnvironmentProvider _environmentProvider = null;
	private static ConfigProperties.VariableResolver _variableResolver = null;

	/**
	 * Pump thread that copies a source stream to a target until end of stream, mirroring each
	 * chunk into an in-memory buffer when enabled.
	 */
	private class HandleSubProcOutput extends Thread {
		static final int BUFFER = 2048;
		InputStream _is;
		OutputStream _os;
		ByteArrayOutputStream _localOS;
		boolean _hasLocalOS = false;
		/**
		 * Only the stdout handler can get true, taken from setStdout(stream, true); stderr targets
		 * are never closed.
		 */
		boolean _closeable = false;
		HandleSubProcOutput(InputStream is, OutputStream os, boolean closeable) {
			_is = is;
			_os = os;
			_closeable = closeable;
		}
		HandleSubProcOutput(InputStream is, OutputStream os) {
			this(is, os, false);
		}
		/**
		 * startProcess calls this before start(), so the buffer sees the stream from its first
		 * byte.
		 */
		void setLocalOutputStream() {
			_localOS = new ByteArrayOutputStream();
			_hasLocalOS = true;
		}
		@Override
		public void run() {
			byte[] bytes = new byte[BUFFER];
			try {
				int count = 0;
				// read returns -1 only at end of stream, once the child closes that pipe; each
				// chunk of up to 2048 bytes goes to both targets.
				while ((count = _is.read(bytes, 0, BUFFER)) != -1) {
					_os.write(bytes, 0, count);
					if (_hasLocalOS) {
						_localOS.write(bytes, 0, count);
					}
				}
				// Flushing at the end lets a buffered target receive the final bytes even when it
				// is not closed.
				_os.flush();
				if (_closeable) {
					_os.close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	// for Testing ...
	public static void main (String[] args) throws Exception {
		// Runs the platform's environment-listing command with one extra variable, sends stdout
		// and stderr into the same buffer, then prints the exit code and the captured text.
		Map<String, String> env = new Hashtable<String, String>();
		env.put("MyEnvVar", "whatever");
		CommandExecutor e = new CommandExecutor(env);
		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		e.setStdout(stdout);
		e.setStderr(stdout);
		Process p = null;
		try {
			if (Misc.isWindows()) {
				p = e.startProcess("cmd", "/c", "set");
			} else {
				p = e.startProcess("sh", "-c", "env");
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		int exitVal = 0;
		try {
			exitVal = e.waitFor(p);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		System.out.println("exitVal: " + exitVal);
		System.out.println("Result:\n" + stdout.toString());
	}

	public CommandExecutor() {

	}

	public Map<String, String> getEnvMap() {
		return _envMap;
	}

	public void setEnvMap(Map<String, String> envMap) {
		_envMap = envMap;
	}

	/**
	 * Creates a Hashtable env map when none is set, so the delegated fill writes into the map
	 * startProcess will merge.
	 */
	public void fillEnvMap(String pghost, String pgport, String pgdatabase, String pguser, String pgpassword, String pgBinaryPath, String dbAdmin, String dbAdminPassword, String scriptDir) {
		Map<String, String> envMap = getEnvMap();
		if (envMap == null) {
			setEnvMap(new Hashtable<String, String>());
			envMap = getEnvMap();
		}
		Misc.fillEnvMap(envMap, pghost, pgport, pgdatabase, pguser, pgpassword, pgBinaryPath, dbAdmin, dbAdminPassword, scriptDir);
	}

	public static void setEnvironmentProvider(EnvironmentProvider environmentProvider) {
		_environmentProvider = environmentProvider;
	}
	
	public static void setVariableResolver(ConfigProperties.VariableResolver variableResolver) {
		_variableResolver = variableResolver;
	}

	protected static ConfigProperties.VariableResolver getVariableResolver() {
		return _variableResolver;
	}

	/**
	 * this() runs first; the given map is then kept by reference as the environment overrides.
	 */
	public CommandExecutor(Map<String, String> envMap) {
		this();
		_envMap = envMap;
	}
	public void setStdout(OutputStream stdout) {
		_stdout = stdout;
	}
	/**
	 * With closeable true, the stdout pump closes this stream after the child's output ends.
	 */
	public void setStdout(OutputStream stdout, boolean closeable) {
		_stdout = stdout;
		_stdoutCloseable = closeable;
	}
	public void setStderr(OutputStream stderr) {
		_stderr = stderr;
	}
	public void setExecDir(String execDir) {
		setExecDir(new File(execDir));
	}
	public void setExecDir(File execDir) {
		_execDir = execDir;
	}
	/**
	 * Only true has an effect, and false leaves an existing Result in place; it must be called
	 * before execute for output to be captured.
	 */
	public void setProvideResult(boolean provideResult) {
		if (provideResult) {
			_result = new Result(this);
		}
	}
	/**
	 * Must precede execute; after that the caller has to read the child's stdout, since a child
	 * whose output pipe fills can block.
	 */
	public void setDoNotHandleStdoutInternally() {
		_hasStdoutHandler = false;
	}
	public InputStream getProcessStandardOutputStream() {
		return _processStandardOutputStream;
	}

	/**
	 * Builds the environment in layers: the inherited environment, then the static provider's map,
	 * then this instance's map, with each later layer replacing equal keys, and LANG forced to C
	 * last.
	 */
	private Process startProcess(String ... args) throws IOException {
		logArgs(args);
		// Cleared first so a failed start does not leave the previous process's stream visible.
		_processStandardOutputStream = null;
		ProcessBuilder pb = new ProcessBuilder(args);
		Map<String, String> env = pb.environment();
		if (_environmentProvider != null) {
			Map<String, String> defaultEnvironment = _environmentProvider.getEnvironment();
			if (defaultEnvironment != null && defaultEnvironment.size() > 0) {
				env.putAll(defaultEnvironment);
			}
		}

		if (_envMap != null && _envMap.size() > 0) {
			env.putAll(_envMap);
		}

		env.put("LANG", "C");
		if (_execDir != null) {
			pb.directory(_execDir);
		}
		Process proc =  pb.start();

		// Stderr is always pumped through a 16 KB buffer, and a null target falls back to
		// System.err.
		_stderrHandler = new HandleSubProcOutput(new BufferedInputStream(proc.getErrorStream(), 16384), _stderr == null ? System.err : _stderr);
		_processStandardOutputStream = new BufferedInputStream(proc.getInputStream(), 16384);
		if (_hasStdoutHandler) {
			_stdoutHandler = new HandleSubProcOutput(_processStandardOutputStream, _stdout == null ? System.out : _stdout, _stdoutCloseable);
		}

		// Local buffers are attached only when a Result was requested, and before the threads
		// start.
		if (_result != null) {
			_stderrHandler.setLocalOutputStream();
			if (_hasStdoutHandler) {
				_stdoutHandler.setLocalOutputStream();
			}
		}

		_stderrHandler.start();
		if (_hasStdoutHandler) {
			_stdoutHandler.start();
		}
		return proc;
	}
	
	/**
	 * Prints a timestamped line with the space-joined argument list, or only args[0] when
	 * suppressNextLog was set.
	 */
	private void logArgs(String[] args) {
		StringBuilder b = new StringBuilder();
		
		if (getAndResetSuppressLog()) {
			b.append("Executing command: " + args[0]);
		} else {
			for (String s : args) {
				b.append(s).append(" ");
			}
		}
		System.out.println(new Date(System.currentTimeMillis()) + ": " + b.toString());
	}

	/**
	 * Reads and clears the static flag in one step, so a suppression covers exactly one command.
	 */
	private boolean getAndResetSuppressLog() {
		if (suppressNextLog) {
			suppressNextLog = false;
			return true;
		} else {
			return false;
		}
	}

	public static void suppressNextLog() {
		suppressNextLog = true;
	}

	/**
	 * Waits for the exit code, then joins each pump thread for at most 10 seconds and interrupts
	 * any still alive. The finally blocks run the joins even when the wait is interrupted; the
	 * InterruptedException then propagates and _exitVal keeps its old value.
	 */
	private int waitFor(Process proc) throws InterruptedException {
		try {
			_exitVal = proc.waitFor();
		} finally {
			try {
				_stderrHandler.join(10000);
				if (_hasStdoutHandler) {
					_stdoutHandler.join(10000); // wait max. 10 seconds for the threads to finish.
				}
			} finally {
				if (_stderrHandler.isAlive()) {
					_stderrHandler.interrupt();
				}
				if (_hasStdoutHandler && _stdoutHandler.isAlive()) {
					_stdoutHandler.interrupt();
				}
			}
		}
		return _exitVal;
	}

	/**
	 * Has an effect only while an execute call is running, because execute sets _proc and clears
	 * it when it ends.
	 */
	public void destroy() {
		if (_proc != null) {
			_proc.destroy();
			_processStandardOutputStream = null;
		}
	}

	/**
	 * Runs the command to completion and returns its exit code; an interrupted wait is rethrown as
	 * IOException naming the program.
	 */
	public int execute(String ... args) throws IOException {
		_proc = startProcess(args);
		int exitVal = 0;
		try {
			exitVal = waitFor(_proc);
		} catch (InterruptedException iex) {
			throw new IOException("CommandExecutor.execute(String...): Cannot successfully execute command " + args[0] + ". " + iex.getMessage());
		} finally {
			// Cleared on every path, so destroy() after completion does nothing.
			_proc = null;
		}
		return exitVal;
	}

	/**
	 * Hands the child's stdin to the provider and lets it write everything. Stdin is then closed
	 * so the child sees end of input before the wait begins.
	 */
	public int execute(CommandExecutorInputProvider ip, String ... args) throws IOException {
		_proc = startProcess(args);
		OutputStream os = _proc.getOutputStream();
		ip.setOS(os);
		try {
			ip.provideInput();
		} finally {
			os.flush();
			os.close();
		}
		int exitVal = 0;
		try {
			exitVal = waitFor(_proc);
		} catch (InterruptedException iex) {
			throw new IOException("CommandExecutor.execute(CEIP, String...):Cannot execute command " + args[0] + ". " + iex.getMessage());
		} finally {
			_proc = null;
		}
		return exitVal;
	}

	public Result getResult() {
		return _result;
	}

	/**
	 * Passes each argument through the static resolver into a new array of equal length, leaving
	 * the input array unchanged.
	 */
	protected String[] resolveArgs(String ... args) {
		String[] resolvedArgs = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			resolvedArgs[i] = _variableResolver.substituteExpression(args[i]);
		}
		return resolvedArgs;
	}

}
