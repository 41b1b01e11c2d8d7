/*
 * Checks the port and host actions that Host runs by name through BDS-ACTION words, reading
 * results back from the variables named by OUT words, and checks the PortChecker and PortBlocker
 * programs that ChildJvm launches in a separate JVM. Ports come from binding a socket to port 0 on
 * localhost and releasing it, so a test either binds that port again to make it busy or leaves it
 * free for the action to probe. The getfqdn case builds a hosts file and points a child JVM's name
 * lookup at it, so looking up a local IPv4 address gives a known name.
 */
package com.garnorio.installation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PortsAndHostTest {
	@TempDir
	Path tmp;

	/**
	 * Binds a listening socket on the address localhost resolves to, where port 0 lets the system
	 * choose a free port and a backlog of 0 means the default queue length. The caller owns the
	 * socket and must close it to release the port.
	 */
	private static ServerSocket hold(int port) throws Exception {
		return new ServerSocket(port, 0, InetAddress.getByName("localhost"));
	}

	/**
	 * Returns a port that was free a moment ago: the socket closes on leaving the try, so the port
	 * is unbound again when the caller uses it, and another process could take it in between.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = hold(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Runs islocalportavailable with port as ARG1 and returns the word stored in S; port is an
	 * Object so tests can pass an int, a padded string or a non-number.
	 */
	private static String portStatus(Object port) throws Exception {
		return new Host().run("BDS-ACTION=islocalportavailable", "ARG1=" + port, "OUT1=S").get("S");
	}

	@Test
	void isLocalPortAvailableFreeBusyAndNotANumberWithPortCheckerMain() throws Exception {
		assertEquals("free", portStatus(freePort()));
		// A non-numeric argument gives error rather than busy or free.
		assertEquals("error", portStatus("http"));
		try (ServerSocket held = hold(0)) {
			int port = held.getLocalPort();
			// The spaces around the number show the argument is trimmed before parsing, while the
			// held socket keeps the port busy.
			assertEquals("busy", portStatus(" " + port + " "));
			// The checker runs in its own JVM while this one still holds the port, so its output
			// must report the port as not available.
			ChildJvm checker = ChildJvm.run(PortChecker.class.getName(), "" + port);
			assertTrue(checker.out.contains("Port " + port + " was not available"), checker.out);
		}
	}

	@Test
	void portBlockerMainHoldsPortUntilInput() throws Exception {
		int port = freePort();
		// start, unlike run, returns the live Process so the test can read its output and write
		// its input while it runs.
		Process blocker = ChildJvm.start(PortBlocker.class.getName(), "" + port);
		BufferedReader out = new BufferedReader(new InputStreamReader(blocker.getInputStream()));
		String line;
		// Reads until the blocker announces the port or its output ends; only after that line is
		// the port known to be bound, so checking sooner could see it free.
		while ((line = out.readLine()) != null && !line.equals("Blocked port " + port)) {
		}
		assertEquals("busy", portStatus(port));
		// A newline and then closing stdin make the blocker let go; exit code 0 followed by a free
		// port show that it did.
		blocker.getOutputStream().write('\n');
		blocker.getOutputStream().close();
		assertEquals(0, blocker.waitFor());
		assertEquals("free", portStatus(port));
	}

	@Test
	void checkTomcatPortSelection() throws Exception {
		int port = freePort();
		int shutdownPort = freePort();
		// ARG1 carries both ports as a quoted, comma-separated pair; the plain numbers in PORT and
		// SHUTDOWN show the quotes and spaces are stripped, and the root service user gets an
		// empty error.
		Host host = new Host().run("BDS-ACTION=checktomcatportselection",
				"ARG1=\"" + port + "\", \"" + shutdownPort + "\"", "PROP_TOMCAT_SERVICE_USER=root",
				"OUT1=PORT", "OUT2=SHUTDOWN", "OUT3=ERROR");
		assertEquals("" + port, host.get("PORT"));
		assertEquals("" + shutdownPort, host.get("SHUTDOWN"));
		assertEquals("", host.get("ERROR"));
		// Equal port and shutdown port give the same-port error.
		host.run("BDS-ACTION=checktomcatportselection", "ARG1=" + port + "," + port);
		assertEquals("Tomcat Port must not be the same as Tomcat Shutdown Port!\n", host.get("ERROR"));
		// Port 80 is below 1024 and the service user is not root, so the port is still reported
		// but with the privileged-port error.
		host.run("BDS-ACTION=checktomcatportselection", "ARG1=80," + shutdownPort,
				"PROP_TOMCAT_SERVICE_USER=tomcat");
		assertEquals("80", host.get("PORT"));
		assertEquals("Specified Tomcat Port needs to be changed!\nPrivileged Port with value less than"
				+ " 1024 can only be used by root user!\n", host.get("ERROR"));
	}

	@Test
	void getFqdnKeepsNamesAndResolvesAddressThroughHostsFile() throws Exception {
		// An argument that is already a name comes back unchanged.
		Host host = new Host().run("BDS-ACTION=getfqdn", "ARG1=db.example.test", "OUT1=FQDN");
		assertEquals("db.example.test", host.get("FQDN"));

		List<String> addresses = new ArrayList<String>();
		// Collects the IPv4 addresses of interfaces that are up and not loopback, since one of
		// them has to map to the test name.
		for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(nic.getInetAddresses())) {
				if (nic.isUp() && !nic.isLoopback() && address instanceof Inet4Address) {
					addresses.add(address.getHostAddress());
				}
			}
		}
		// Skips the test, rather than failing it, on a machine with no such address.
		assumeTrue(!addresses.isEmpty(), "no IPv4 address besides loopback");
		Path hosts = tmp.resolve("hosts");
		// Every collected address is mapped to the same name, with APPEND so each adds one line to
		// the same file.
		for (String address : addresses) {
			Files.writeString(hosts, address + " app.example.test\n", StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
		}
		// jdk.net.hosts.file is a JDK system property for name lookup, so it goes to a new JVM and
		// leaves this one's lookups alone; the assertion below expects the runner to print
		// FQDN=value on a line of its own.
		ChildJvm run = ChildJvm.run("-Djdk.net.hosts.file=" + hosts, "stubs.ActionRunner",
				"BDS-ACTION=getfqdn", "ARG1=" + addresses.get(0), "OUT1=FQDN");
		assertTrue(run.out.contains("\nFQDN=app.example.test\n"), run.out);
	}
}
