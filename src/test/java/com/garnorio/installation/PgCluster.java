package com.garnorio.installation;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper shared by all tests: one throwaway PostgreSQL cluster, made by initdb as the
 * postgres OS user in a temporary directory, started on a free port with its socket in
 * /var/run/postgresql (peer login there, password login on 127.0.0.1 for ROLE), stopped and removed
 * when the JVM ends.
 */
final class PgCluster {
	/** The PostgreSQL installation directory that the actions take (its bin/ has the programs). */
	static final String PG_HOME = new File("stubs/postgresql").getAbsolutePath();

	static final String OS_USER = "postgres";

	static final String SOCKET_DIR = "/var/run/postgresql";

	/** A role with a password, for password logins on 127.0.0.1 (JDBC). */
	static final String ROLE = "tester";

	static final String PASSWORD = "tester-secret";

	private static PgCluster _cluster;

	final File dir;

	final File data;

	final int port;

	private PgCluster() throws IOException, InterruptedException {
		dir = Files.createTempDirectory("pgcluster").toFile();
		data = new File(dir, "data");
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		exec("mkdir", "-p", SOCKET_DIR);
		exec("chown", "-R", OS_USER, dir.getPath(), SOCKET_DIR);
		asPostgres(PG_HOME + "/bin/initdb", "-D", data.getPath(), "-U", OS_USER,
				"--auth-local=peer", "--auth-host=scram-sha-256");
		asPostgres(PG_HOME + "/bin/pg_ctl", "-D", data.getPath(), "-w", "-l",
				new File(dir, "log").getPath(), "-o",
				"-p " + port + " -k " + SOCKET_DIR + " -c listen_addresses=127.0.0.1", "start");
		Runtime.getRuntime().addShutdownHook(new Thread(this::remove));
		sql("postgres", "CREATE ROLE " + ROLE + " LOGIN SUPERUSER PASSWORD :'v1'", PASSWORD);
	}

	/** The running cluster, started on first use. */
	static synchronized PgCluster get() throws IOException, InterruptedException {
		if (_cluster == null) {
			_cluster = new PgCluster();
		}
		return _cluster;
	}

	/** The variables of initializepsql, which the PostgreSQL actions need earlier in a run. */
	static String[] initializePsql() {
		return new String[] {"BDS-ACTION=initializepsql", "ARG1=runuser", "ARG2=/bin/bash",
				"ARG3=" + OS_USER};
	}

	/**
	 * Runs SQL through psql as the postgres user and returns its unaligned output. The SQL reads
	 * the values as psql variables :'v1', :'v2', ...
	 */
	String sql(String database, String sql, String... values)
			throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>(Arrays.asList("runuser", "-u", OS_USER, "--",
				PG_HOME + "/bin/psql", "-X", "-q", "-A", "-t", "-v", "ON_ERROR_STOP=1", "-h",
				SOCKET_DIR, "-p", Integer.toString(port), "-d", database));
		for (int i = 0; i < values.length; i++) {
			command.add("-v");
			command.add("v" + (i + 1) + "=" + values[i]);
		}
		return run(sql, command.toArray(new String[0])).trim();
	}

	String asPostgres(String... command) throws IOException, InterruptedException {
		List<String> full = new ArrayList<String>(Arrays.asList("runuser", "-u", OS_USER, "--"));
		full.addAll(Arrays.asList(command));
		return exec(full.toArray(new String[0]));
	}

	static String exec(String... command) throws IOException, InterruptedException {
		return run("", command);
	}

	/** Runs the command with the input on its standard input; returns its output. */
	private static String run(String input, String... command)
			throws IOException, InterruptedException {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		try (OutputStream in = p.getOutputStream()) {
			in.write(input.getBytes(StandardCharsets.UTF_8));
		}
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IOException(String.join(" ", command) + " failed: " + out);
		}
		return out;
	}

	private void remove() {
		try {
			asPostgres(PG_HOME + "/bin/pg_ctl", "-D", data.getPath(), "-w", "-m", "fast", "stop");
		} catch (Exception e) {
			// already stopped
		}
		try {
			exec("rm", "-rf", dir.getPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
