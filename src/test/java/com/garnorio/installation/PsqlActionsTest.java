package com.garnorio.installation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.InstallException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The actions of JOBS.md part 2 (PSQL), each run through CustomActionEntry after initializepsql,
 * against the throwaway cluster of PgCluster.
 */
class PsqlActionsTest {
	private static final String HOME = PgCluster.PG_HOME;

	private static final String USER = PgCluster.OS_USER;

	/**
	 * Bytes in a megabyte; sizes from pg_database_size and pg_relation_size are divided by it with
	 * integer division to match the whole-MB figures the actions return.
	 */
	private static final long MB = 1024 * 1024;

	/**
	 * Set once before all tests and shared by them; each test uses its own database names so tests
	 * don't disturb each other.
	 */
	private static PgCluster cluster;

	/**
	 * The cluster's port as text, the form it takes in ARG words and in CONN.
	 */
	private static String port;

	@TempDir
	Path tmp;

	@BeforeAll
	static void startCluster() throws Exception {
		cluster = PgCluster.get();
		port = Integer.toString(cluster.port);
	}

	/** A new run that starts, as the installer's does, with initializepsql. */
	private static Host host() throws InstallException {
		return new Host().run(PgCluster.initializePsql());
	}

	/** Stands, in the arguments of act, for the libpq ones: user, password, host and port. */
	private static final String CONN = "<conn>";

	/** Runs one action with ARG1.. set to args (CONN taking four) and OUT1 named out. */
	private static Host act(Host host, String action, String out, String... args)
			throws InstallException {
		// BDS-ACTION and OUT1 come first, so words.size() - 1 is the next ARG number: with 2 words
		// the first argument becomes ARG1, and each word added raises it by one.
		List<String> words = new ArrayList<String>(Arrays.asList("BDS-ACTION=" + action,
				"OUT1=" + out));
		for (String arg : args) {
			// The marker is compared by reference, so only the CONN constant itself expands, into
			// four words; every argument after it therefore moves up four ARG numbers.
			for (String a : arg == CONN ? new String[] {USER, "", "127.0.0.1", port}
					: new String[] {arg}) {
				words.add("ARG" + (words.size() - 1) + "=" + a);
			}
		}
		return host.run(words.toArray(new String[0]));
	}

	private static void createDatabases(String... names) throws Exception {
		for (String name : names) {
			// DROP IF EXISTS before CREATE lets a test run again after an earlier run left the
			// database behind.
			cluster.sql("postgres", "DROP DATABASE IF EXISTS " + name);
			cluster.sql("postgres", "CREATE DATABASE " + name);
		}
	}

	private static int databaseCount(String... names) throws Exception {
		// The names go in as one comma-joined value, which the query reads as :'v1' and splits in
		// SQL, so the count is how many of the names exist as databases.
		return Integer.parseInt(cluster.sql("postgres", "SELECT count(*) FROM pg_database"
				+ " WHERE datname = ANY (string_to_array(:'v1', ','))", String.join(",", names)));
	}

	/** A PostgreSQL installation directory in tmp whose bin/ links the given programs only. */
	private File pgHome(String name, String... programs) throws IOException {
		// mkdirs creates both the named directory and its bin, so with no programs the result is
		// an installation without even psql.
		File bin = new File(tmp.toFile(), name + "/bin");
		bin.mkdirs();
		for (String program : programs) {
			// Each link points at the program of the real installation, so the real binary runs
			// from a separate directory.
			Files.createSymbolicLink(new File(bin, program).toPath(),
					new File(HOME, "bin/" + program).toPath());
		}
		// Returns the parent of bin, the same kind of path HOME is.
		return bin.getParentFile();
	}

