/*
 * Runs the directory checks and path conversions through Host, reading each verdict back from the
 * variables named by OUT1 and later. It covers an install directory being clean, an upgrade target
 * or invalid, and data or index locations placed under the install directory. It also covers URLs,
 * waiting for files to go, and the stream editor and file comparer mains in child JVMs, judged by
 * exit code. errorsOf captures System.err for the one action that reports only there.
 */
package com.garnorio.installation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryActionsTest {
	@TempDir
	Path tmp;

	@Test
	void checkInstallDirFindsCleanUpgradeNotEmptyAndInvalidChars() throws Exception {
		Path dir = Files.createDirectories(tmp.resolve("app"));
		// A new empty directory counts as "clean".
		Host host = new Host().run("BDS-ACTION=checkinstalldir", "ARG1=" + dir, "OUT1=CLEAN");
		assertEquals("clean", host.get("CLEAN"));
		Files.createDirectories(dir.resolve("conf"));
		Files.writeString(dir.resolve("conf/product.id"), "name=garnish\nversion=6.1\n");
		// ARG2 is the id file relative to ARG1 and ARG3 a line it must contain; version=6.1
		// matches the file and gives "upgrade", while version=7 does not and leaves the now
		// non-empty directory "invalid".
		host.run("BDS-ACTION=checkinstalldir", "ARG1=" + dir, "ARG2=conf/product.id",
				"ARG3=version=6.1", "OUT1=UPGRADE");
		assertEquals("upgrade", host.get("UPGRADE"));
		host.run("BDS-ACTION=checkinstalldir", "ARG1=" + dir, "ARG2=conf/product.id",
				"ARG3=version=7", "OUT1=FULL", "OUT2=FULL_MESSAGE");
		assertEquals("invalid", host.get("FULL"));
		assertTrue(host.get("FULL_MESSAGE").endsWith(" not empty!"), host.get("FULL_MESSAGE"));
		// The path has a space and a semicolon, but only ";" appears between the arrows, so the
		// space is accepted; the OUT3 variable stays unset on this failure.
		host.run("BDS-ACTION=checkinstalldir", "ARG1=" + tmp + "/a b;c", "OUT1=CHARS",
				"OUT2=CHARS_MESSAGE", "OUT3=CHARS_DIR");
		assertEquals("invalid", host.get("CHARS"));
		assertEquals("Invalid characters: -->; <---", host.get("CHARS_MESSAGE"));
		assertNull(host.get("CHARS_DIR"));
	}

	@Test
	void checkPgInstallDirRejectsDataUnderInstallDir() throws Exception {
		// ARG1 is wrapped in double quotes, yet inst/data is still recognised as lying under
		// USER_INSTALL_DIR.
		Host host = new Host().run("BDS-ACTION=checkpginstalldir",
				"ARG1=\"" + tmp.resolve("inst/data") + "\"", "USER_INSTALL_DIR=" + tmp.resolve("inst"),
				"OUT1=UNDER", "OUT2=MESSAGE");
		assertEquals("invalid", host.get("UNDER"));
		assertTrue(host.get("MESSAGE").startsWith("Data location cannot be a subdirectory"));
		host.run("BDS-ACTION=checkpginstalldir", "ARG1=" + tmp.resolve("data"), "OUT1=APART");
		assertEquals("clean", host.get("APART"));
	}

	@Test
	void checkPgInstallDirUnderInstallDirLogsErrorOnly() throws Exception {
		Host host = new Host();
		// This action writes no OUT variable; its verdict shows only as text on System.err, which
		// must be empty when the data directory is outside the install directory.
		String under = errorsOf(host, "BDS-ACTION=checkpginstalldirunderinstalldir",
				"ARG1=" + tmp.resolve("inst"), "ARG2=\"" + tmp.resolve("inst/data") + "\"");
		assertTrue(under.contains("is (or points to) a subdirectory of the installation directory"));
		assertEquals("", errorsOf(host, "BDS-ACTION=checkpginstalldirunderinstalldir",
				"ARG1=" + tmp.resolve("inst"), "ARG2=" + tmp.resolve("data")));
	}

	/**
	 * System.err is swapped for an autoflushing buffer and restored in finally even when the
	 * action throws, so later tests never write into the buffer.
	 */
	private static String errorsOf(Host host, String... words) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buffer, true));
		try {
			host.run(words);
		} finally {
			System.setErr(err);
		}
		return buffer.toString();
	}

	@Test
	void checkSolrIndexDirKeepsIndexOutOfInstallAndDataDirs() throws Exception {
		Host host = new Host();
		// Each row is the ARG1 index location, the expected status and a message fragment: under
		// USER_INSTALL_DIR, under the data location given as ARG2, and outside both; an empty
		// fragment means the whole message must be empty.
		String[][] cases = { { "\"" + tmp.resolve("inst/index") + "\"", "invalid", "main installation" },
				{ tmp.resolve("pgdata/index").toString(), "invalid", "database data location" },
				{ tmp.resolve("index").toString(), "clean", "" } };
		for (String[] c : cases) {
			host.run("BDS-ACTION=checksolrindexdir", "ARG1=" + c[0], "ARG2=" + tmp.resolve("pgdata"),
					"USER_INSTALL_DIR=" + tmp.resolve("inst"), "OUT1=STATUS", "OUT2=MESSAGE");
			assertEquals(c[1], host.get("STATUS"));
			assertTrue(host.get("MESSAGE").contains(c[2]));
			assertEquals(c[2].isEmpty(), host.get("MESSAGE").isEmpty());
		}
	}

	@Test
	void toUrlAndToJavaPath() throws Exception {
		Host host = new Host().run("BDS-ACTION=tourl", "ARG1=" + tmp, "OUT1=URL")
				.run("BDS-ACTION=tojavapath", "ARG1=C:\\abc\\cde", "OUT1=PATH")
				.run("BDS-ACTION=tourl", "ARG1=" + tmp.resolve("a b"), "OUT1=SPACED");
		// tmp is an existing directory, so its URL ends with "/"; the space in "a b" is
		// percent-encoded as %20.
		assertEquals("file:" + tmp + "/", host.get("URL"));
		// Backslashes become forward slashes and the drive prefix is kept, even on Linux.
		assertEquals("C:/abc/cde", host.get("PATH"));
		assertEquals("file:" + tmp + "/a%20b", host.get("SPACED"));
		Path link = Files.createSymbolicLink(tmp.resolve("link"), Path.of("target"));
		// The link holds the relative name "target", which is resolved against the link's own
		// directory even though no such file exists.
		assertEquals(tmp.resolve("target").toString(),
				new BDSFile(link.toString()).getSymbolicLinkTarget().getAbsolutePath());
	}

	@Test
	void waitForDeletionWaitsUntilFilesGoOrTimesOut() throws Exception {
		File first = Files.createFile(tmp.resolve("first")).toFile();
		File second = Files.createDirectory(tmp.resolve("second")).toFile();
		// Deletes both paths after 1.5 seconds, well within the ARG2 limit, so the action must
		// keep checking rather than look once.
		Thread remover = new Thread(() -> {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				return;
			}
			first.delete();
			second.delete();
		});
		remover.start();
		Host host = new Host().run("BDS-ACTION=waitfordeletion", "ARG1=" + first + ", " + second,
				"ARG2=10", "OUT1=GONE");
		assertEquals("true", host.get("GONE"));
		assertFalse(first.exists() || second.exists());
		// tmp is never removed, so a limit of 1 runs out and the result is "false".
		host.run("BDS-ACTION=waitfordeletion", "ARG1=" + tmp, "ARG2=1", "OUT1=STAYED");
		assertEquals("false", host.get("STAYED"));
	}

	@Test
	void simpleSingleFileStreamEditorMainEditsInPlaceOrIntoSecondFile() throws Exception {
		Path file = tmp.resolve("app.conf");
		Files.writeString(file, "port=80\nname=a\n");
		String editor = SimpleSingleFileStreamEditor.class.getName();
		// --replace takes a regular expression and its replacement; editing in place keeps the
		// original text as app.conf.1.
		assertEquals(0, ChildJvm.run(editor, file.toString(), "--replace", "port=\\d+", "port=8080").exit);
		assertEquals("port=8080\nname=a\n", Files.readString(file));
		assertEquals("port=80\nname=a\n", Files.readString(tmp.resolve("app.conf.1")));
		Path copy = tmp.resolve("copy.conf");
		// With a second file name the edit goes to copy.conf, app.conf stays as it was and no
		// app.conf.2 backup appears.
		assertEquals(0, ChildJvm.run(editor, file.toString(), copy.toString(), "--replace", "a$", "b").exit);
		assertEquals("port=8080\nname=b\n", Files.readString(copy));
		assertEquals("port=8080\nname=a\n", Files.readString(file));
		assertFalse(Files.exists(tmp.resolve("app.conf.2")));
		// "port=(" is an invalid regular expression: exit code 1 and the file unchanged.
		assertEquals(1, ChildJvm.run(editor, file.toString(), "--replace", "port=(", "x").exit);
		assertEquals("port=8080\nname=a\n", Files.readString(file));
	}

	@Test
	void textFileComparerMainExitsWithCompareStatus() throws Exception {
		Path a = Files.writeString(tmp.resolve("a"), "1\n2\n");
		Path same = Files.writeString(tmp.resolve("same"), "1\n2\n");
		Path other = Files.writeString(tmp.resolve("other"), "1\n3\n");
		String comparer = TextFileComparer.class.getName();
		// Exit codes: 0 for equal files, 1 for differing ones with a "+3" line in the output, 2
		// when a file is missing.
		assertEquals(0, ChildJvm.run(comparer, a.toString(), same.toString()).exit);
		ChildJvm different = ChildJvm.run(comparer, a.toString(), other.toString());
		assertEquals(1, different.exit);
		assertTrue(different.out.contains("+3"), different.out);
		assertEquals(2, ChildJvm.run(comparer, a.toString(), tmp.resolve("missing").toString()).exit);
	}
}
