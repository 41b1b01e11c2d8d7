/*
 * Tests the installer actions and main methods for PostgreSQL configuration: copying config files,
 * scaling postgresql.conf to physical memory, sizing the Tomcat heap, detecting memory, and
 * creating a service user. Most actions go through Host; some mains run in a ChildJvm. Tests that
 * change the system (sysctl.conf, the immutable flag, OS users) undo it in finally blocks.
 */
package com.garnorio.installation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zerog.ia.api.pub.FatalInstallException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Part 4 of JOBS.md: PostgreSQL configuration files, memory and the service user. */
class PgConfigActionsTest {
	@TempDir
	Path tmp;

	/** Physical memory in MB as `free -k` reports it (MemTotal). */
	static int memoryMB() throws Exception {
		// The first line of /proc/meminfo is MemTotal in kB. Stripping non-digits from "MemTotal:
		// 16384000 kB" gives 16384000, and dividing by 1024 gives 16000.
		String line = Files.readAllLines(Path.of("/proc/meminfo")).get(0);
		return (int) (Long.parseLong(line.replaceAll("\\D", "")) / 1024);
	}

	static String read(Path file) throws Exception {
		return Files.readString(file);
	}

	@Test
	void copyPgConfigFilesKeepsReplacedFileAndNeedsTarget() throws Exception {
		Path src = Files.createDirectory(tmp.resolve("src"));
		Path dst = Files.createDirectory(tmp.resolve("dst"));
		Files.writeString(src.resolve("postgresql.conf"), "port = 1");
		Files.writeString(src.resolve("postmaster.opts"), "-D x");
		Files.writeString(src.resolve("notes.txt"), "no");
		Files.writeString(dst.resolve("postgresql.conf"), "port = 0\n");
		new Host().run("BDS-ACTION=copypgconfigfiles", "ARG1=" + src, "ARG2=" + dst);
		// Only postgresql.conf and postmaster.opts are copied, each with a trailing newline added;
		// notes.txt is not copied.
		assertEquals("port = 1\n", read(dst.resolve("postgresql.conf")));
		assertEquals("-D x\n", read(dst.resolve("postmaster.opts")));
		assertFalse(Files.exists(dst.resolve("notes.txt")));
		// The replaced file is kept beside the new one as postgresql.conf followed by a dot and
		// digits.
		String[] saved = dst.toFile().list((d, n) -> n.matches("postgresql\\.conf\\.\\d+"));
		assertEquals(1, saved.length);
		assertEquals("port = 0\n", read(dst.resolve(saved[0])));
		// When the target directory is missing, the run ends in FatalInstallException.
		assertThrows(FatalInstallException.class, () -> new Host().run("BDS-ACTION=copypg",
				"ARG1=" + src, "ARG2=" + tmp.resolve("missing")));
		// When the existing file can't be saved, it is not overwritten either.
		Path one = Files.createDirectory(tmp.resolve("one"));
		Files.writeString(one.resolve("postgresql.conf"), "port = 2");
		// An immutable directory accepts no new file, so no copy can be saved. The flag is cleared
		// in finally so that TempDir cleanup can delete the directory.
		PgCluster.exec("chattr", "+i", dst.toString());
		try {
			assertThrows(FatalInstallException.class, () -> new Host().run(
					"BDS-ACTION=copypgconfigfiles", "ARG1=" + one, "ARG2=" + dst));
		} finally {
			PgCluster.exec("chattr", "-i", dst.toString());
		}
		assertEquals("port = 1\n", read(dst.resolve("postgresql.conf")));
	}

	@Test
	void configFileCopierMain() throws Exception {
		Path src = Files.createDirectory(tmp.resolve("src"));
		Files.writeString(src.resolve("pg_hba.conf"), "local all all peer\n");
		PostgreSQLConfigFileCopier.main(new String[] {src.toString(), tmp.toString()});
		assertEquals("local all all peer\n", read(tmp.resolve("pg_hba.conf")));
	}

	/** The value of a setting as the postgres program of PG_HOME reads the data directory. */
	static String pgSetting(Path data, String name) throws Exception {
		// postgres -C prints a setting as read from the data directory, without starting a server.
		return PgCluster.exec("runuser", "-u", PgCluster.OS_USER, "--", PgCluster.PG_HOME
				+ "/bin/postgres", "-D", data.toString(), "-C", name).trim();
	}