	@Test
	void versionsOfPsqlAndPostmasterAndTheirComparison() throws Exception {
		Host host = host();
		act(host, "currentpsqlversion", "PSQL", HOME);
		act(host, "currentpostmasterversion", "POSTMASTER", HOME);
		String version = host.get("POSTMASTER");
		// The postmaster version must be major 15 with one minor number, and psql must report
		// exactly the same.
		assertTrue(version.matches("15\\.\\d+"), version);
		assertEquals(version, host.get("PSQL"));
		// The running version compares as identical, one with an extra component (for example 15.4
		// against 15.4.1) as compatible, and another major as different.
		String[][] cases = {{version, "identical"}, {version + ".1", "compatible"}, {"14.1", "different"}};
		for (String[] c : cases) {
			act(host, "postmasterversioncompare", "COMPARED", HOME, c[0]);
			assertEquals(c[1], host.get("COMPARED"), c[0]);
		}
		// No programs at all: a psql that isn't there.
		String none = pgHome("none").getPath();
		act(host, "currentpsqlversion", "PSQL", none);
		// With psql missing, a message naming the bin directory comes back in place of a version.
		assertEquals("psql is not installed at " + none + "/bin", host.get("PSQL"));
		act(host, "postmasterversioncompare", "COMPARED", none, "15.1");
		// Comparing against a missing installation gives notinstalled rather than an error.
		assertEquals("notinstalled", host.get("COMPARED"));
	}

	@Test
	void doAllDatabasesExistChecksEveryNameOfTheList() throws Exception {
		createDatabases("psqlt_exists_a", "psqlt_exists_b");
		Host host = host();
		act(host, "doalldatabasesexist", "ALL", HOME, "psqlt_exists_a, psqlt_exists_b", CONN);
		assertEquals("true", host.get("ALL"));
		// The action name is given here in mixed case and still reaches the same action.
		act(host, "doAllDatabasesExist", "ALL",
				HOME, "psqlt_exists_a,psqlt_missing,psqlt_exists_b", CONN);
		assertEquals("false", host.get("ALL"));
		// Without psql the check can't run, and the result is false rather than an exception.
		act(host, "doalldatabasesexist", "ALL",
				pgHome("nopsql").getPath(), "psqlt_exists_a", CONN);
		assertEquals("false", host.get("ALL"));
	}

	@Test
	void dropDatabasesDropsEveryListedDatabaseThatExists() throws Exception {
		createDatabases("psqlt_drop_a", "psqlt_drop_b", "psqlt_drop_kept");
		// An empty entry and a padded name that doesn't exist don't stop the two real databases
		// from being dropped, and a database not in the list stays.
		act(host(), "dropDatabases", "UNUSED",
				HOME, "psqlt_drop_a,, psqlt_missing ,psqlt_drop_b", CONN);
		assertEquals(0, databaseCount("psqlt_drop_a", "psqlt_drop_b"));
		assertEquals(1, databaseCount("psqlt_drop_kept"));
	}

	@Test
	void usedDatabaseSpaceAsTotalAndPerDatabase() throws Exception {
		createDatabases("psqlt_space_a", "psqlt_space_b");
		// 60000 rows of md5 text make psqlt_space_a large enough that its whole-MB size exceeds
		// that of the empty b, which the assertion below checks.
		cluster.sql("psqlt_space_a",
				"CREATE TABLE filler AS SELECT md5(i::text) AS m FROM generate_series(1, 60000) i");
		long a = Long.parseLong(cluster.sql("postgres",
				"SELECT pg_database_size('psqlt_space_a')")) / MB;
		long b = Long.parseLong(cluster.sql("postgres",
				"SELECT pg_database_size('psqlt_space_b')")) / MB;
		assertTrue(a > b, a + " MB, " + b + " MB");
		String names = "psqlt_space_a, psqlt_missing ,psqlt_space_b";
		Host host = host();
		act(host, "currentlyuseddatabasespace", "TOTAL", HOME, names, CONN);
		// The total is the sum of whole-MB sizes, each truncated before adding, and the missing
		// database adds nothing.
		assertEquals(Long.toString(a + b), host.get("TOTAL"));
		act(host, "currentlyuseddatabasespacecsvperdb", "PER_DB", HOME, names, CONN);
		// The per-database form keeps the list order and puts 0 in the missing database's slot.
		assertEquals(a + ",0," + b, host.get("PER_DB"));
	}

	/** psqlt_rel: public.big and other.big2, each over a MB, in a new database. */
	private static void createRelations() throws Exception {
		createDatabases("psqlt_rel");
		// big2 is a half-size copy of big in a second schema, so names with and without a schema
		// prefix can be told apart.
		cluster.sql("psqlt_rel", "CREATE SCHEMA other;"
				+ " CREATE TABLE big AS SELECT md5(i::text) AS m FROM generate_series(1, 60000) i;"
				+ " CREATE TABLE other.big2 AS SELECT * FROM big LIMIT 30000");
	}

