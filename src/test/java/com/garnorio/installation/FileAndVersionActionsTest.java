/*
 * Runs the file, version and id-file actions through Host on fixtures in a temp directory.
 * Deletion succeeds only under a directory named with the word Misc.deleteDirectory requires,
 * which pathWord reads from the code itself. Renaming and directory creation are checked on both
 * success and failure, the failure rename using an immutable directory. Version comparison and
 * id-file reading are checked on versions read from short id files, searched for upward from a
 * given path. Several checks call host.run without OUT names and still read changed results,
 * because the OUT names set by an earlier call stay in effect.
 */
package com.garnorio.installation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zerog.ia.api.pub.FatalInstallException;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Part 5 of JOBS.md: files, versions and id files. */
class FileAndVersionActionsTest {
	@TempDir
	Path tmp;

	/** A path word that Misc.deleteDirectory requires on Linux, taken from the code. */
	static String pathWord() throws Exception {
		// Reads the private static array by reflection so the test follows the word the code
		// demands; only the first entry is used.
		Field f = Misc.class.getDeclaredField("_requiredPathMembers");
		f.setAccessible(true);
		return ((String[]) f.get(null))[0];
	}

	/**
	 * Each call starts a new Host; tests that build on earlier results keep the returned Host
	 * instead.
	 */
	static Host run(String... nameValues) throws Exception {
		return new Host().run(nameValues);
	}

	@Test
	void deleteDirectoryOnlyWithOwnPathWord() throws Exception {
		Path ours = Files.createDirectories(tmp.resolve(pathWord() + "/sub"));
		Files.writeString(ours.resolve("f"), "x");
		// ARG1 is tmp/<word>, which holds sub/f; the whole tree goes and the result is "true".
		Host host = run("BDS-ACTION=deletedirectory", "ARG1=" + ours.getParent(), "OUT1=DEL");
		assertEquals("true", host.get("DEL"));
		assertFalse(Files.exists(ours.getParent()));
		Path plain = Files.createDirectory(tmp.resolve("plain"));
		// A directory without the word is left in place with result "false".
		host.run("BDS-ACTION=deletedirectory", "ARG1=" + plain, "OUT1=DEL");
		assertEquals("false", host.get("DEL"));
		assertTrue(Files.exists(plain));
	}

	@Test
	void deleteFileDeletesFilesButNoDirectory() throws Exception {
		Path file = Files.writeString(tmp.resolve("f"), "x");
		Host host = run("BDS-ACTION=deletefile", "ARG1=" + file, "OUT1=DEL");
		assertEquals("true", host.get("DEL"));
		assertFalse(Files.exists(file));
		// Given a directory, deletefile leaves it and still reports "true".
		host.run("BDS-ACTION=deletefile", "ARG1=" + tmp, "OUT1=DEL");
		assertEquals("true", host.get("DEL"));
		assertTrue(Files.isDirectory(tmp));
	}

	@Test
	void renameDatabaseDirTakesNextFreeNumber() throws Exception {
		Path db = Files.createDirectory(tmp.resolve("data"));
		Files.createDirectory(tmp.resolve("data.1"));
		Host host = run("BDS-ACTION=renamedatabasedirectory", "ARG1=" + db, "OUT1=NEW");
		// data.1 is taken, so data.2 is chosen; toRealPath is used because the result is a
		// resolved path and tmp may sit behind a link.
		assertEquals(tmp.toRealPath().resolve("data.2").toString(), host.get("NEW"));
		assertTrue(Files.isDirectory(tmp.resolve("data.2")));
		assertFalse(Files.exists(db));
		assertThrows(FatalInstallException.class,
				() -> run("BDS-ACTION=renamedatabasedir", "ARG1=" + db, "OUT1=NEW"));
		// A directory that can't be renamed fails the action.
		PgCluster.exec("chattr", "+i", tmp.toString());
		try {
			assertThrows(FatalInstallException.class, () -> run("BDS-ACTION=renamedatabasedir",
					"ARG1=" + tmp.resolve("data.2"), "OUT1=NEW"));
		} finally {
			PgCluster.exec("chattr", "-i", tmp.toString());
		}
	}