	@Test
	void adjustPostgreSQLConfigurationScalesPortsAndMerges() throws Exception {
		// initdb runs as postgres and must be able to create data under tmp.
		PgCluster.exec("chown", PgCluster.OS_USER, tmp.toString());
		Path data = tmp.resolve("data");
		PgCluster.exec("runuser", "-u", PgCluster.OS_USER, "--", PgCluster.PG_HOME + "/bin/initdb",
				"-D", data.toString());
		Path conf = data.resolve("postgresql.conf");
		// The file ends without a newline, so the appended work_mem must start on a line of its
		// own ("\nwork_mem").
		Files.writeString(conf, "# last line without a newline", StandardOpenOption.APPEND);
		byte[] original = Files.readAllBytes(conf);
		Path dump = Files.createDirectory(tmp.resolve("dump"));
		// Backup values are taken over where they are active. With 8 kB pages, 1000GB of
		// effective_cache_size reads back as 131072000. The commented max_locks_per_transaction is
		// ignored, leaving 64. work_mem comes out as the memory-scaled value, not 64kB.
		Files.writeString(dump.resolve("postgresql.conf.backup"), "max_connections = 500\n"
				+ "work_mem = 64kB\n" + "effective_cache_size = 1000GB\n"
				+ "listen_addresses = '127.0.0.1'\n" + "#max_locks_per_transaction = 9999\n");
		Path sysctl = Path.of("/etc/sysctl.conf");
		// /etc/sysctl.conf is changed by the action, so it is saved here and restored, or deleted,
		// afterwards.
		byte[] savedSysctl = Files.exists(sysctl) ? Files.readAllBytes(sysctl) : null;
		try {
			new Host().run("BDS-ACTION=adjustpostgresqlconfiguration", "INSTALLER_TEMP_DIR=" + tmp,
					"PROP_CUST_DUMP_DIR=" + dump, "ARG1=" + data, "ARG2=svc",
					"ARG3=" + PgCluster.OS_USER, "ARG4=" + PgCluster.OS_USER, "ARG5=54329");
			assertTrue(read(sysctl).contains("kernel.shmmax="));
		} finally {
			if (savedSysctl == null) {
				Files.deleteIfExists(sysctl);
			} else {
				Files.write(sysctl, savedSysctl);
			}
		}
		assertArrayEquals(original, Files.readAllBytes(data.resolve("postgresql.conf.1")));
		// The expected value is 131077 × max(MB, 1024) / 4096. For example, 8192 MB gives 262154,
		// and any memory under 1024 MB counts as 1024, giving 32769.
		int workMem = (int) (131077 * (Math.max(memoryMB(), 1024) / 4096.0f));
		assertTrue(read(data.resolve("postgresql.conf")).contains("\nwork_mem = " + workMem + "kB"));
		assertEquals(Integer.toString(workMem), pgSetting(data, "work_mem"));
		assertEquals("54329", pgSetting(data, "port"));
		assertEquals("500", pgSetting(data, "max_connections"));
		assertEquals(Integer.toString(1000 * 1024 * 1024 / 8), pgSetting(data, "effective_cache_size"));
		assertEquals("127.0.0.1", pgSetting(data, "listen_addresses"));
		assertEquals("64", pgSetting(data, "max_locks_per_transaction"));
	}

	@Test
	void postgreSQLConfigurationMain() throws Exception {
		Path conf = tmp.resolve("postgresql.conf");
		Files.writeString(conf, "port = 5432\n#shared_buffers = 128MB\n#temp_buffers = 8MB\n"
				+ "#work_mem = 4MB\n#maintenance_work_mem = 64MB\n#effective_cache_size = 4GB\n");
		ChildJvm run = ChildJvm.run(PostgreSQLConfiguration.class.getName(), tmp.toString(),
				PgCluster.OS_USER, PgCluster.OS_USER, "54321", "2048");
		String out = run.exit + "\n" + run.out;
		assertTrue(out.startsWith("0\n"), out);
		String result = read(conf);
		// The old port line is commented out, and the new value follows it directly.
		assertTrue(result.startsWith("#port = 5432\nport = 54321\n"), result);
		assertTrue(result.contains("#shared_buffers = 128MB\nshared_buffers = 100000kB\n"), result);
		assertTrue(result.contains("\neffective_cache_size = 1048576kB\n"), result);
		assertTrue(Files.exists(tmp.resolve("postgresql.conf.1")));
		// The directory does not exist, so the run exits 1 with a message saying so.
		run = ChildJvm.run(PostgreSQLConfiguration.class.getName(), tmp.resolve("none").toString(), "u", "g", "1");
		out = run.exit + "\n" + run.out;
		assertTrue(out.startsWith("1\n") && out.contains("doesn't exist"), out);
	}

