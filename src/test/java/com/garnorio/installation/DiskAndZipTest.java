/*
 * Runs the disk space, log truncation, unzip, zip backup, filesystem allow-list, used-space and
 * Windows-only actions through Host, and the UnZip and Space mains in child JVMs. Fixtures are
 * built in the temp directory so that expected sizes and entry names are exact. Two failure paths
 * make a directory immutable with chattr +i and clear the flag in finally so the temp directory
 * can still be removed. The allow-list in Space is static, so its test resets it afterwards.
 */
package com.garnorio.installation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zerog.ia.api.pub.InstallException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskAndZipTest {
	@TempDir
	Path tmp;

	@Test
	void checkDiskSpaceCountsCorrectionDirsAndReportsShortfall() throws Exception {
		String dir = tmp.toString();
		// getUsableSpace() >> 20 turns bytes into MB, so the request is 1000 MB more than is free;
		// with 50000 MB free, ARG2 is 51000.
		long required = (tmp.toFile().getUsableSpace() >> 20) + 1000;
		// ARG4 lists two correction locations and ARG5 gives 1000 MB for each; with them the check
		// passes, shown by an empty OUT1 value.
		Host host = new Host().run("BDS-ACTION=checkdiskspace", "ARG1=" + dir, "ARG2=" + required,
				"ARG3=0", "ARG4=" + dir + ", PROP_TABLESPACE_LOCATION_MAIN", "ARG5=1000, 1000",
				"PROP_PGDATA=" + dir, "OUT1=SPACE");
		assertEquals("", host.get("SPACE"));
		// The same request without corrections must fail, and the message names the volume and the
		// required MB.
		host.run("BDS-ACTION=checkdiskspace", "ARG1=" + dir, "ARG2=" + required, "ARG3=0",
				"OUT1=SPACE");
		assertTrue(host.get("SPACE").startsWith("Not enough space on volume "), host.get("SPACE"));
		assertTrue(host.get("SPACE").contains("Required: " + required + " MB."));
	}

	@Test
	void truncateEmptiesOrCreatesAndFailsWithoutParent() throws Exception {
		File full = tmp.resolve("full.log").toFile();
		Files.writeString(full.toPath(), "text");
		File missing = tmp.resolve("new.log").toFile();
		// The first call empties an existing file, the second creates a missing one; a path whose
		// parent doesn't exist must throw.
		new Host().run("BDS-ACTION=truncatelog", "ARG1=" + full).run("BDS-ACTION=truncatelog",
				"ARG1=" + missing);
		assertEquals(0, full.length());
		assertTrue(missing.isFile());
		assertThrows(InstallException.class, () -> new Host().run("BDS-ACTION=truncatelog",
				"ARG1=" + tmp.resolve("no/such.log")));
	}

	@Test
	void unzipExtractsAllOrFilteredDirectories() throws Exception {
		File zip = tmp.resolve("data.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// "a/" is a directory entry with no data, each file entry holds its own name as
			// content, and e/emptyDummyFile must become just an empty e/ directory.
			for (String name : new String[] { "a/", "a/x.txt", "b/y.txt", "e/emptyDummyFile" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.endsWith("/") ? new byte[0] : name.getBytes());
			}
		}
		Path all = tmp.resolve("all");
		Path onlyB = tmp.resolve("onlyB");
		// ARG3 " b " is trimmed and limits extraction to entries under b/.
		new Host().run("BDS-ACTION=unzip", "ARG1=" + zip, "ARG2=" + all).run("BDS-ACTION=unzip",
				"ARG1=" + zip, "ARG2=" + onlyB, "ARG3= b ");
		assertEquals("a/x.txt", Files.readString(all.resolve("a/x.txt")));
		assertTrue(Files.isRegularFile(all.resolve("b/y.txt")));
		assertTrue(Files.isDirectory(all.resolve("e")));
		assertFalse(Files.exists(all.resolve("e/emptyDummyFile")));
		assertTrue(Files.isRegularFile(onlyB.resolve("b/y.txt")));
		assertFalse(Files.exists(onlyB.resolve("a")));

		Path onlyA = tmp.resolve("onlyA");
		// UnZip's main gets the archive path without ".zip" and still opens data.zip; its third
		// argument "a" filters like ARG3, and a missing archive gives exit code 1.
		String withoutExtension = zip.getPath().replace(".zip", "");
		assertEquals(0, ChildJvm.run(UnZip.class.getName(), withoutExtension, onlyA.toString(), "a").exit);
		assertTrue(Files.isRegularFile(onlyA.resolve("a/x.txt")));
		assertFalse(Files.exists(onlyA.resolve("b")));
		assertEquals(1, ChildJvm.run(UnZip.class.getName(), tmp.resolve("none.zip").toString()).exit);

		// An archive with absolute entry names is kept inside the destination too.
		File absolute = tmp.resolve("absolute.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(absolute))) {
			// The entry name is an absolute path under tmp; extraction must throw and create
			// nothing at that path.
			out.putNextEntry(new ZipEntry(tmp.resolve("elsewhere/z.txt").toString()));
		}
		assertThrows(InstallException.class, () -> new Host().run("BDS-ACTION=unzip",
				"ARG1=" + absolute, "ARG2=" + tmp.resolve("dest")));
		assertFalse(Files.exists(tmp.resolve("elsewhere")));
	}

	@Test
	void backupFilesToZipTakesPatternsRecursionAndEmptyDirsAndKeepsOldZip() throws Exception {
		Path base = tmp.resolve("base");
		Files.createDirectories(base.resolve("conf"));
		Files.writeString(base.resolve("conf/a.xml"), "<a/>");
		Files.writeString(base.resolve("conf/b.txt"), "b");
		// Empty directories whose names start each other's, created out of order, next to logs/.
		for (String dir : new String[] { "log", "l", "logs", "lo" }) {
			Files.createDirectories(base.resolve(dir));
		}
		Files.writeString(base.resolve("logs/x.log"), "x");
		String zip = tmp.resolve("out/backup.zip").toString();
		Host host = new Host();
		// Two runs on one zip path: the second moves the first zip to backup.zip_0, so both must
		// hold the same entries.
		for (int run = 0; run < 2; run++) {
			// conf/.*\.xml takes a.xml but not b.txt; the entry "-rl.*" is expected to bring in
			// every directory starting with l, logs/x.log included.
			host.run("BDS-ACTION=backupfilestozip", "ARG1=" + base, "ARG2=conf/.*\\.xml, -rl.*",
					"ARG3=" + zip);
		}
		Set<String> expected = new TreeSet<String>();
		Collections.addAll(expected, "conf/a.xml", "l/emptyDummyFile", "lo/emptyDummyFile",
				"log/emptyDummyFile", "logs/x.log");
		assertEquals(expected, entries(zip));
		assertEquals(expected, entries(zip + "_0"));
		// When the old zip can't be moved aside, it is kept as it is.
		PgCluster.exec("chattr", "+i", tmp.resolve("out").toString());
		try {
			assertThrows(InstallException.class, () -> host.run("BDS-ACTION=backupfilestozip",
					"ARG1=" + base, "ARG2=conf/b.txt", "ARG3=" + zip));
		} finally {
			PgCluster.exec("chattr", "-i", tmp.resolve("out").toString());
		}
		assertEquals(expected, entries(zip));
		// A base directory that doesn't exist fails the action.
		assertThrows(InstallException.class, () -> host.run("BDS-ACTION=backupfilestozip",
				"ARG1=" + tmp.resolve("missing"), "ARG2=.*", "ARG3=" + zip));
	}

	private static Set<String> entries(String zip) throws Exception {
		Set<String> names = new TreeSet<String>();
		try (ZipFile file = new ZipFile(zip)) {
			file.stream().forEach(entry -> names.add(entry.getName()));
		}
		return names;
	}

	@Test
	void setAllowedFilesystemsLinuxDecidesSpaceCheck() throws Exception {
		String dir = tmp.toString();
		// stat -f -c %T prints the filesystem type name of tmp, giving a name the allow-list can
		// match.
		Process stat = new ProcessBuilder("stat", "-f", "-c", "%T", dir).start();
		String type = new String(stat.getInputStream().readAllBytes()).trim();
		try {
			// The allow-list is comma separated with surrounding spaces ignored; "nofs" matches no
			// real filesystem, so the second list excludes tmp's.
			new Host().run("BDS-ACTION=setallowedfilesystemslinux", "ARG1=nofs, " + type + " ");
			assertTrue(new Space().isAllowedDrive(dir));
			new Host().run("BDS-ACTION=setallowedfilesystemslinux", "ARG1=nofs");
			assertFalse(new Space().isAllowedDrive(dir));
		} finally {
			// Resets the static list in finally so later tests don't inherit the list set here.
			Space.setAllowedFilesystems(new String[] { "ext2", "ext3", "reiserfs", "xfs", "jfs" });
		}
		ChildJvm space = ChildJvm.run(Space.class.getName(), dir);
		assertTrue(space.out.contains("Uncorrected free space in " + dir + ": "), space.out);
		assertTrue(space.out.contains(dir + " is on fs with "), space.out);
	}

	@Test
	void usedSpaceMbInDirectoryCountsWholeMegabytes() throws Exception {
		try (RandomAccessFile file = new RandomAccessFile(tmp.resolve("a").toFile(), "rw")) {
			// a is 2 << 20 = 2097152 bytes (2 MB) and b is 600 << 10 = 614400 bytes; 2.59 MB in
			// total must report "2", so a partial megabyte is dropped.
			file.setLength(2 << 20);
		}
		try (RandomAccessFile file = new RandomAccessFile(tmp.resolve("b").toFile(), "rw")) {
			file.setLength(600 << 10);
		}
		Host host = new Host().run("BDS-ACTION=usedspacembindirectory", "ARG1=" + tmp, "OUT1=MB");
		assertEquals("2", host.get("MB"));
		assertThrows(InstallException.class, () -> host.run("BDS-ACTION=usedspacembindirectory",
				"ARG1=" + tmp.resolve("missing"), "OUT1=MB"));
	}

	@Test
	void windowsActionsOnLinux() throws Exception {
		// On Linux, findprogramfileslocation leaves PF as it was, while the other two throw; DRIVE
		// stays unset but ENDED is set to "false".
		Host host = new Host().run("BDS-ACTION=findprogramfileslocation", "OUT1=PF", "PF=kept");
		assertEquals("kept", host.get("PF"));
		assertThrows(InstallException.class,
				() -> host.run("BDS-ACTION=finddrivewithmostspace", "OUT1=DRIVE"));
		assertEquals(null, host.get("DRIVE"));
		assertThrows(InstallException.class, () -> host.run("BDS-ACTION=waitforprocessend",
				"ARG1=x.exe", "ARG2=1", "OUT1=ENDED"));
		assertEquals("false", host.get("ENDED"));
	}
}