	@Test
	void usedRelationSpaceAddsUpTheListedRelations() throws Exception {
		createRelations();
		// pg_relation_size counts only the table's main data; divided by MB it gives the whole-MB
		// figure the action is expected to add up.
		long big = Long.parseLong(cluster.sql("psqlt_rel", "SELECT pg_relation_size('big')")) / MB;
		long big2 = Long.parseLong(cluster.sql("psqlt_rel",
				"SELECT pg_relation_size('other.big2')")) / MB;
		assertTrue(big > 0 && big2 > 0, big + " MB, " + big2 + " MB");
		Host host = host();
		// ARG4 (total, with indexes) is read through Misc.toBoolean and stays off.
		act(host, "currentlyusedrelationspace", "USED",
				HOME, "psqlt_rel", "big, other.big2,missing", "false", CONN);
		// The unknown relation adds nothing to the sum of big and other.big2.
		assertEquals(Long.toString(big + big2), host.get("USED"));
		act(host, "currentlyusedrelationspace", "USED",
				HOME, "psqlt_missing", "big", "false", CONN);
		// A database that doesn't exist gives 0.
		assertEquals("0", host.get("USED"));
	}

	@Test
	void doesTableExistLooksInPublicOrTheNamedSchema() throws Exception {
		createRelations();
		Host host = host();
		// An unqualified name is looked up in public only, and a prefix restricts the lookup to
		// that schema: big2 lives only in other, and other has no big.
		String[][] cases = {{"big", "true"}, {"other.big2", "true"}, {"big2", "false"},
				{"other.big", "false"}};
		for (String[] c : cases) {
			act(host, "doestableexist", "EXISTS", HOME, "psqlt_rel", c[0], CONN);
			assertEquals(c[1], host.get("EXISTS"), c[0]);
		}
	}

	@Test
	void isPostgreSQLRunningAsksPgCtlAboutTheDataDirectory() throws Exception {
		Host host = host();
		// Arguments are home, the four connection values, then the data directory; the cluster's
		// own data directory is running and an empty temp directory is not.
		act(host, "ispostgresqlrunning", "RUNNING", HOME, CONN, cluster.data.getPath());
		assertEquals("true", host.get("RUNNING"));
		act(host, "ispostgresqlrunning", "RUNNING", HOME, CONN, tmp.toString());
		assertEquals("false", host.get("RUNNING"));
	}

