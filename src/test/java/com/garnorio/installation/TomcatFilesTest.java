/*
 * Checks the two Tomcat configuration actions: the server.xml migration, run both through Host and
 * through the TomcatServerXml main in a child JVM, and the JAVA_OPTS processing that moves options
 * out of shell scripts into a .start script with one export line per option. Results are read back
 * by parsing the written XML with the JDK's DOM parser or by reading the written text files. Each
 * test writes its inputs into a fresh temporary directory.
 */
package com.garnorio.installation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class TomcatFilesTest {
	@TempDir
	Path tmp;

	/**
	 * A small server.xml with shutdown port 8005, two listeners, a connector with maxThreads 400
	 * and one with 50, enough to see which attributes are replaced, raised or kept.
	 */
	private static final String SERVER_XML = "<Server port=\"8005\" shutdown=\"SHUTDOWN\">"
			+ "<Listener className=\"org.apache.catalina.core.JasperListener\"/>"
			+ "<Listener className=\"org.apache.catalina.startup.VersionLoggerListener\"/>"
			+ "<Service name=\"Catalina\"><Connector port=\"8080\" maxThreads=\"400\" connectionTimeout=\"20000\"/>"
			+ "<Connector port=\"8009\" maxThreads=\"50\"/><Engine name=\"Catalina\"/></Service></Server>";

	/**
	 * Parses the written file and returns its root Server element.
	 */
	private static Element root(Path xml) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile());
		return document.getDocumentElement();
	}

	/**
	 * The index-th element with that tag anywhere under root, in document order, or null if there
	 * are fewer.
	 */
	private static Element element(Element root, String tag, int index) {
		return (Element) root.getElementsByTagName(tag).item(index);
	}

	@Test
	void ensureTomcatServerXmlAttributesMigratesBackedUpServerXml() throws Exception {
		Path backup = Files.writeString(tmp.resolve("server.xml.backup"), SERVER_XML);
		Path target = tmp.resolve("server.xml");
		// ARG1 is the backup read and ARG2 the file written; ARG3 lists name=value attributes
		// separated by semicolons, ARG4 names those that act as minimums, ARG5 is the new shutdown
		// port and ARG6 the listener to remove.
		Host host = new Host().run("BDS-ACTION=ensuretomcatserverxmlattributes", "ARG1=" + backup,
				"ARG2=" + target, "ARG3=maxThreads=200; URIEncoding=UTF-8;", "ARG4=maxThreads",
				"ARG5=9005", "ARG6=JasperListener");
		Element server = root(target);
		assertEquals("9005", server.getAttribute("port"));
		assertEquals(1, server.getElementsByTagName("Listener").getLength());
		assertEquals("org.apache.catalina.startup.VersionLoggerListener",
				element(server, "Listener", 0).getAttribute("className"));
		// maxThreads 400 is above the minimum of 200 and stays, URIEncoding is added, and
		// connectionTimeout, which isn't listed, is kept.
		Element http = element(server, "Connector", 0);
		assertEquals("400", http.getAttribute("maxThreads"));
		assertEquals("UTF-8", http.getAttribute("URIEncoding"));
		assertEquals("20000", http.getAttribute("connectionTimeout"));
		// The second connector's 50 is below the minimum and is raised to 200.
		assertEquals("200", element(server, "Connector", 1).getAttribute("maxThreads"));
		// The Engine is still there, once, so the rest of the document is carried over.
		assertEquals(1, server.getElementsByTagName("Engine").getLength());

		Path untouched = tmp.resolve("untouched.xml");
		// Without the attribute, port and listener arguments, both listeners survive.
		host.run("BDS-ACTION=ensuretomcatserverxmlattributes", "ARG1=" + backup, "ARG2=" + untouched);
		assertEquals(2, root(untouched).getElementsByTagName("Listener").getLength());
		// A missing backup means nothing is written at all.
		host.run("BDS-ACTION=ensuretomcatserverxmlattributes", "ARG1=" + tmp.resolve("none"),
				"ARG2=" + tmp.resolve("never.xml"));
		assertFalse(Files.exists(tmp.resolve("never.xml")));
	}

	@Test
	void tomcatServerXmlMainWithEmptyListsKeepsEverything() throws Exception {
		Path input = Files.writeString(tmp.resolve("in.xml"), SERVER_XML);
		Path output = tmp.resolve("out.xml");
		// Empty values for the three lists mean no attribute changes and no listener removed, so
		// only the shutdown port changes.
		ChildJvm run = ChildJvm.run(TomcatServerXml.class.getName(), "--mandatory", "",
				"--minimum-attrs", "", "--remove-listeners", "", "--shutdown-port", "9005", "--output",
				output.toString(), input.toString());
		// A zero exit code is expected, with the child's output shown if not.
		assertEquals(0, run.exit, run.out);
		Element server = root(output);
		assertEquals("9005", server.getAttribute("port"));
		assertEquals(2, server.getElementsByTagName("Listener").getLength());
		assertEquals("400", element(server, "Connector", 0).getAttribute("maxThreads"));
	}

	@Test
	void processTomcatJavaOptsMergesSuppliedAndBackedUpOptions() throws Exception {
		// The supplied script puts one option in single quotes, and the backup has escaped double
		// quotes inside its value.
		Path supplied = Files.writeString(tmp.resolve("tomcat"),
				"# supplied\nJAVA_OPTS=\"-Xmx1g -Xms256m -Dsupplied=1 '-Dendorsed=/opt/e'\"\n");
		Path backup = Files.writeString(tmp.resolve("tomcat.backup"),
				"# backup\nJAVA_OPTS=\"-Xmx4g -Xms128m -Dold=2 -Durl=\\\"postgresql://localhost/\\\"\"\n");
		// ARG1 is the supplied script and ARG2 its backup; the result goes into a .start file
		// beside ARG1.
		new Host().run("BDS-ACTION=processtomcatjavaopts", "ARG1=" + supplied, "ARG2=" + backup);
		// The JAVA_OPTS line is removed from the supplied script, leaving only its comment.
		assertEquals("# supplied\n", Files.readString(supplied));
		List<String> start = Files.readAllLines(tmp.resolve("tomcat.start"));
		// -Xmx4g comes from the backup and -Xms256m from the supplied script, so the larger of
		// each heap pair wins; the single quotes move onto the path after the equals sign, and
		// escaped quotes become plain.
		for (String option : new String[] { "-Xmx4g", "-Xms256m", "-Dsupplied=1", "-Dendorsed='/opt/e'",
				"-Dold=2", "-Durl=\"postgresql://localhost/\"" }) {
			// Each option gets its own export line that puts it in front of the existing
			// JAVA_OPTS.
			assertTrue(start.contains("export JAVA_OPTS=\" " + option + " ${JAVA_OPTS}\""), option + " in " + start);
		}
		// Six options and no other lines, so each heap setting is written once.
		assertEquals(6, start.size());

		// A script that fails leaves the built-in options, whose last one has no newline after it.
		Path failing = Files.writeString(tmp.resolve("failing"), "exit 1\n");
		new Host().run("BDS-ACTION=processtomcatjavaopts", "ARG1=" + failing, "ARG2=" + tmp.resolve("none"));
		// One of the built-in options sets java.io.tmpdir to a path ending in /temp.
		assertTrue(Files.readAllLines(tmp.resolve("failing.start")).stream()
				.anyMatch(line -> line.startsWith("export JAVA_OPTS=\" -Djava.io.tmpdir=") && line.endsWith("/temp ${JAVA_OPTS}\"")));
	}

	@Test
	void processTomcatJavaOptsWithOnlyBackupsRestoresBothScripts() throws Exception {
		// Only backups exist here, with neither the supplied script nor the start script present.
		Path backup = Files.writeString(tmp.resolve("tomcat.backup"), "# base\nJAVA_OPTS=\"-Xmx2g\"\n");
		Files.writeString(tmp.resolve("tomcat.start.backup"), "# start\nJAVA_OPTS=\"$JAVA_OPTS -Dstart=1\"\n");
		Path supplied = tmp.resolve("tomcat");
		// ARG1 names a file that doesn't exist yet, which the action is expected to create from
		// the backup.
		new Host().run("BDS-ACTION=processtomcatjavaopts", "ARG1=" + supplied, "ARG2=" + backup);
		// The supplied script is rebuilt from the backup without its JAVA_OPTS line.
		assertEquals("# base\n", Files.readString(supplied));
		// The start script keeps its comment, turns its own option into an export line with the
		// $JAVA_OPTS reference dropped, and then adds the option from the base backup.
		assertEquals(List.of("# start", "export JAVA_OPTS=\" -Dstart=1 ${JAVA_OPTS}\"",
				"export JAVA_OPTS=\" -Xmx2g ${JAVA_OPTS}\""), Files.readAllLines(tmp.resolve("tomcat.start")));
	}
}