	@Test
	void getTomcatMXinMBPerArchitectureAndFactor() throws Exception {
		int mem = memoryMB();
		Host host = new Host().run("BDS-ACTION=gettomcatmxinmb", "INSTALLER_TEMP_DIR=" + tmp,
				"ARG1=amd64", "ARG2=256", "ARG3=512", "ARG4=1048576", "ARG5=0.5", "OUT1=MX");
		// With a factor of 0.5 on amd64, the expected size is half of memory, but never below 256.
		// For example, 8000 MB gives 4000.
		assertEquals(Integer.toString(Math.max(256, (int) (mem * 0.5f))), host.get("MX"));
		host.run("BDS-ACTION=gettomcatmxinmb", "ARG1=x86", "ARG2=256", "ARG3=512",
				"ARG4=1048576", "ARG5=0.5", "OUT1=MX");
		// x86 also caps the size at ARG3's 512.
		assertEquals(Integer.toString(Math.min(512, Math.max(256, (int) (mem * 0.5f)))),
				host.get("MX"));
		host.run("BDS-ACTION=gettomcatmxinmb", "ARG1=amd64", "ARG2=256", "ARG3=512",
				"ARG4=1048576", "ARG5=2", "OUT1=MX");
		// With a factor of 2, the expected size is a quarter of memory, for example 2000 for 8000
		// MB.
		assertEquals(Integer.toString(Math.max(256, (int) (mem * 0.25f))), host.get("MX"));
	}

	@Test
	void memoryMain() throws Exception {
		ChildJvm run = ChildJvm.run(Memory.class.getName(), tmp.toString());
		String out = run.exit + "\n" + run.out;
		// The detected figure must equal MemTotal in MB.
		assertTrue(out.startsWith("0\n") && out.contains("Detected " + memoryMB() + " MB"), out);
	}

	@Test
	void ensurePostgreSQLServiceUserCreatesUserAndReportsRefusal() throws Exception {
		// The numeric suffix, at most five digits, keeps the user and group names apart between
		// runs.
		String suffix = Long.toString(System.nanoTime() % 100000);
		String user = "pgsvc" + suffix;
		String group = "pgsvcg" + suffix;
		Path home = tmp.resolve("homes/" + user);
		try {
			Host host = new Host().run("BDS-ACTION=ensurepostgresqlserviceuser", "ARG1=" + user,
					"ARG2=" + group, "ARG3=" + home, "OUT1=OK", "OUT2=MSG");
			// The message output is used as the assertion message if creating the user fails.
			assertEquals("true", host.get("OK"), host.get("MSG"));
			assertEquals(group, PgCluster.exec("id", "-gn", user).trim());
			assertEquals(user, Files.getOwner(home).getName());
			Path other = tmp.resolve("other");
			// A name with ':' is refused: OK is false, MSG names the user, and no home directory
			// parent is made.
			host.run("BDS-ACTION=ensurepostgresqlserviceuser", "ARG1=bad:name", "ARG2=" + group,
					"ARG3=" + other.resolve("home"), "OUT1=OK", "OUT2=MSG");
			assertEquals("false", host.get("OK"));
			assertTrue(host.get("MSG").contains("Error creating user bad:name"), host.get("MSG"));
			assertFalse(Files.exists(other));
		} finally {
			// The exit codes are not checked, so cleaning up a user or group that was never
			// created does not fail the test.
			new ProcessBuilder("userdel", user).inheritIO().start().waitFor();
			new ProcessBuilder("groupdel", group).inheritIO().start().waitFor();
		}
	}
}
