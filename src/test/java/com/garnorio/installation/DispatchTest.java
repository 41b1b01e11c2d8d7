/*
 * Checks how the entry point dispatches on BDS-ACTION: install skips names starting with "-" and
 * uninstall runs only those, and names match regardless of case and trailing spaces. It also
 * checks that the inputs are cleared after every action, known, unknown or failing. Finally,
 * properties loaded from a file are checked to reach the environment of commands run later.
 */
package com.garnorio.installation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zerog.ia.api.pub.FatalInstallException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DispatchTest {
	@Test
	void installRunsActionAndWritesOutVariable() throws Exception {
		Host host = new Host().run("BDS-ACTION=arg1isnewerversionthanarg2", "ARG1=6.2",
				"ARG2=6.1.5", "OUT1=NEWER");
		assertEquals("true", host.get("NEWER"));
		// ARG1 and BDS-ACTION are reset to "" after the action, so the next action doesn't inherit
		// them.
		assertEquals("", host.get("ARG1"));
		assertEquals("", host.get("BDS-ACTION"));
	}

	@Test
	void installSkipsDashNamesAndUninstallRunsOnlyThem() throws Exception {
		Host host = new Host();
		// Variables are set directly and install is called, bypassing Host.run, so the
		// dash-prefixed name reaches install as it is.
		host.vars.put("BDS-ACTION", "-arg1isnewerversionthanarg2");
		host.vars.put("ARG1", "6.2");
		host.vars.put("ARG2", "6.1");
		host.vars.put("OUT1", "A");
		host.entry.install(host.installer);
		assertNull(host.get("A"));
		host.run("BDS-ACTION=arg1isnewerversionthanarg2", "ARG1=6.2", "ARG2=6.1", "OUT1=B");
		assertEquals("true", host.get("B"));
		host.vars.put("BDS-ACTION", "arg1isnewerversionthanarg2");
		host.vars.put("ARG1", "6.2");
		host.vars.put("ARG2", "6.1");
		host.vars.put("OUT1", "C");
		host.entry.uninstall(host.uninstaller);
		assertNull(host.get("C"));
		// Through Host.run, a dash-prefixed name in mixed case with a trailing space still runs
		// the action.
		host.run("BDS-ACTION=-ARG1isNewerVersionThanArg2 ", "ARG1=6.2", "ARG2=6.1", "OUT1=D");
		assertEquals("true", host.get("D"));
	}

	@Test
	void dispatchRules(@TempDir Path dir) throws Exception {
		// An unknown action writes no OUT value but still clears the inputs, up to ARG15.
		Host host = new Host().run("BDS-ACTION=NoSuchAction", "ARG1=a", "ARG15=z", "OUT1=R");
		assertNull(host.get("R"));
		assertEquals("", host.get("ARG1"));
		assertEquals("", host.get("ARG15"));
		assertEquals("", host.get("BDS-ACTION"));

		Path missing = dir.resolve("missing.properties");
		FatalInstallException ex = assertThrows(FatalInstallException.class,
				() -> host.run("BDS-ACTION=loadbdsproperties", "ARG1=" + missing, "SET_ABORT_MESSAGE="));
		assertEquals("Expected properties file " + missing + " doesn't exist.", ex.getMessage());
		assertEquals("", host.get("ARG1"));

		Path props = dir.resolve("bds.properties");
		Files.writeString(props, "PROP_DISPATCH_SEEN=published\n");
		host.run("BDS-ACTION=loadbdsproperties", "ARG1=" + props);
		// printenv in the child process prints PROP_DISPATCH_SEEN, so the loaded properties reach
		// the environment of later commands.
		host.run("BDS-ACTION=executecommand", "ARG1=printenv", "ARG2=PROP_DISPATCH_SEEN", "OUT1=O",
				"OUT2=E", "OUT3=C");
		assertEquals("published\n", host.get("O"));
		assertEquals("0", host.get("C"));
	}
}
