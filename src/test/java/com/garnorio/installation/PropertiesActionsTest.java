/*
 * Exercises the installer actions that move variables between Host and properties or text files:
 * loading, merging, writing, templating, backing up and restoring, plus a few probes of files and
 * of the environment. Each test writes its input files into a fresh temporary directory and runs
 * the action through Host.run with BDS-ACTION, ARGn and OUTn words. It then reads results either
 * from the host's variables or by loading the written file back as Properties. A Host keeps its
 * variables across runs, so later steps in a test see what earlier ones set.
 */
package com.garnorio.installation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zerog.ia.api.pub.FatalInstallException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesActionsTest {
	@TempDir
	Path dir;

	/**
	 * Writes text to name in the temp directory and returns its path as a string, ready to be used
	 * as an ARG value.
	 */
	private String file(String name, String text) throws IOException {
		Path path = dir.resolve(name);
		Files.writeString(path, text);
		return path.toString();
	}

	/**
	 * Loads a file written by an action with the standard Properties parser, so the test checks
	 * what any reader of that file would see.
	 */
	private Properties read(String name) throws IOException {
		Properties props = new Properties();
		try (Reader in = Files.newBufferedReader(dir.resolve(name))) {
			props.load(in);
		}
		return props;
	}

	@Test
	void loadAndWriteBdsProperties() throws Exception {
		// PROP_LB_PORT is written with spaces around the equals sign and a trailing space; the
		// expected 5432 shows the trailing space is dropped too, which Properties.load alone would
		// keep.
		Host host = new Host().run("BDS-ACTION=loadbdsproperties",
				"ARG1=" + file("a.properties", "PROP_LINUX_LB_HOST=db.local\nPROP_LB_PORT = 5432 \n"));
		assertEquals("db.local", host.get("PROP_LINUX_LB_HOST"));
		// Loading a PROP_LINUX_ key also makes its plain twin resolve: substituting $PROP_LB_HOST$
		// gives the value loaded under PROP_LINUX_LB_HOST.
		assertEquals("db.local", host.installer.substitute("$PROP_LB_HOST$"));
		assertEquals("5432", host.get("PROP_LB_PORT"));
		// A plain key is skipped once its PROP_LINUX_ twin is published; other keys are replaced.
		host.run("BDS-ACTION=loadbdsproperties",
				"ARG1=" + file("b.properties", "PROP_LB_HOST=other\nPROP_LB_PORT=6000\n"));
		assertEquals("db.local", host.installer.substitute("$PROP_LB_HOST$"));
		assertEquals("6000", host.get("PROP_LB_PORT"));

		// The written file holds both the LINUX key and its plain twin with the same value, plus
		// the port that was replaced.
		host.run("BDS-ACTION=writeBDSProperties", "ARG1=" + dir.resolve("out.properties"));
		Properties out = read("out.properties");
		assertEquals("db.local", out.getProperty("PROP_LB_HOST"));
		assertEquals("db.local", out.getProperty("PROP_LINUX_LB_HOST"));
		assertEquals("6000", out.getProperty("PROP_LB_PORT"));
	}

	@Test
	void loadAdditionalBdsPropertiesKeepsSetValues() throws Exception {
		Host host = new Host();
		// A variable set before loading keeps its value over the one in the file.
		host.vars.put("PROP_LA_A", "set");
		host.run("BDS-ACTION=loadadditionalbdsproperties",
				"ARG1=" + file("a.properties", "PROP_LA_A=file\nPROP_LA_B=b\nPROP_LA_C=\n"));
		assertEquals("set", host.get("PROP_LA_A"));
		assertEquals("b", host.get("PROP_LA_B"));
		// An empty value in the file leaves the variable unset rather than set to an empty string.
		assertNull(host.get("PROP_LA_C"));
	}

	@Test
	void readAndMergePropertiesKeepsOld() throws Exception {
		Host host = new Host();
		host.vars.put("PROP_RM_PORT", "1");
		// ARG2 lists the keys to take from the file; a leading $ and spaces around the names are
		// accepted.
		host.run("BDS-ACTION=readandmergeproperties",
				"ARG1=" + file("m.properties", "PROP_RM_PORT=2\nPROP_RM_HOST=h\nPROP_RM_OTHER=o\n"),
				"ARG2=PROP_RM_PORT, $PROP_RM_HOST, PROP_RM_MISSING");
		assertEquals("2", host.get("PROP_RM_PORT"));
		// A key that had a value gets it copied to NAME_OLD before it is replaced, and a key that
		// had none gets no _OLD variable. A listed key absent from the file stays unset, and a
		// file key that isn't listed is ignored.
		assertEquals("1", host.get("PROP_RM_PORT_OLD"));
		assertEquals("h", host.get("PROP_RM_HOST"));
		assertNull(host.get("PROP_RM_HOST_OLD"));
		assertNull(host.get("PROP_RM_MISSING"));
		assertNull(host.get("PROP_RM_OTHER"));
	}

	@Test
	void clientConfigCreation() throws Exception {
		Host host = new Host();
		host.vars.put("PROP_CC_X", "x1");
		String template = file("template.properties", "a=$PROP_CC_X$/sub\nb=lit\n");
		// ARG1 is the template, ARG2 the output, ARG3 extra key=value pairs and ARG4 the header;
		// $NAME$ references are substituted in both template values and extras.
		host.run("BDS-ACTION=clientconfigcreation", "ARG1=" + template,
				"ARG2=" + dir.resolve("client.properties"), "ARG3=c=$PROP_CC_X$, d=2", "ARG4=made");
		Properties out = read("client.properties");
		// Two template keys plus two extras make four.
		assertEquals(4, out.size());
		assertEquals("x1/sub", out.getProperty("a"));
		assertEquals("lit", out.getProperty("b"));
		assertEquals("x1", out.getProperty("c"));
		assertEquals("2", out.getProperty("d"));

		String missing = dir.resolve("none.properties").toString();
		// With the template missing and no ARG5, the output is still written from the extras
		// alone.
		host.run("BDS-ACTION=clientconfigcreation", "ARG1=" + missing,
				"ARG2=" + dir.resolve("extras.properties"), "ARG3=e=5");
		assertEquals("5", read("extras.properties").getProperty("e"));
		// ARG5=True makes a missing template fatal, with its path in the message.
		FatalInstallException ex = assertThrows(FatalInstallException.class,
				() -> host.run("BDS-ACTION=clientconfigcreation", "ARG1=" + missing,
						"ARG2=" + dir.resolve("never.properties"), "ARG3=e=5", "ARG5=True"));
		assertEquals("Expected properties file " + missing + " doesn't exist.", ex.getMessage());
	}

	@Test
	void writePropertiesFile() throws Exception {
		Host host = new Host();
		host.vars.put("PROP_WP_X", "x2");
		// Pairs are split at commas and spaces around keys and values are trimmed. The empty item
		// between the doubled commas is skipped, and a bare word becomes a key with an empty
		// value.
		host.run("BDS-ACTION=writepropertiesfile", "ARG1=" + dir.resolve("w.properties"),
				"ARG2=k=$PROP_WP_X$ , j = v,, flag", "ARG3=written");
		Properties out = read("w.properties");
		assertEquals(3, out.size());
		assertEquals("x2", out.getProperty("k"));
		assertEquals("v", out.getProperty("j"));
		assertEquals("", out.getProperty("flag"));
		assertNull(out.getProperty(""));
		// ARG3 becomes the file's first line, as a comment.
		assertEquals("#written", Files.readAllLines(dir.resolve("w.properties")).get(0));
	}

	@Test
	void backupAndSetThenRestoreVariables() throws Exception {
		Host host = new Host();
		host.vars.put("PROP_BR_A", "1");
		host.vars.put("PROP_BR_B", "2");
		// ARG1 names the backup set, ARG2 lists the variables as $NAME$ references and ARG3 gives
		// the new values, matched to them by position.
		host.run("BDS-ACTION=backupandsetvariables", "ARG1=br", "ARG2=$PROP_BR_A$,$PROP_BR_B$",
				"ARG3=10,20");
		assertEquals("10", host.get("PROP_BR_A"));
		assertEquals("20", host.get("PROP_BR_B"));
		// Restoring under the same set name puts back the values held before the set.
		host.run("BDS-ACTION=restorevariables", "ARG1=br");
		assertEquals("1", host.get("PROP_BR_A"));
		assertEquals("2", host.get("PROP_BR_B"));

		// Backing up a variable that has no value is fatal rather than storing a null.
		FatalInstallException ex = assertThrows(FatalInstallException.class,
				() -> host.run("BDS-ACTION=backupandsetvariables", "ARG1=br", "ARG2=$PROP_BR_NONE$",
						"ARG3=3"));
		assertEquals("Variable PROP_BR_NONE has null value?", ex.getMessage());
	}

	@Test
	void isEvalCopiesSpaceEvalValues() throws Exception {
		// Loads PROP_IE_SPACE and its _EVAL twin first, so iseval has both values to choose from.
		Host host = new Host().run("BDS-ACTION=loadbdsproperties",
				"ARG1=" + file("e.properties", "PROP_IE_SPACE=100\nPROP_IE_SPACE_EVAL=500\n"));
		// A file without the word EVAL gives 0 and leaves the space value as it was loaded.
		host.run("BDS-ACTION=iseval", "ARG1=" + file("full.txt", "Full edition\n"), "OUT1=EVAL");
		assertEquals("0", host.get("EVAL"));
		assertEquals("100", host.get("PROP_IE_SPACE"));
		// EVAL on a later line is still found: the result becomes 1 and PROP_IE_SPACE takes the
		// _EVAL value.
		host.run("BDS-ACTION=iseval", "ARG1=" + file("eval.txt", "line one\nAn EVAL edition\n"),
				"OUT1=EVAL");
		assertEquals("1", host.get("EVAL"));
		assertEquals("500", host.get("PROP_IE_SPACE"));
		// Each look closes the file again.
		int open = new File("/proc/self/fd").list().length;
		// Counts this process's open descriptors under the Linux /proc before and after 20 runs; a
		// rise of 10 or more would mean files stay open between runs.
		for (int i = 0; i < 20; i++) {
			host.run("BDS-ACTION=iseval", "ARG1=" + dir.resolve("eval.txt"), "OUT1=EVAL");
		}
		assertTrue(new File("/proc/self/fd").list().length - open < 10);
	}

	@Test
	void getPatchTag() throws Exception {
		Host host = new Host();
		// A line with both eval and export gives eval, so eval takes precedence.
		host.run("BDS-ACTION=getpatchtag", "ARG1=" + file("1.txt", "an eval and export\n"), "OUT1=T");
		assertEquals("eval", host.get("T"));
		// A file holding CustomActionEntry.EXPORT_IP_PATTERN gives export.
		host.run("BDS-ACTION=getpatchtag", "ARG1=" + file("2.txt", CustomActionEntry.EXPORT_IP_PATTERN + "\n"), "OUT1=T");
		assertEquals("export", host.get("T"));
		// eval inside medieval doesn't count, so words are matched whole, and with no match the
		// tag is dev.
		host.run("BDS-ACTION=getpatchtag", "ARG1=" + file("3.txt", "medieval\n"), "OUT1=T");
		assertEquals("dev", host.get("T"));
	}

	@Test
	void getPasswordPassesPlainText() throws Exception {
		Host host = new Host();
		host.vars.put("PROP_GP_PASSWORD", "s3cret");
		// The argument is a $NAME$ reference substituted before the action runs, and the
		// plain-text value comes back unchanged in PW.
		host.run("BDS-ACTION=getpassword", "ARG1=$PROP_GP_PASSWORD$", "OUT1=PW");
		assertEquals("s3cret", host.get("PW"));
	}

	@Test
	void checkEnvironment() throws Exception {
		// Builds the NAME=value lines the message should contain from this process's own
		// environment.
		String home = "HOME=" + System.getenv("HOME") + "\n";
		String path = "PATH=" + System.getenv("PATH") + "\n";
		// A variable that isn't set gives an empty message.
		Host host = new Host().run("BDS-ACTION=checkenvironment", "ARG1=NO_SUCH_VAR_CE", "OUT1=M");
		assertEquals("", host.get("M"));
		// With one set variable the message uses singular wording, and unset names in the list are
		// left out.
		host.run("BDS-ACTION=checkenvironment", "ARG1=HOME, NO_SUCH_VAR_CE", "OUT1=M");
		assertEquals("Installer detected the following environment variable:\n" + home
				+ "Please unset the variable before re-running the installer.", host.get("M"));
		// Two set variables switch to plural wording, listed in the order given.
		host.run("BDS-ACTION=checkenvironment", "ARG1=HOME,PATH", "OUT1=M");
		assertEquals("Installer detected the following environment variables:\n" + home + path
				+ "Please unset these variables before re-running the installer.", host.get("M"));
	}
}
