/*
 * Runs the command actions through Host: an external command whose stdout, stderr and exit code
 * come back in the variables named by OUT1 to OUT3, inline JavaScript run in this JVM, and
 * ScriptExecutor.main running a script file that loads a class from a jar in a folder beside it.
 */
package com.garnorio.installation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zerog.ia.api.pub.FatalInstallException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandActionsTest {
	@TempDir
	Path dir;

	@Test
	void executeCommandGivesOutputsAndExitCode() throws Exception {
		// ARG2 gives sh its -c option and the script; the script writes one line to each stream
		// and exits 3, so the exit code reads back as the string "3".
		Host host = new Host().run("BDS-ACTION=executecommand", "ARG1=sh",
				"ARG2=-c, echo out; echo err >&2; exit 3", "OUT1=O", "OUT2=E", "OUT3=C");
		assertEquals("out\n", host.get("O"));
		assertEquals("err\n", host.get("E"));
		assertEquals("3", host.get("C"));
	}

	@Test
	void executeJavaScript() throws Exception {
		Path out = dir.resolve("js.txt");
		Host host = new Host().run("BDS-ACTION=executejavascript", "ARG1=java.nio.file.Files.writeString("
				+ "java.nio.file.Path.of('" + out + "'), 'js ' + (6 * 7))");
		assertEquals("js 42", Files.readString(out));
		// A call to an undefined function must fail the action with FatalInstallException instead
		// of returning normally.
		assertThrows(FatalInstallException.class,
				() -> host.run("BDS-ACTION=executejavascript", "ARG1=noSuchFunction()"));
	}

	@Test
	void scriptExecutorMainUsesScriptJarFolder() throws Exception {
		Path jarDir = Files.createDirectories(dir.resolve("setup"));
		// The jar goes into setup/, the folder named like setup.js without its extension; the
		// script resolves jsext.Greeter only if main puts that folder's jars on the class path.
		ToolMainsTest.buildJar(dir.resolve("build"), jarDir.resolve("greeter.jar"), "jsext.Greeter",
				"package jsext; public class Greeter { public static String greet(String n) { return \"hello \" + n; } }",
				false);
		Path out = dir.resolve("out.txt");
		Path script = dir.resolve("setup.js");
		Files.writeString(script, "var Greeter = Java.type('jsext.Greeter');\n"
				+ "java.nio.file.Files.writeString(java.nio.file.Path.of('" + out + "'), Greeter.greet('jar'));\n");
		ClassLoader before = Thread.currentThread().getContextClassLoader();
		ScriptExecutor.main(new String[] { script.toString() });
		assertEquals("hello jar", Files.readString(out));
		// Checked by identity: main must leave the thread's context class loader exactly as it
		// found it.
		assertSame(before, Thread.currentThread().getContextClassLoader());
	}
}