	@Test
	void createDirectoryMakesParentsAndFailsUnderAFile() throws Exception {
		// ARG1 has spaces around it, which are ignored, and the missing parent a is created too.
		Host host = run("BDS-ACTION=createdirectory", "ARG1= " + tmp.resolve("a/b") + " ",
				"OUT1=OK");
		assertEquals("true", host.get("OK"));
		assertTrue(Files.isDirectory(tmp.resolve("a/b")));
		Files.writeString(tmp.resolve("file"), "x");
		// A directory can't be made under a regular file; that gives "false", not an exception.
		host.run("BDS-ACTION=createdirectory", "ARG1=" + tmp.resolve("file/c"), "OUT1=OK");
		assertEquals("false", host.get("OK"));
	}

	@Test
	void deleteInstallationRootRemovesEmptyParentOnly() throws Exception {
		Path root = Files.createDirectories(tmp.resolve(pathWord() + "/inst/lib"));
		// ARG1 is inst; after it goes, the word directory is empty and is removed too.
		run("BDS-ACTION=deleteinstallationroot", "ARG1=" + root.getParent());
		assertFalse(Files.exists(tmp.resolve(pathWord())));
		root = Files.createDirectories(tmp.resolve(pathWord() + "/inst"));
		Files.writeString(root.resolveSibling("keep"), "x");
		// The file keep sits next to inst, so the parent directory stays.
		run("BDS-ACTION=deleteinstallationroot", "ARG1=" + root);
		assertFalse(Files.exists(root));
		assertTrue(Files.exists(root.resolveSibling("keep")));
	}

	@Test
	void testWriteLeavesNothingAndNeedsParent() throws Exception {
		Host host = run("BDS-ACTION=testwrite", "ARG1=" + tmp.resolve("probe"), "OUT1=OK",
				"OUT2=MSG");
		assertEquals("true", host.get("OK"));
		assertFalse(Files.exists(tmp.resolve("probe")));
		// No OUT names here, yet OK and MSG change, because OUT1 and OUT2 from the first run still
		// apply.
		host.run("BDS-ACTION=testwrite", "ARG1=" + tmp.resolve("missing/probe"));
		assertEquals("false", host.get("OK"));
		assertTrue(host.get("MSG").contains("Missing required directory"), host.get("MSG"));
	}

	@Test
	void stopClientRunsClientWithShutdown() throws Exception {
		Path record = tmp.resolve("record");
		// The script records the arguments it is called with, so the test sees exactly what
		// stopclient passes.
		Path client = Files.writeString(tmp.resolve("client"),
				"#!/bin/sh\necho \"$@\" > " + record + "\n");
		client.toFile().setExecutable(true);
		run("BDS-ACTION=stopclient", "ARG1=" + client);
		assertEquals("--shutdown\n", Files.readString(record));
	}

	@Test
	void cleanupLinksDeletesMatchingEntriesInUserShortcuts() throws Exception {
		Path shortcuts = Files.createDirectory(tmp.resolve("shortcuts"));
		for (String name : new String[] {"App1 Start", "App2", "Other"}) {
			Files.writeString(shortcuts.resolve(name), "x");
		}
		// ARG1 is a comma separated list of patterns over names in USER_SHORTCUTS: App1.* matches
		// "App1 Start" and App2 matches exactly; Other stays.
		run("BDS-ACTION=cleanuplinks", "USER_SHORTCUTS=" + shortcuts, "ARG1=App1.*, App2");
		assertEquals("[Other]", Arrays.toString(shortcuts.toFile().list()));
	}

