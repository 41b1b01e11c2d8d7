package com.garnorio.installation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class DispatchTest {
	@Test
	void installRunsActionAndWritesOutVariable() throws Exception {
		Host host = new Host().run("BDS-ACTION=arg1isnewerversionthanarg2", "ARG1=6.2",
				"ARG2=6.1.5", "OUT1=NEWER");
		assertEquals("true", host.get("NEWER"));
		assertEquals("", host.get("ARG1"));
		assertEquals("", host.get("BDS-ACTION"));
	}

	@Test
	void installSkipsDashNamesAndUninstallRunsOnlyThem() throws Exception {
		Host host = new Host();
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
		host.run("BDS-ACTION=-ARG1isNewerVersionThanArg2 ", "ARG1=6.2", "ARG2=6.1", "OUT1=D");
		assertEquals("true", host.get("D"));
	}
}
