package com.garnorio.installation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Execute a jar file, passing arguments from properties
 */
public class JarExecutor extends CommandExecutor {
	/**
	 * Cap for -Xmx in MB when Misc.is64Bit() is false.
	 */
	private static final int MAX_MX_32 = 1500;
	private static final String PROG_ARGS_PREFIX = "ARG_";
	private static final String JVM_ARGS_PREFIX = "JVM_";

	/**
	 * Read the arguments file.
	 *
	 * @param jar
	 * @return null if args file doesn't exist, otherwise the arguments
	 * @throws IOException
	 */
	private List<String> getArgs(File jar) throws IOException {
		List<String> args = null;
		File parent = jar.getParentFile();
		String jarName = jar.getName();
		// Drops the last four characters, which are expected to be ".jar": "tool.jar" becomes
		// "tool.args".
		String argsFileName = jarName.substring(0, jarName.length() - 4) + ".args";
		File argsFile = new File(parent, argsFileName);
		if (argsFile.exists()) {
			args = readAndResolve(jar, argsFile);
		}
		return args;
	}

	/**
	 * Command order is JVM_n args, memory flags, -jar and the jar name, then ARG_n args. The jar
	 * name is relative; execute sets the working directory to the jar's folder.
	 */
	private List<String> readAndResolve(File jar, File argsFile) throws IOException {
		ConfigProperties props = new ConfigProperties();
		props.readPropertiesFile(argsFile.getAbsolutePath());
		ConfigProperties.VariableResolver resolver = getVariableResolver();
		if (resolver != null) {
			props.resolveExpressionsInVariables(resolver);
		}
		List<String> args = new ArrayList<String>();
		Properties unsortedProps = props.getProperties();
		addArgs(unsortedProps, args, JVM_ARGS_PREFIX);
		addMemArgs(unsortedProps, args);
		args.add("-jar");
		args.add(jar.getName());
		addArgs(unsortedProps, args, PROG_ARGS_PREFIX);
		return args;
	}

	/**
	 * Heap sizes are percentages of physical memory, each capped by its MB limit. A limit alone is
	 * used when no percentage is given. Example: 25% of 8192 MB is 2048, and MX_MAX_MB 1024 gives
	 * -Xmx1024m.
	 */
	private void addMemArgs(Properties unsortedProps, List<String> args) throws IOException {
		String mxPercent = unsortedProps.getProperty("MX_AS_PERCENT_OF_TOTAL");
		String msPercent = unsortedProps.getProperty("MS_AS_PERCENT_OF_TOTAL");
		String maxMxInMb = unsortedProps.getProperty("MX_MAX_MB");
		String maxMsInMb = unsortedProps.getProperty("MS_MAX_MB");
		int mx = 0;
		int ms = 0;
		if (mxPercent != null || msPercent != null) {
			// Have specified some percentage of total memory
			Memory memory = new Memory();

			int memoryMB = memory.getPhysicalMemoryMB();
			if (mxPercent != null) {
				// Integer arithmetic that rounds down: 30 * 16000 / 100 = 4800.
				mx = (Integer.parseInt(mxPercent) * memoryMB) / 100;
			}
			if (msPercent != null) {
				ms = (Integer.parseInt(msPercent) * memoryMB) / 100;
			}
		}
		if (maxMxInMb != null) {
			int limit = Integer.parseInt(maxMxInMb);
			if (mx > limit || mx == 0) {
				mx = limit;
			}
		}
		if (mx > 0) {
			if(!Misc.is64Bit() && mx>MAX_MX_32){
				mx = MAX_MX_32;
			}
			args.add("-Xmx" + mx + "m");
		}
		if (maxMsInMb != null) {
			int limit = Integer.parseInt(maxMsInMb);
			if (ms > limit || ms == 0) {
				ms = limit;
			}
		}
		// -Xms never exceeds -Xmx, so with no -Xmx value no -Xms is emitted.
		if (ms > mx) {
			ms = mx;
		}
		if (ms > 0) {
			args.add("-Xms" + ms + "m");
		}
	}

	/**
	 * Reads prefix1, prefix2, and so on, stopping at the first missing number. A gap in the
	 * numbering ends the list.
	 */
	private void addArgs(Properties unsortedProps, List<String> args, String prefix) throws IOException {
		int i = 1;
		while (true) {
			String arg = unsortedProps.getProperty(prefix + i);
			if (arg == null) {
				break;
			}
			// Heap size must come from the memory properties, so arguments starting with "-ms" or
			// "-mx" are refused.
			if (prefix.equals(JVM_ARGS_PREFIX)) {
				if (arg.startsWith("-ms")) {
					throw new IOException("Please use MS_AS_PERCENT_OF_TOTAL and MS_MAX_MB instead of directly specifying " + arg);
				}
				if (arg.startsWith("-mx")) {
					throw new IOException("Please use MX_AS_PERCENT_OF_TOTAL and MX_MAX_MB instead of directly specifying " + arg);
				}
			}
			args.add(arg);
			i++;
		}
	}