	@Test
	void startStopAndUninstallThroughTheInitScript() throws Exception {
		// The port in the service name keeps this script apart from any other cluster's script.
		String service = "psqlactionstest-" + port;
		File script = new File("/etc/init.d", service);
		File defaults = new File("/etc/default", service);
		// Places the stub init script under /etc/init.d, which needs write access there, and makes
		// it executable by everyone.
		Files.copy(new File("stubs/init.d/postgresql").toPath(), script.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		script.setExecutable(true, false);
		// The defaults file gives the script the data directory, programs, log location and server
		// options, with the socket directory and listening address the cluster uses.
		Files.write(defaults.toPath(), Arrays.asList("PGDATA=" + cluster.data,
				"PGBIN=" + HOME + "/bin", "PGLOG=" + new File(cluster.dir, "log"),
				"POSTGRES_OPTS='-k " + PgCluster.SOCKET_DIR + " -c listen_addresses=127.0.0.1'"));
		// Grants search permission to every user on the temp directory, where the linked
		// installation used for uninstall lives.
		tmp.toFile().setExecutable(true, false);
		String data = cluster.data.getPath();
		Host host = host();
		try {
			// Stops the shared cluster through the script and confirms through pg_ctl that it is
			// down before starting it again.
			act(host, "stoppostgresql", "STOPPED", HOME, service, CONN, data);
			assertEquals("true", host.get("STOPPED"));
			act(host, "ispostgresqlrunning", "RUNNING", HOME, CONN, data);
			assertEquals("false", host.get("RUNNING"));
			act(host, "startpostgresql", "STARTED", HOME, service, CONN, data);
			assertEquals("true", host.get("STARTED"));
			createDatabases("psqlt_uninstall_a", "psqlt_uninstall_b");

			// A copy of the installation, since uninstall goes on to delete it.
			String home = pgHome("uninstall", "pg_ctl", "psql", "postgres", "postmaster").getPath();
			// Gives uninstall the databases to drop, the service, the connection, the data
			// directory and two empty trailing arguments; its message must report neither a failed
			// drop nor a failed stop.
			act(host, "uninstallpostgresql", "MESSAGE", home, service,
					"psqlt_uninstall_a,psqlt_uninstall_b", CONN, data, "", "");
			assertFalse(host.get("MESSAGE").contains("Couldn't drop"), host.get("MESSAGE"));
			assertFalse(host.get("MESSAGE").contains("Couldn't stop"), host.get("MESSAGE"));
			act(host, "ispostgresqlrunning", "RUNNING", HOME, CONN, data);
			assertEquals("false", host.get("RUNNING"));
		} finally {
			// The shared cluster runs again for the tests after this one.
			act(host, "startpostgresql", "STARTED", HOME, service, CONN, data);
			// The script and defaults live outside the temp directory, so they are removed here
			// whatever the outcome.
			script.delete();
			defaults.delete();
		}
		// The restart in finally must have worked, and the databases listed for uninstall must be
		// gone.
		assertEquals("true", host.get("STARTED"));
		assertEquals(0, databaseCount("psqlt_uninstall_a", "psqlt_uninstall_b"));
	}

	/**
	 * Runs dumpdatabasestofiles. It writes the dump files and ValidDump.properties, then fails at
	 * the md5 of Misc.getMd5, whose algorithm name is blank; that end is left as the code has it.
	 */
	private static void dump(Host host, String... args) {
		try {
			// Only InstallException is caught, so the caller can still check the files written
			// before the failure.
			act(host, "dumpdatabasestofiles", "MD5", args);
		} catch (InstallException e) {
			// getMd5 has no algorithm
		}
	}

	/** The table entries that pg_restore lists for a custom-format dump. */
	private static String tablesOf(File dump) throws Exception {
		// Keeps one entry per table, skipping TABLE DATA entries, as schema and name joined by a
		// space and followed by a semicolon; a list line ending in TABLE public noise postgres
		// gives public noise;.
		StringBuilder tables = new StringBuilder();
		for (String line : PgCluster.exec(HOME + "/bin/pg_restore", "-l", dump.getPath())
				.split("\n")) {
			if (line.contains(" TABLE ") && !line.contains(" TABLE DATA ")) {
				tables.append(line.replaceFirst("^.* TABLE (\\S+ \\S+) .*$", "$1")).append(';');
			}
		}
		return tables.toString();
	}

	@Test
	void dumpDatabasesToFilesSingleAndSplitWithTheGivenPgDump() throws Exception {
		createDatabases("psqlt_dump_a", "psqlt_dump_b");
		// The rpuid_1 schema holds kept and four custom_ tables, and tablesA expects only noise
		// and kept in the dump. The random md5 noise makes a's dump large enough to be cut into
		// two pieces at one megabyte.
		cluster.sql("psqlt_dump_a", "CREATE SCHEMA rpuid_1;"
				+ " CREATE TABLE noise AS SELECT md5(random()::text) AS m FROM generate_series(1, 100000);"
				+ " CREATE TABLE rpuid_1.kept (i int);"
				+ " CREATE TABLE rpuid_1.custom_codetree_1_1 (i int);"
				+ " CREATE TABLE rpuid_1.custom_file_1_1 (i int);"
				+ " CREATE TABLE rpuid_1.custom_rawdiscoveryprofile_1_1 (i int);"
				+ " CREATE TABLE rpuid_1.custom_compressedrawdiscoveryprofile_1_1 (i int)");
		cluster.sql("psqlt_dump_b", "CREATE TABLE small (i int)");
		// The installation has no pg_dump: only the one of ARG12 can write the dumps.
		tmp.toFile().setExecutable(true, false);
		String home = pgHome("home", "pg_ctl", "psql", "postgres", "postmaster").getPath();
		// Only pg_dump is linked into this bin, and counting CONN as four words it lands in ARG12.
		String pgDumpDir = pgHome("dumper", "pg_dump").getPath() + "/bin";
		String tablesA = "public noise;rpuid_1 kept;";
		Host host = host();
		// The version written to ValidDump.properties is expected to match this postmaster
		// version.
		act(host, "currentpostmasterversion", "VERSION", HOME);
		String version = host.get("VERSION");

		File single = new File(tmp.toFile(), "single");
		// ARG8 of 0 writes one whole .dump file per database.
		dump(host, home, "psqlt_dump_a, psqlt_dump_b", CONN, single.getPath(), "0",
				cluster.data.getPath(), "Product", "1.2.3", pgDumpDir);
		assertEquals(tablesA, tablesOf(new File(single, "psqlt_dump_a.dump")));
		assertEquals("public small;", tablesOf(new File(single, "psqlt_dump_b.dump")));
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(new File(single, "ValidDump.properties"))) {
			props.load(in);
		}
		// Databases is stored comma-joined, without the spaces of the input list.
		assertEquals("psqlt_dump_a,psqlt_dump_b", props.getProperty("Databases"));
		assertEquals(version, props.getProperty("DBVersion"));
		assertEquals("Product", props.getProperty("ProductName"));
		assertEquals("1.2.3", props.getProperty("ProductVersion"));

		File split = new File(tmp.toFile(), "split");
		// ARG8 of 1 cuts a's dump into pieces suffixed .aa and .ab, while b's small dump stays
		// whole.
		dump(host, home, "psqlt_dump_a,psqlt_dump_b", CONN, split.getPath(), "1",
				cluster.data.getPath(), "Product", "1.2.3", pgDumpDir);
		String[] files = split.list();
		Arrays.sort(files);
		assertArrayEquals(new String[] {"ValidDump.properties", "psqlt_dump_a.dump.aa",
				"psqlt_dump_a.dump.ab", "psqlt_dump_b.dump"}, files);
		// A full piece is exactly one MB.
		assertEquals(MB, new File(split, "psqlt_dump_a.dump.aa").length());
		File joined = new File(tmp.toFile(), "joined.dump");
		// Joining the pieces in name order gives back a dump pg_restore can read, with the same
		// tables.
		try (FileOutputStream out = new FileOutputStream(joined)) {
			Files.copy(new File(split, "psqlt_dump_a.dump.aa").toPath(), out);
			Files.copy(new File(split, "psqlt_dump_a.dump.ab").toPath(), out);
		}
		assertEquals(tablesA, tablesOf(joined));
		assertEquals("public small;", tablesOf(new File(split, "psqlt_dump_b.dump")));

		// The split directory with its ValidDump.properties counts as valid, and INFO says when
		// the dump was made and with which server version.
		host.run("BDS-ACTION=checkforvalidcustomerdump", "ARG1=" + split, "OUT1=VALID",
				"OUT2=INFO");
		assertEquals("true", host.get("VALID"));
		assertTrue(host.get("INFO").startsWith("Dump created "), host.get("INFO"));
		assertTrue(host.get("INFO").endsWith(" with PostgreSQL version " + version));
		// The temp directory itself holds no ValidDump.properties, so VALID is false and INFO is
		// empty.
		host.run("BDS-ACTION=checkforvalidcustomerdump", "ARG1=" + tmp);
		assertEquals("false", host.get("VALID"));
		assertEquals("", host.get("INFO"));
	}

	@Test
	void getMd5ForValidDumpFileOfAMissingFileIsEmpty() throws Exception {
		Host host = host();
		// A file that doesn't exist gives an empty checksum rather than an error.
		act(host, "getmd5forvaliddumpfile", "MD5",
				new File(tmp.toFile(), "ValidDump.properties").getPath());
		assertEquals("", host.get("MD5"));
	}

	@Test
	void windowsServiceActionsFailOnLinuxForWantOfScExe() throws Exception {
		Host host = host();
		// Each row is an action name followed by its arguments; all three need sc.exe, and each is
		// expected to fail fatally with a message naming it.
		String[][] runs = {
				{"registerpostgresqlservice", HOME, "svc", "Display", USER, "", tmp.toString()},
				{"updatepostgresqlservicedisplayname", "svc", "Display"},
				{"ensurepostgresqlserviceisremoved", "svc"}};
		for (String[] run : runs) {
			FatalInstallException e = assertThrows(FatalInstallException.class,
					() -> act(host, run[0], "UNUSED", Arrays.copyOfRange(run, 1, run.length)));
			assertTrue(e.getMessage().contains("sc.exe"), e.getMessage());
		}
	}
}