	@Test
	void versionComparisons() throws Exception {
		// Equal versions keep the settings; 6.1.9 against 6.2 does not.
		Host host = run("BDS-ACTION=keepoldinstallsettings", "ARG1=6.2", "ARG2=6.2", "OUT1=KEEP");
		assertEquals("true", host.get("KEEP"));
		host.run("BDS-ACTION=keepoldinstallsettings", "ARG1=6.1.9", "ARG2=6.2", "OUT1=KEEP");
		assertEquals("false", host.get("KEEP"));
		host.run("BDS-ACTION=arg1isnewerversionthanarg2", "ARG1=7.0p1", "ARG2=7.0", "OUT1=NEWER");
		assertEquals("true", host.get("NEWER"));
		host.run("BDS-ACTION=arg1isnewerversionthanarg2", "ARG1=7.0", "ARG2=7.0.0.0", "OUT1=NEWER");
		assertEquals("false", host.get("NEWER"));
		// NEWER is preset so the assertion shows the failing action writes "false" before throwing
		// on "7.x".
		host.vars.put("NEWER", "unset");
		assertThrows(FatalInstallException.class, () -> host.run(
				"BDS-ACTION=arg1isnewerversionthanarg2", "ARG1=7.x", "ARG2=7.0", "OUT1=NEWER"));
		assertEquals("false", host.get("NEWER"));
	}

	@Test
	void isClientCompatibleReadsIdFile() throws Exception {
		// The version is the dotted number 2024.6.1 from the file; against 2024.5 it passes,
		// against 2024.7 or 2023.5 it fails, so the first part must match and the installed
		// version must not be lower.
		Files.writeString(tmp.resolve("id.txt"), "Installed 2024.6.1 build 7\n");
		Host host = run("BDS-ACTION=isclientcompatible", "ARG1=" + tmp, "ARG2=2024.5",
				"OUT1=OK", "OUT2=VER", "OUT3=LOC");
		assertEquals("true", host.get("OK"));
		assertEquals("2024.6.1", host.get("VER"));
		assertEquals(tmp.toString(), host.get("LOC"));
		host.run("BDS-ACTION=isclientcompatible", "ARG1=" + tmp, "ARG2=2024.7");
		assertEquals("false", host.get("OK"));
		host.run("BDS-ACTION=isclientcompatible", "ARG1=" + tmp, "ARG2=2023.5");
		assertEquals("false", host.get("OK"));
	}

	@Test
	void extractVersionFromIdFileFoundAndNotFound() throws Exception {
		Path inst = Files.createDirectories(tmp.resolve("inst/a/b")).getParent().getParent();
		Files.writeString(inst.resolve("product.id"), "Product 5.3.2\n");
		// The id file is given as inst/a/b/product.id but exists only in inst, so the action looks
		// upward and OUT2 gets the real path of the directory where it was found.
		Host host = run("BDS-ACTION=extractversionfromidfile", "ARG1=" + inst + "/a/b/product.id",
				"OUT1=VER", "OUT2=DIR");
		assertEquals("5.3.2", host.get("VER"));
		assertEquals(inst.toRealPath().toString(), host.get("DIR"));
		Files.writeString(inst.resolve("product.id"), "");
		// An empty id file gives an empty version; a name found nowhere leaves both VER and DIR
		// empty.
		host.run("BDS-ACTION=extractversionfromidfile", "ARG1=" + inst + "/a/b/product.id");
		assertEquals("", host.get("VER"));
		host.run("BDS-ACTION=extractversionfromidfile",
				"ARG1=" + inst + "/a/none-" + System.nanoTime() + ".id");
		assertEquals("", host.get("VER"));
		assertEquals("", host.get("DIR"));
	}

	@Test
	void checkForIdFileFromUninstallerSearchesUpward() throws Exception {
		Files.writeString(tmp.resolve("id.txt"), "Product 5.3\n");
		// ARG1 points at tmp/Uninstall/uninstaller, which doesn't exist; id.txt is found two
		// levels up in tmp.
		Host host = run("BDS-ACTION=checkforidfilefromuninstaller",
				"ARG1=" + tmp + "/Uninstall/uninstaller", "OUT1=FOUND", "OUT2=DIR");
		assertEquals("true", host.get("FOUND"));
		assertEquals(tmp.toRealPath().toString(), host.get("DIR"));
	}
}
