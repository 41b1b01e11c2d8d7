package com.garnorio.installation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Test helper: runs a main in a child JVM on this JVM's class path (for mains that exit). */
class ChildJvm {
	final int exit;

	final String out;

	private ChildJvm(int exit, String out) {
		this.exit = exit;
		this.out = out;
	}

	/** Words are JVM options (-D...) and then the class name and its arguments. */
	static Process start(String... words) throws IOException {
		return start(null, Map.of(), words);
	}

	/** As start(words), in dir (null: this JVM's) with env put over this environment (null value: removed). */
	static Process start(File dir, Map<String, String> env, String... words) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.addAll(Arrays.asList(words));
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
		env.forEach((name, value) -> {
			if (value == null) {
				builder.environment().remove(name);
			} else {
				builder.environment().put(name, value);
			}
		});
		return builder.start();
	}

	/** Runs to the end with empty input; stdout and stderr together. */
	static ChildJvm run(String... words) throws Exception {
		return run(null, Map.of(), words);
	}

	/** As run(words), with dir and env as for start. */
	static ChildJvm run(File dir, Map<String, String> env, String... words) throws Exception {
		Process process = start(dir, env, words);
		process.getOutputStream().close();
		String out = new String(process.getInputStream().readAllBytes());
		return new ChildJvm(process.waitFor(), out);
	}
}
