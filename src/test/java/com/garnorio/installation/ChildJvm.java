package com.garnorio.installation;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
		List<String> command = new ArrayList<String>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.addAll(Arrays.asList(words));
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	/** Runs to the end with empty input; stdout and stderr together. */
	static ChildJvm run(String... words) throws Exception {
		Process process = start(words);
		process.getOutputStream().close();
		String out = new String(process.getInputStream().readAllBytes());
		return new ChildJvm(process.waitFor(), out);
	}
}
