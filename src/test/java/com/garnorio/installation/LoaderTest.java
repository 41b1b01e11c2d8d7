/*
 * Tests the PostgreSQL loader against the shared PgCluster in two ways: through the installer
 * actions driven by Host, and by running PostgreSQLLoader's main in a child JVM. Each test builds
 * a dump directory and a tree of patch files under the per-test temporary directory. It then calls
 * openUp so the postgres OS user can read and write them, runs the loader, and checks the table
 * rows, a log that the patches append to, and which check files remain. Every database the tests
 * create is dropped once after all tests.
 */
package com.garnorio.installation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zerog.ia.api.pub.FatalInstallException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoaderTest {
	/**
	 * The expected output of the ldr_single.check query: psql echoes the query, then prints the
	 * one row 'dump' that dumps() puts in table t. Writing it with 'dumb' instead is what makes
	 * the check fail in the mismatch test.
	 */
	static final String CHECK_OUT = "select v from t;\n  v   \n------\n dump\n(1 row)\n\n";

	/** The databases that the loader takes when no list is given. */
	static final String[] DEFAULTS = {"bds_basic", "bds_customer", "fp_customer", "fp_basic"};

	/**
	 * JUnit gives each test its own empty directory, so the fixed names install, dumps and
	 * patch.log never collide between tests.
	 */
	@TempDir
	Path tmp;

	/** The main of the `.jar` patches: appends "jar:" and $PGDATABASE to the file args[0]. */
	public static class JarPatch {
		/**
		 * The log path comes from the ARG_1 line of the matching .args file. Appending keeps the
		 * order of several jar runs in one log. When PGDATABASE is unset it writes "jar:-", as
		 * patch/c.jar does in the main test.
		 */
		public static void main(String[] args) throws IOException {
			Files.writeString(Path.of(args[0]), "jar:" + System.getenv().getOrDefault("PGDATABASE", "-")
					+ "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
	}

	/**
	 * The cluster outlives each test class, so the databases are dropped here. The DEFAULTS are
	 * dropped too, because mainLoadsSingleAndSplitDumpsChecksAndPatches recreates them.
	 */
	@AfterAll
	static void dropDatabases() throws Exception {
		for (String db : new String[] {"ldr_patch", "ldr_single", "ldr_split", "ldr_src"}) {
			PgCluster.get().sql("postgres", "DROP DATABASE IF EXISTS " + db);
		}
		for (String db : DEFAULTS) {
			PgCluster.get().sql("postgres", "DROP DATABASE IF EXISTS " + db);
		}
	}

	@Test
	void loadPostgreSqlThroughInstallerAppliesPatchesOnly() throws Exception {
		PgCluster c = PgCluster.get();
		// Called before the patches run, because the .pgsql patch records current_user, and the
		// expected row is "pgsql:" followed by this user.
		String bds = bdsUser(c);
		recreate(c, "ldr_patch");
		c.sql("ldr_patch", "CREATE TABLE t (v text); GRANT ALL ON t TO PUBLIC");
		Path install = tmp.resolve("install");
		// A .su-pgsql patch runs as postgres (the row reads "su:postgres"), while a plain .pgsql
		// patch runs as the bds user.
		write(install.resolve("ldr_patch/1.su-pgsql"), "INSERT INTO t SELECT 'su:' || current_user;");
		write(install.resolve("ldr_patch/2.pgsql"), "INSERT INTO t SELECT 'pgsql:' || current_user;");
		jar(install.resolve("ldr_patch/3.jar"));
		write(install.resolve("ldr_patch/3.args"), "ARG_1=" + tmp.resolve("jar.log"));
		// Files under dev/ are applied because ARG8 gives the tag dev; the 'dev' row proves it.
		write(install.resolve("ldr_patch/dev/4.pgsql"), "INSERT INTO t VALUES ('dev');");
		// no installer dump directory: patches under the dump directory's install/ are applied
		write(tmp.resolve("dumps/install/ldr_patch/5.pgsql"), "INSERT INTO t VALUES ('media');");
		// Must come after every file is written, so that files created later still get the wider
		// permissions.
		openUp();
		// USER_INSTALL_DIR below is tmp/home, and its lib/jre links to the Java running this test,
		// so a Java runtime exists under the install directory when the .jar patch is run.
		Path jre = Files.createDirectories(tmp.resolve("home/lib"));
		Files.createSymbolicLink(jre.resolve("jre"), Path.of(System.getProperty("java.home")));
		// initializepsql comes first, and the params action then names ldr_patch as the only
		// database to load.
		Host host = new Host().run(PgCluster.initializePsql());
		host.run("BDS-ACTION=loadpostgresqldatabaseparams", "ARG1=ldr_patch", "ARG2=");
		// ARG3, ARG5, ARG7 and ARG14 read false through Misc.toBoolean: no reload, patches only
		host.run("BDS-ACTION=loadpostgresql", "ARG1=" + install, "ARG2=" + tmp.resolve("dumps"),
				"ARG3=true", "ARG4=none", "ARG5=true", "ARG6=true", "ARG7=true", "ARG8=dev",
				"ARG9=" + PgCluster.PG_HOME, "ARG10=postgres", "ARG11=unused", "ARG12=127.0.0.1",
				"ARG13=" + c.port, "ARG14=true", "ARG15=none", "USER_INSTALL_DIR=" + tmp.resolve("home"),
				"OUT1=R");
		// OUT1=R names the variable that receives the result; "0" is the expected value.
		assertEquals("0", host.get("R"));
		// ORDER BY v makes the order fixed: 'dev' < 'media' < 'pgsql:…' < 'su:postgres'. The rows
		// cover the install tree, its dev tag, and the install/ tree under the dump directory.
		assertEquals("dev\nmedia\npgsql:" + bds + "\nsu:postgres", c.sql("ldr_patch", "SELECT v FROM t ORDER BY v"));
		// Exactly one line shows the jar ran once, with PGDATABASE set to the patched database.
		assertEquals("jar:ldr_patch\n", Files.readString(tmp.resolve("jar.log")));
	}

	@Test
	void mainLoadsSingleAndSplitDumpsChecksAndPatches() throws Exception {
		PgCluster c = PgCluster.get();
		String bds = bdsUser(c);
		// ldr_single gets a whole ldr_single.dump; ldr_split gets only 600-byte parts of the same
		// dump.
		Path dumps = dumps("ldr_single", "ldr_split");
		write(dumps.resolve("ldr_single.check"), "select v from t;\n");
		write(dumps.resolve("ldr_single.out"), CHECK_OUT);
		// A second check pair under qualify/. Both .out files must be gone after a passing run.
		write(dumps.resolve("qualify/ldr_single.check"), "select count(*) from t;\n");
		write(dumps.resolve("qualify/ldr_single.out"), "select count(*) from t;\n count \n-------\n     5\n(1 row)\n\n");
		Path install = tmp.resolve("install");
		Path log = tmp.resolve("patch.log");
		write(install.resolve("ldr_single/1.su-pgsql"), "INSERT INTO t SELECT 'su:' || current_user;");
		write(install.resolve("ldr_single/2.pgsql"), "INSERT INTO t SELECT 'pgsql:' || current_user;");
		write(install.resolve("ldr_single/3.js"), "var s = dbConnection.prepareStatement("
				+ "\"INSERT INTO t SELECT 'js:' || current_user\"); s.executeUpdate();");
		jar(install.resolve("ldr_single/4.jar"));
		write(install.resolve("ldr_single/4.args"), "ARG_1=" + log);
		write(install.resolve("ldr_single/dev/5.pgsql"), "INSERT INTO t VALUES ('dev');");
		// Patches under patch/ do not belong to one database. Their expected log order is a.sh,
		// b.js, c.jar, d, then dev/e.sh.
		write(install.resolve("patch/a.sh"), "echo sh >> " + log);
		write(install.resolve("patch/b.js"), "java.nio.file.Files.writeString(java.nio.file.Path.of('" + log
				+ "'), 'js\\n', java.nio.file.StandardOpenOption.APPEND);");
		jar(install.resolve("patch/c.jar"));
		write(install.resolve("patch/c.args"), "ARG_1=" + log);
		// d.lax sits beside the script d; the "lax" log line shows d itself was run.
		write(install.resolve("patch/d.lax"), "lax.main.class=none\n");
		write(install.resolve("patch/d"), "echo lax >> " + log);
		write(install.resolve("patch/dev/e.sh"), "echo dev-sh >> " + log);
		openUp();
		ChildJvm r = loaderMain(c, install, dumps, "ldr_single,ldr_split");
		assertEquals(0, r.exit, r.out);
		// ldr_single has the dumped row plus every kind of per-database patch.
		assertEquals("dev\ndump\njs:" + bds + "\npgsql:" + bds + "\nsu:postgres",
				c.sql("ldr_single", "SELECT v FROM t ORDER BY v"));
		// ldr_split has only the dumped row: its parts were restored and it has no
		// install/ldr_split folder.
		assertEquals("dump", c.sql("ldr_split", "SELECT v FROM t"));
		// "jar:ldr_single" comes before the patch/ lines, so the per-database patches ran before
		// the general ones here.
		assertEquals("jar:ldr_single\nsh\njs\njar:-\nlax\ndev-sh\n", Files.readString(log));
		// Passing checks remove their .out files; the mismatch test shows that failing ones are
		// kept.
		assertFalse(Files.exists(dumps.resolve("ldr_single.out")));
		assertFalse(Files.exists(dumps.resolve("qualify/ldr_single.out")));
		// on upgrade the customer dump directory is not used, and the customer database is kept
		r = ChildJvm.run(tmp.toFile(), Map.of(), PostgreSQLLoader.class.getName(), install.toString(),
				dumps.toString(), "true", Files.createDirectories(tmp.resolve("cust")).toString(), "true",
				"false", "false", "dev", PgCluster.PG_HOME + "/bin", "postgres", "unused", "127.0.0.1",
				Integer.toString(c.port), "false", "none", "ldr_single", "ldr_single");
		// Only the exit code is asserted for the upgrade run.
		assertEquals(0, r.exit, r.out);
		// no database list and no reload: the default databases are patched
		for (String db : DEFAULTS) {
			// Empty databases, so the default list has something to patch.
			recreate(c, db);
		}
		// No database list follows the last argument, so the loader takes DEFAULTS.
		r = ChildJvm.run(tmp.toFile(), Map.of(), PostgreSQLLoader.class.getName(), install.toString(),
				dumps.toString(), "false", "none", "false", "false", "false", "dev", PgCluster.PG_HOME + "/bin",
				"postgres", "unused", "127.0.0.1", Integer.toString(c.port), "false", "none");
		assertEquals(0, r.exit, r.out);
	}

	@Test
	void mainStopsOnCheckMismatchKeepingCheckFilesAndOnMissingDump() throws Exception {
		PgCluster c = PgCluster.get();
		bdsUser(c);
		Path dumps = dumps("ldr_single");
		write(dumps.resolve("ldr_single.check"), "select v from t;\n");
		// The single changed letter makes the check output differ from what is expected.
		write(dumps.resolve("ldr_single.out"), CHECK_OUT.replace("dump", "dumb"));
		Path install = Files.createDirectories(tmp.resolve("install"));
		openUp();
		ChildJvm r = loaderMain(c, install, dumps, "ldr_single");
		assertEquals(1, r.exit, r.out);
		assertTrue(r.out.contains("Database check scripts for database ldr_single revealed problems"), r.out);
		assertTrue(Files.exists(dumps.resolve("ldr_single.check")));
		// After a failed check, both the check script and its expected output stay in place.
		assertTrue(Files.exists(dumps.resolve("ldr_single.out")));
		// ldr_nodump has no dump in the directory, so the loader stops with exit code 1.
		r = loaderMain(c, install, dumps, "ldr_nodump");
		assertEquals(1, r.exit, r.out);
		assertTrue(r.out.contains("Couldn't find import file for database ldr_nodump"), r.out);
	}

	@Test
	void checkDumpFileAccessTakesSplitPartsAndRefusesUnreadable() throws Exception {
		// Split parts named .aa and .ab, with no whole ldr_split.dump beside them.
		Path dir = write(tmp.resolve("open/dumps/ldr_split.dump.aa"), "x").getParent();
		write(dir.resolve("ldr_split.dump.ab"), "y");
		// a+rX opens the tree and a+x lets postgres pass through tmp, so the access check can
		// succeed.
		PgCluster.exec("chmod", "-R", "a+rX", tmp.resolve("open").toString());
		PgCluster.exec("chmod", "a+x", tmp.toString());
		new Host().run("BDS-ACTION=checkdumpfileaccess", "ARG1=" + dir, "ARG2=postgres");
		Path closed = write(tmp.resolve("closed/dumps/ldr_single.dump"), "x").getParent();
		// 700 on the parent keeps the postgres user out of the dump directory, so the action fails
		// with FatalInstallException.
		PgCluster.exec("chmod", "700", closed.getParent().toString());
		assertThrows(FatalInstallException.class, () -> new Host().run(
				"BDS-ACTION=checkdumpfileaccess", "ARG1=" + closed, "ARG2=postgres"));
	}

	/** Runs PostgreSQLLoader's main in a child JVM: reload, both checks, tag dev, no data kept. */
	ChildJvm loaderMain(PgCluster c, Path install, Path dumps, String databases) throws Exception {
		// The last argument is a comma-separated list, as in "ldr_single,ldr_split".
		return ChildJvm.run(tmp.toFile(), Map.of(),
				PostgreSQLLoader.class.getName(), install.toString(), dumps.toString(), "false", "none",
				"true", "true", "true", "dev", PgCluster.PG_HOME + "/bin", "postgres", "unused",
				"127.0.0.1", Integer.toString(c.port), "false", "none", databases);
	}

	/** A tiny custom-format dump of a table t with one row, as each db.dump or as split parts. */
	Path dumps(String single, String... split) throws Exception {
		PgCluster c = PgCluster.get();
		recreate(c, "ldr_src");
		// GRANT to PUBLIC lets the bds user insert into t after the restore.
		c.sql("ldr_src", "CREATE TABLE t (v text); INSERT INTO t VALUES ('dump'); GRANT ALL ON t TO PUBLIC");
		Path dumps = Files.createDirectories(tmp.resolve("dumps"));
		// postgres must be able to write into dumps for pg_dump -f.
		openUp();
		c.asPostgres(PgCluster.PG_HOME + "/bin/pg_dump", "-Fc", "-h", PgCluster.SOCKET_DIR, "-p",
				Integer.toString(c.port), "-f", dumps.resolve(single + ".dump").toString(), "ldr_src");
		// split -b 600 cuts the file into parts with suffixes aa, ab, …, for example
		// ldr_split.dump.aa and ldr_split.dump.ab. Every split database therefore gets the same
		// content as the single dump.
		for (String db : split) {
			PgCluster.exec("split", "-b", "600", dumps.resolve(single + ".dump").toString(),
					dumps.resolve(db + ".dump.").toString());
		}
		return dumps;
	}

	/** The bds database user of the loader, which also gets a password login on the socket. */
	static String bdsUser(PgCluster c) throws Exception {
		PSQL._initializePostgresAuthenticationViaIdent("runuser", "/bin/bash", PgCluster.OS_USER);
		String bds = new PSQL(PgCluster.PG_HOME + "/bin").getBdsDatabaseUser();
		// pg_hba.conf is matched top down, so putting the scram line first lets the bds user log
		// in with a password on the socket ahead of initdb's peer rule.
		Path hba = c.data.toPath().resolve("pg_hba.conf");
		String line = "local all " + bds + " scram-sha-256\n";
		String conf = Files.readString(hba);
		// The startsWith check stops repeated calls from stacking the same line.
		if (!conf.startsWith(line)) {
			Files.writeString(hba, line + conf);
			// The server rereads pg_hba.conf only on reload.
			c.sql("postgres", "SELECT pg_reload_conf()");
		}
		return bds;
	}

	/**
	 * Drop then create gives an empty database, even if an earlier run left one behind.
	 */
	static void recreate(PgCluster c, String db) throws Exception {
		c.sql("postgres", "DROP DATABASE IF EXISTS " + db);
		c.sql("postgres", "CREATE DATABASE " + db);
	}

	void openUp() throws Exception {
		// X adds execute only to directories and files that are already executable, so postgres
		// can enter folders without scripts becoming runnable by everyone.
		PgCluster.exec("chmod", "-R", "a+rwX", tmp.toString());
	}

	/**
	 * Returns the file path, so callers can chain getParent() as the access test does.
	 */
	static Path write(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}

	/** A jar running JarPatch. */
	static void jar(Path file) throws IOException {
		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// The manifest makes the jar runnable with java -jar.
		m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, JarPatch.class.getName());
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (JarOutputStream j = new JarOutputStream(b, m)) {
			// For the nested class, getName() gives
			// "com.garnorio.installation.LoaderTest$JarPatch", so the entry becomes
			// "com/garnorio/installation/LoaderTest$JarPatch.class". That matches the class file
			// on the test classpath.
			String name = JarPatch.class.getName().replace('.', '/') + ".class";
			j.putNextEntry(new JarEntry(name));
			j.write(LoaderTest.class.getResourceAsStream("/" + name).readAllBytes());
		}
		Files.createDirectories(file.getParent());
		Files.write(file, b.toByteArray());
	}
}