	/**
	 * Execute the jar.
	 *
	 * @param jar
	 * @return the exit value of the last run
	 * @throws IOException
	 */
	public int execute(File jar) throws IOException {
		File directory = jar.getParentFile();
		setExecDir(directory);
		List<String> args = getArgs(jar);
		String javaPath = System.getProperty("java.home") + "/bin/java";
		ConfigProperties.VariableResolver resolver = getVariableResolver();
		if (resolver != null) {
			// With a resolver set, the JRE under USER_INSTALL_DIR is used instead of the running
			// one.
			javaPath = getVariableResolver().substituteVariable("USER_INSTALL_DIR") + "/lib/jre/bin/java";
		}

		boolean canCompressOops = false;
		if (Misc.isWindows()) {
			javaPath = javaPath + ".exe";
		}
		else if(Misc.is64Bit()){
			// Only 64-bit non-Windows systems probe whether the JVM accepts
			// -XX:-UseCompressedOops. Elsewhere the flag is stripped.
			canCompressOops = checkCompressOops(javaPath);
		}
		if (args == null) {
			// Need to create an args list that has the jar on the command line
			args = new ArrayList<String>();
			args.add(0, jar.getName());
			args.add(0, "-jar");
		}
		// The java path sits at index 0, so flags inserted later go at index 1, right after it.
		args.add(0, javaPath);
		int attempt = 0;
		int retValue = 0;
		// At most two runs. On exit 134 the compressed-oops flag is dropped first, then
		// -XX:-UseSerialGC is added, and the extra increment makes that retry cost two attempts.
		// Returns the last exit value.
		for (; attempt < 3; attempt++) {
			if (!canCompressOops) {
				if (args.contains("-XX:-UseCompressedOops")) {
					args.remove("-XX:-UseCompressedOops");
				}
			}
			String[] arguments = args.toArray(new String[args.size()]);
			log(arguments);
			retValue = execute(arguments);
			if (retValue == 134) {
				// "core dumped". This may be because of using compressed oops
				if (args.contains("-XX:-UseCompressedOops")) {
					args.remove("-XX:-UseCompressedOops");
					continue;
				}
				// Not the compressed oops problem, so retry with -XX:-UseSerialGC.
				attempt++; // More iterations, but not more than 3 total
				args.add(1, "-XX:-UseSerialGC");
				continue;
			}
			break;
		}
		return retValue;
	}

	private boolean checkCompressOops(String javaPath) throws IOException {
		CommandExecutor executor = new CommandExecutor();
		int result = executor.execute(javaPath, "-XX:-UseCompressedOops", "-version");
		return result == 0;
	}

	/**
	 * Log whatever is being executed so maintainers know what happened if there was a problem, without needing to modify the code. Remove passwords
	 * before logging.
	 *
	 * @param args
	 */
	private void log(String... args) {
		StringBuilder builder = new StringBuilder("Invoking:");
		for (String arg : args) {
			if (arg.contains("mallard")) {
				arg = arg.replaceAll("mallard", "******");
			}
			if (arg.contains("pgblackduck")) {
				arg = arg.replaceAll("pgblackduck", "******");
			}
			builder.append(' ').append(arg);
		}
		System.out.println(builder.toString());
	}

	/**
	 * Usage: [ --props-file propsPath ] jarPath
	 *
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		if (args == null || args.length == 0) {
			throw new IllegalArgumentException("Usage: [ --props-file propsPath ] jarPath");
		}
		String jarFileName = null;
		String propsFileName = null;
		for (int narg = 0; narg < args.length; narg++) {
			if (args[narg].equals("--props-file") && propsFileName == null) {
				narg++;
				if (narg >= args.length) {
					throw new IllegalArgumentException("Missing props file argument.");
				}
				propsFileName = args[narg];
			}
			else if (jarFileName != null) {
				throw new IllegalArgumentException("Unexpected argument #" + narg + ": " + args[narg]);
			}
			else {
				jarFileName = args[narg];
			}
		}
		if (jarFileName == null) {
			throw new IllegalArgumentException("Missing jar file name.");
		}

		String BDSHOME = System.getenv("BDSHOME");
		if (propsFileName == null && BDSHOME != null) {
			// if BDSHOME has been set, use it to specify property file.
			propsFileName = new File(BDSHOME, "uninstall/instutil.properties").getAbsolutePath();
		}

		if (propsFileName != null) {
			ConfigProperties installedConfigProperties = new ConfigProperties(propsFileName);
			// Each variable's value is passed through Misc.getText, and that text is used unless
			// it is empty.
			VariableHandler handler = new VariableHandler(installedConfigProperties.getProperties()) {
				@Override
				public String getVariable(String variableName) {
					String result = super.getVariable(variableName);

					String altResult = Misc.getText(result);
					return altResult.isEmpty() ? result : altResult;
				}
			};

			if (!handler.contains("USER_INSTALL_DIR")) {
				// Use this if BDSHOME not defined (JRE is under install dir)
				handler.setVariable("USER_INSTALL_DIR", BDSHOME != null ? BDSHOME
						: System.getProperty("java.home"));
			}
			setVariableResolver(handler);
		}
		JarExecutor executor = new JarExecutor();
		System.exit(executor.execute(new File(jarFileName)));
	}
}
